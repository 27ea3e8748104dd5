/*
 * Parses key=value arguments into connection settings, builds a DB2ImplConnection from them, opens
 * a DrdaSession and runs a SecurityHandshake over a DrdaContext on that same session. The calls
 * follow a fixed order: set the security mechanism, execute, then checkWarnings, and only then
 * print the server details and the connection's warnings. Any SQLException along the way is
 * printed with its SQLState rather than thrown out of main.
 */
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2.GssContext;
import macromedia.jdbc.db2.drda.DrdaContext;
import macromedia.jdbc.db2.drda.DrdaOptions;
import macromedia.jdbc.db2.drda.DrdaSession;
import macromedia.jdbc.db2.drda.SecurityHandshake;
import macromedia.jdbc.db2base.ConnectionProperties;

/**
 * The README's example: runs the DRDA handshake with the settings given as key=value arguments
 * (host, port, databaseName, user, password, securityMechanism, encryption, useLoginContext, GSSPluginName, ...).
 */
public class ConnectExample {
    public static void main(String[] args) {
        Properties settings = new Properties();
        for (String arg : args) {
            // Splits at the first '=', so "password=a=b" gives key password and value "a=b"; an
            // argument without '=' makes indexOf return -1 and substring throw.
            settings.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        DB2ImplConnection connection = new DB2ImplConnection(new ConnectionProperties(settings));
        // parseBoolean returns false for a missing key, so Kerberos login stays off unless
        // useLoginContext=true is passed.
        connection.useLoginContext = Boolean.parseBoolean(settings.getProperty("useLoginContext"));
        // Only the presence of GSSPluginName matters, and its value is never read; setting the
        // plug-in makes isGssEnabled and isExtendedSecurity return true on the connection.
        if (settings.containsKey("GSSPluginName")) {
            connection.gssPlugin = new ExamplePlugin();
        }
        try {
            // The session constructor opens the socket, so a failed connect surfaces here as an
            // SQLException.
            DrdaSession session = new DrdaSession(connection);
            SecurityHandshake handshake = new SecurityHandshake(connection, session, new DrdaContext(session), new DrdaOptions());
            handshake.setSecurityMechanism(settings.getProperty("securityMechanism"), settings.getProperty("encryption", ""));
            handshake.execute();
            handshake.checkWarnings(connection.warnings);
            System.out.println("connected to " + session.serverName + " (" + session.serverClassName + ", "
                    + session.serverReleaseLevel + "), PRDID " + session.serverRelease
                    + " major " + session.releaseMajor + " minor " + session.releaseMinor);
            System.out.println("SQLAM level " + session.serverLevel + ", security manager level " + session.securityManagerLevel
                    + ", CCSIDs " + session.serverCcsidSbc + "/" + session.serverCcsidDbc + "/" + session.serverCcsidMbc
                    + ", alternate server " + connection.host + ":" + connection.port);
            for (SQLWarning warning : connection.warnings) {
                System.out.println("warning: " + warning.getMessage());
            }
        } catch (SQLException e) {
            System.out.println("SQLException (SQLState " + e.getSQLState() + "): " + e.getMessage());
        }
    }

    // the application's GSS plug-in, as the stand-in's plug-in takes it: the server's token, then user:password
    static class ExamplePlugin implements GssContext {
        /**
         * Holds whatever name the connection sets; null until setServerPrincipalName is called.
         */
        private String principal;

        public String getServerPrincipalName() {
            return principal;
        }

        public void setServerPrincipalName(String name) {
            principal = name;
        }

        /**
         * Returns the server token followed by the UTF-8 bytes of user:password; token {1,2}, user
         * "u" and password "p" give the five bytes 1, 2, 'u', ':', 'p'.
         */
        public byte[] getTicket(String user, String password, byte[] serverToken) {
            byte[] credentials = (user + ":" + password).getBytes(StandardCharsets.UTF_8);
            // A null server token, as on a first round, is treated as empty so that copyOf has an
            // array to copy.
            byte[] token = serverToken == null ? new byte[0] : serverToken;
            // copyOf keeps the token and leaves zeroed room after it, which arraycopy then fills
            // with the credentials.
            byte[] ticket = java.util.Arrays.copyOf(token, token.length + credentials.length);
            System.arraycopy(credentials, 0, ticket, token.length, credentials.length);
            return ticket;
        }
    }
}
