/*
 * Runs the encrypted-credential mechanisms against a test server at security manager levels 7 and
 * 9, using the helpers of SecurityHandshakeTest. Correct passwords connect and wrong ones are
 * refused with reason 7028. Asking for an algorithm the server cannot use ends either in message
 * 7129 or in a 7037 refusal. It also checks database encryption, where level 9 leaves one warning.
 */
package macromedia.jdbc.db2.drda;

import static macromedia.jdbc.db2.drda.SecurityHandshakeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import db2server.Db2ServerStandIn;
import macromedia.jdbc.db2.DB2ImplConnection;

class EncryptedHandshakeTest {

    @Test
    void encryptedCredentialsWithDes() throws Exception {
        // At level 7 both DES mechanisms are used, and each is checked with the correct password
        // and then with a wrong one.
        try (Db2ServerStandIn server = server("users=alice:secret", "securityManagerLevel=7")) {
            for (String mechanism : new String[]{"EncryptedPassword", "EncryptedUIDPassword"}) {
                connect(connection(server, "user=alice", "password=secret"), mechanism, "");
                DB2ImplConnection wrong = connection(server, "user=alice", "password=wrong");
                SQLException e = assertThrows(SQLException.class, () -> connect(wrong, mechanism, ""));
                assertEquals(refusal(wrong, 7028), e.getMessage());
            }
            DB2ImplConnection aes = connection(server, "user=alice", "password=secret");
            // At this level an explicit AES mechanism fails with message 7129 naming AES, instead
            // of a logon refusal.
            SQLException e = assertThrows(SQLException.class, () -> connect(aes, "EncryptedPasswordAES", ""));
            assertEquals(message(aes, 7129, "AES"), e.getMessage());
        }
    }

    @Test
    void aesAtSecurityManagerLevel9() throws Exception {
        // a server that knows only AES: each of these connects with AES
        try (Db2ServerStandIn server = server("users=alice:secret", "securityManagerLevel=9", "algorithms=AES")) {
            // Includes the plain EncryptedPassword mechanism, and none of the three may leave a
            // warning.
            for (String mechanism : new String[]{"EncryptedPasswordAES", "EncryptedUIDPasswordAES", "EncryptedPassword"}) {
                DB2ImplConnection connection = connection(server, "user=alice", "password=secret");
                connect(connection, mechanism, "");
                assertTrue(connection.warnings.isEmpty());
            }
            DB2ImplConnection des = connection(server, "user=alice", "password=secret");
            // Clear-text credentials with DBEncryption need DES, which this server lacks, so 7129
            // names DES.
            SQLException e = assertThrows(SQLException.class, () -> connect(des, "ClearText", "DBEncryption"));
            assertEquals(message(des, 7129, "DES"), e.getMessage());
        }
        // a server without AES: an implicit switch to AES is retried with DES, an explicit AES request is refused
        try (Db2ServerStandIn server = server("users=alice:secret", "securityManagerLevel=9", "algorithms=DES")) {
            connect(connection(server, "user=alice", "password=secret"), "EncryptedUIDPassword", "");
            DB2ImplConnection aes = connection(server, "user=alice", "password=secret");
            SQLException e = assertThrows(SQLException.class, () -> connect(aes, "EncryptedPasswordAES", ""));
            // The refusal's reason argument is the text of message 7134 followed directly by that
            // of 7025.
            assertEquals(message(aes, 7037, "SAMPLE", message(aes, 7134) + message(aes, 7025)), e.getMessage());
        }
    }

    @Test
    void databaseEncryption() throws Exception {
        for (String level : new String[]{"7", "9"}) {
            // Each loop runs the same cases against a level 7 server and then a level 9 server.
            try (Db2ServerStandIn server = server("users=alice:secret", "securityManagerLevel=" + level, "mechanisms=13")) {
                for (String mechanism : new String[]{"ClearText", "None", "EncryptedPassword", "EncryptedUIDPassword"}) {
                    DB2ImplConnection connection = connection(server, "user=alice", "password=secret");
                    // Encrypted mechanisms ask for requestDBEncryption; ClearText and None ask for
                    // DBEncryption.
                    connect(connection, mechanism, mechanism.startsWith("E") ? "requestDBEncryption" : "DBEncryption");
                    // DES is kept at level 9
                    assertEquals(level.equals("9") ? 1 : 0, connection.warnings.size());
                }
                DB2ImplConnection client = connection(server, "user=alice");
                // The Client mechanism with database encryption is rejected with 7126.
                SQLException e = assertThrows(SQLException.class, () -> connect(client, "Client", "DBEncryption"));
                assertEquals(message(client, 7126), e.getMessage());
            }
        }
    }
}
