/*
 * Tests Kerberos logon through a JAAS login context and logon through a GSS plug-in. Each uses a
 * KDC that is started once before the class's tests and stopped after them, with its files in a
 * temporary folder. The plug-in cases run one and two token rounds. The error cases are a plug-in
 * name the server does not expect, a plug-in whose getTicket throws, and a server with no plug-in
 * principal. Connections and connect come from SecurityHandshakeTest.
 */
package macromedia.jdbc.db2.drda;

import static macromedia.jdbc.db2.drda.SecurityHandshakeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.SQLException;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import db2server.Db2ServerStandIn;
import db2server.Kdc;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2.GssContext;

class ExtendedSecurityTest {
    /**
     * Static so the folder exists before the BeforeAll method starts the KDC and lasts for all
     * tests.
     */
    @TempDir
    static Path folder;
    static SimpleKdcServer kdc;

    @BeforeAll
    static void startKdc() throws Exception {
        kdc = Kdc.start(folder.toFile());
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kdc.stop();
    }

    // the test's plug-in: the server's token of a second round, then user:password
    static class Plugin implements GssContext {
        /**
         * Filled in by the handshake through setServerPrincipalName; the test reads it afterwards.
         */
        String principal;
        /**
         * When set, getTicket throws, and its message should reach the caller inside message 7148.
         */
        boolean fails;

        public String getServerPrincipalName() {
            return principal;
        }

        public void setServerPrincipalName(String name) {
            principal = name;
        }

        public byte[] getTicket(String user, String password, byte[] serverToken) throws Exception {
            if (fails) {
                throw new Exception("no ticket today");
            }
            ByteArrayOutputStream ticket = new ByteArrayOutputStream();
            // The first round has no server token, so the ticket is only user:password; in a
            // second round the server's token comes first.
            ticket.writeBytes(serverToken == null ? new byte[0] : serverToken);
            ticket.writeBytes((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            return ticket.toByteArray();
        }
    }

    static DB2ImplConnection kerberos(Db2ServerStandIn server, String... pairs) {
        DB2ImplConnection connection = connection(server, pairs);
        // Makes the connection get its Kerberos credentials through a login context rather than
        // through the plug-in path.
        connection.useLoginContext = true;
        return connection;
    }

    @Test
    void kerberosThroughAJaasLogin() throws Exception {
        try (Db2ServerStandIn server = server("users=alice:secret", "kerberosPrincipal=" + Kdc.SERVICE,
                "serviceLoginConfigName=DB2_SERVER")) {
            connect(kerberos(server, "user=alice", "loginName=" + Kdc.SERVICE), "Kerberos", "");
            DB2ImplConnection serverPrincipal = kerberos(server, "user=alice");
            connect(serverPrincipal, "Kerberos", "");
            // Without loginName, the connection's loginName is expected to end up as the service
            // principal after connecting.
            assertEquals(Kdc.SERVICE, serverPrincipal.loginName);
            // A login configuration name that does not exist must make the logon fail with an
            // SQLException.
            assertThrows(SQLException.class, () -> connect(kerberos(server, "user=alice", "loginConfigName=NO_SUCH_USER"), "Kerberos", ""));
        }
    }

    @Test
    void gssPlugin() throws Exception {
        // Runs once with one token round and once with two, against a server configured for each.
        for (String rounds : new String[]{"1", "2"}) {
            try (Db2ServerStandIn server = server("users=alice:secret", "gssPlugin=TESTGSS", "gssPrincipal=db2/standin", "gssRounds=" + rounds)) {
                DB2ImplConnection connection = connection(server, "user=alice", "password=secret", "GSSPluginName=TESTGSS");
                Plugin plugin = new Plugin();
                connection.gssPlugin = plugin;
                connect(connection, "Plugin", "");
                // The handshake must have passed the server's principal to the plug-in.
                assertEquals("db2/standin", plugin.principal);
            }
        }
        try (Db2ServerStandIn server = server("users=alice:secret", "gssPlugin=TESTGSS", "gssPrincipal=db2/standin")) {
            DB2ImplConnection other = connection(server, "user=alice", "password=secret", "GSSPluginName=OTHER");
            other.gssPlugin = new Plugin();
            SQLException e = assertThrows(SQLException.class, () -> connect(other, "Plugin", ""));
            // A plug-in name other than the one the server expects is refused with 7145.
            assertEquals(message(other, 7145), e.getMessage());

            DB2ImplConnection failing = connection(server, "user=alice", "password=secret", "GSSPluginName=TESTGSS");
            failing.gssPlugin = new Plugin();
            ((Plugin) failing.gssPlugin).fails = true;
            e = assertThrows(SQLException.class, () -> connect(failing, "Plugin", ""));
            assertEquals(message(failing, 7148, "no ticket today"), e.getMessage());
        }
        try (Db2ServerStandIn server = server("users=alice:secret")) {
            DB2ImplConnection noPrincipal = connection(server, "user=alice", "password=secret", "GSSPluginName=TESTGSS");
            noPrincipal.gssPlugin = new Plugin();
            SQLException e = assertThrows(SQLException.class, () -> connect(noPrincipal, "Plugin", ""));
            // A server with no plug-in settings leaves no principal, and that ends in 7120.
            assertEquals(message(noPrincipal, 7120), e.getMessage());
        }
    }
}
