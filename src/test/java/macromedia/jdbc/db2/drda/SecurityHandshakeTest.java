/*
 * Holds helpers that other handshake tests import statically, and its own tests of the DRDA
 * security handshake against an in-process test server. The helpers build properties from
 * key=value strings, point a connection at the server's local port with database SAMPLE unless one
 * is given, and run a handshake as a caller would. The tests cover clear-text logon and the server
 * attributes learned from the reply, the Client mechanism, password change, refusals and their SQL
 * states, server level checks, the alternate address and the correlation token.
 */
package macromedia.jdbc.db2.drda;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import db2server.Db2ServerStandIn;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2.DB2LocalMessages;
import macromedia.jdbc.db2base.ConnectionProperties;

class SecurityHandshakeTest {

    /**
     * Splits each pair at its first '=', so a value may contain '='; a pair with no '=' makes
     * substring throw.
     */
    static Properties settings(String... pairs) {
        Properties settings = new Properties();
        for (String pair : pairs) {
            settings.setProperty(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return settings;
    }

    static Db2ServerStandIn server(String... pairs) throws IOException {
        return new Db2ServerStandIn(settings(pairs));
    }

    static DB2ImplConnection connection(Db2ServerStandIn server, String... pairs) {
        Properties settings = settings(pairs);
        // Host and port always point at the test server, while databaseName is set only when
        // absent, so a test can pass its own.
        settings.setProperty("host", "127.0.0.1");
        settings.setProperty("port", String.valueOf(server.port));
        settings.putIfAbsent("databaseName", "SAMPLE");
        return new DB2ImplConnection(new ConnectionProperties(settings));
    }

    static SecurityHandshake handshake(DB2ImplConnection connection, DrdaSession session, DrdaOptions options) throws SQLException {
        // Each handshake gets a fresh DrdaContext built on the given session.
        return new SecurityHandshake(connection, session, new DrdaContext(session), options);
    }

    // as a caller runs it: the mechanism, execute, then the error the reply left
    static SecurityHandshake connect(DB2ImplConnection connection, String mechanism, String encryption) throws SQLException {
        SecurityHandshake handshake = handshake(connection, new DrdaSession(connection), new DrdaOptions());
        return run(handshake, mechanism, encryption);
    }

    static SecurityHandshake run(SecurityHandshake handshake, String mechanism, String encryption) throws SQLException {
        // The order matters: the mechanism is chosen before execute, and checkWarnings afterwards
        // turns the error left in the reply into an exception or a warning.
        handshake.setSecurityMechanism(mechanism, encryption);
        handshake.execute();
        handshake.checkWarnings(handshake.connection.warnings);
        return handshake;
    }

    static String message(DB2ImplConnection connection, int id, String... args) {
        // No arguments are passed as null, so the message is formatted with no values.
        return ((DB2LocalMessages) connection.getMessages()).getMessage(id, args.length == 0 ? null : args);
    }

    static String refusal(DB2ImplConnection connection, int reason) {
        // The reason's text becomes the second argument of message 7037, after the database name
        // SAMPLE.
        return message(connection, 7037, "SAMPLE", message(connection, reason));
    }

    @Test
    void clearTextConnectsAndLearnsTheServer() throws Exception {
        try (Db2ServerStandIn server = server("users=a\u00a6b:p\u00a6w", "release=SQL11058")) {
            // A null mechanism is expected to connect just like ClearText and None.
            for (String mechanism : new String[]{"ClearText", "None", null}) {
                // a '|' is sent as the broken bar
                DB2ImplConnection connection = connection(server, "user=a|b", "password=p|w");
                DrdaSession session = connect(connection, mechanism, "").session;
                assertEquals("STANDIN", session.serverName);
                assertEquals("QDB2/LINUXX8664", session.serverClassName);
                // The release SQL11058 splits into major 11, minor 05 read as 5, and suffix 8.
                assertEquals(11, session.releaseMajor);
                assertEquals(5, session.releaseMinor);
                assertEquals("8", session.releaseSuffix);
                assertEquals(7, session.securityManagerLevel);
                assertEquals(1200, session.serverCcsidDbc);
                assertTrue(session.usesDefaultTypeDefinition);
                assertTrue(connection.warnings.isEmpty());
            }
        }
    }

    @Test
    void clientSendsTheOperatingSystemUser() throws Exception {
        try (Db2ServerStandIn server = server("users=" + System.getProperty("user.name") + ":unused")) {
            DB2ImplConnection connection = connection(server, "user=somebody");
            // Whatever user is configured, the Client mechanism sends the operating-system user
            // name, which then becomes the connection's userName.
            connect(connection, "Client", "");
            assertEquals(System.getProperty("user.name"), connection.userName);
        }
    }

    @Test
    void newPasswordReplacesTheOldOne() throws Exception {
        try (Db2ServerStandIn server = server("users=alice:old")) {
            connect(connection(server, "user=alice", "password=old", "newPassword=new1"), "NewPassword", "");
            // The server's user table shows the new password in place of the old one.
            assertEquals("new1", server.users.get("alice"));
        }
    }

    @Test
    void refusals() throws Exception {
        try (Db2ServerStandIn server = server("users=alice:secret", "mechanisms=3,5")) {
            DB2ImplConnection wrong = connection(server, "user=alice", "password=wrong");
            SQLException e = assertThrows(SQLException.class, () -> connect(wrong, "ClearText", ""));
            assertEquals(refusal(wrong, 7028), e.getMessage());
            // A wrong password gives SQL state 28000, and an unknown user gives reason 7031.
            assertEquals("28000", e.getSQLState());

            DB2ImplConnection unknown = connection(server, "user=mallory", "password=secret");
            e = assertThrows(SQLException.class, () -> connect(unknown, "ClearText", ""));
            assertEquals(refusal(unknown, 7031), e.getMessage());

            DrdaOptions warnOnly = new DrdaOptions();
            // In this mode the same refusal is recorded as the connection's first warning instead
            // of being thrown.
            warnOnly.errorHandlingMode = 4;
            DB2ImplConnection warned = connection(server, "user=alice", "password=wrong");
            run(handshake(warned, new DrdaSession(warned), warnOnly), "ClearText", "");
            assertEquals(refusal(warned, 7028), warned.warnings.get(0).getMessage());

            DB2ImplConnection client = connection(server, "user=alice");
            e = assertThrows(SQLException.class, () -> connect(client, "Client", ""));
            assertEquals(message(client, 7108), e.getMessage());
            // The Client mechanism is refused with 7108 and SQL state 08000.
            assertEquals("08000", e.getSQLState());

            DB2ImplConnection noDatabase = connection(server, "user=alice", "password=secret", "databaseName=NODB");
            e = assertThrows(SQLException.class, () -> connect(noDatabase, "ClearText", ""));
            // An unknown database name is reported with 7200, and the name is its argument.
            assertEquals(message(noDatabase, 7200, "NODB"), e.getMessage());
        }
        // The server closes the connection when it meets the given code point, and the driver
        // reports 7113.
        try (Db2ServerStandIn server = server("users=alice:secret", "closeOn=" + 0x106E)) {
            DB2ImplConnection closed = connection(server, "user=alice", "password=secret");
            SQLException e = assertThrows(SQLException.class, () -> connect(closed, "ClearText", ""));
            assertEquals(message(closed, 7113), e.getMessage());
        }
    }

    @Test
    void serverLevelsAndAlternateAddress() throws Exception {
        try (Db2ServerStandIn server = server("users=alice:secret", "sqlamLevel=6", "xaManagerLevel=0",
                "alternateHost=127.0.0.2", "alternatePort=50001")) {
            DB2ImplConnection low = connection(server, "user=alice", "password=secret");
            SecurityHandshake handshake = handshake(low, new DrdaSession(low), new DrdaOptions());
            // A required level of 7 is above the server's SQL application manager level of 6, so
            // 7139 is raised with the required level as its argument.
            handshake.session.minimumServerLevel = 7;
            SQLException e = assertThrows(SQLException.class, () -> run(handshake, "ClearText", ""));
            assertEquals(message(low, 7139, "7"), e.getMessage());

            DB2ImplConnection xa = connection(server, "user=alice", "password=secret");
            // The connection requires XA, and the server reports an XA manager level of 0, so the
            // handshake fails with 7115.
            xa.xaRequired = true;
            SecurityHandshake xaHandshake = handshake(xa, new DrdaSession(xa), new DrdaOptions());
            xaHandshake.requireEncryption = true; // asks for the XA manager's level
            e = assertThrows(SQLException.class, () -> run(xaHandshake, "ClearText", ""));
            assertEquals(message(xa, 7115), e.getMessage());

            DB2ImplConnection moved = connection(server, "user=alice", "password=secret");
            connect(moved, "ClearText", "");
            // After connecting, the server's alternate host and port replace the connection's own.
            assertEquals("127.0.0.2", moved.host);
            assertEquals("50001", moved.port);
        }
    }

    @Test
    void correlationTokenStartsWithALetterForPorts8000To8FFF() throws Exception {
        try (Db2ServerStandIn server = server("users=alice:secret")) {
            DB2ImplConnection connection = connection(server, "user=alice", "password=secret");
            DrdaSession session = new DrdaSession(connection) {
                @Override
                protected Socket openSocket() throws IOException {
                    // Starts at a random port from 0x8000 to 0x8EFF and moves up one port whenever
                    // binding or connecting fails.
                    for (int port = 0x8000 + (int) (Math.random() * 0xF00); ; port++) {
                        Socket socket = new Socket();
                        try {
                            socket.bind(new InetSocketAddress("127.0.0.1", port));
                            socket.connect(new InetSocketAddress("127.0.0.1", server.port));
                            return socket;
                        } catch (IOException inUse) {
                            socket.close();
                        }
                    }
                }
            };
            run(handshake(connection, session, new DrdaOptions()), "ClearText", "");
            String port = Integer.toHexString(session.getSocket().getLocalPort()).toUpperCase();
            assertEquals("7F000001.O" + port.substring(1), server.lastCorrelationToken);
        }
    }
}
