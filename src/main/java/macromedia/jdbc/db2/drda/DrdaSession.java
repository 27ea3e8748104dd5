package macromedia.jdbc.db2.drda;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

import macromedia.db2util.Encoding;
import macromedia.db2util.HexFormatter;
import macromedia.db2util.UtilityException;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2base.BaseConnection;
import macromedia.jdbc.db2base.ExceptionFactory;

/**
 * The socket to a DB2 server and what the handshake learned of it.
 */
public class DrdaSession {
    private static String revision = "$Revision$";

    public ExceptionFactory errors;
    // DDM strings are EBCDIC
    public Encoding encoding = Encoding.EBCDIC;
    public HexFormatter hexFormatter = new HexFormatter();
    public EncryptionContext encryptionContext;
    public boolean dbEncryptionRequested;
    public BaseConnection serverInfo;

    // what this client sends
    public String clientSessionId = "JDBC" + ProcessHandle.current().pid();
    public String blankString = "        ";
    public String padding = "QDB2/JVM";
    public String accountingPrefix;
    public String hostPrefix;
    /**
     * CCSIDs 1208 (UTF-8) and 1200 (UTF-16) until applyServerInfo takes the server's values.
     */
    public int clientCcsidSbc = 1208;
    public int clientCcsidDbc = 1200;
    public int clientCcsidMbc = 1208;
    public int clientIdentifier = 1208;
    public int minimumServerLevel = 3;

    // manager levels: requested, then the server's
    public short serverLevel = 7;
    public short serverVersion = 5;
    public short securityManagerLevel;
    public short agentLevel;
    public short rdbLevel;
    public short xaManagerLevel;
    public short resyncManagerLevel;
    public short syncPointManagerLevel;

    // what the server sent
    public short serverCcsidSbc;
    public short serverCcsidDbc;
    public short serverCcsidMbc;
    public boolean serverCcsidDbcSet;
    public short serverIdentifier;
    public String serverRelease;
    public int releaseMajor;
    public int releaseMinor;
    public String releaseSuffix;
    public String serverName;
    public String serverReleaseLevel;
    public String serverExternalName;
    public String serverClassName;
    public boolean usesDefaultTypeDefinition;

    private Socket socket;

    public DrdaSession(DB2ImplConnection connection) throws SQLException {
        serverInfo = connection;
        errors = connection.errorFactory;
        // Accounting starts with the connection's product id, DDB01000 unless the caller changes
        // it.
        accountingPrefix = connection.clientProductId;
        try {
            open();
        } catch (UtilityException e) {
            throw errors.createException(e);
        }
    }

    /**
     * An overridable hook; open calls it for the first socket and again on reset.
     */
    protected Socket openSocket() throws IOException {
        // A non-numeric port throws NumberFormatException from here, not UtilityException 1001.
        return new Socket(serverInfo.host, Integer.parseInt(serverInfo.port));
    }

    private void open() throws UtilityException {
        try {
            socket = openSocket();
        } catch (IOException e) {
            throw new UtilityException(1001, "Cannot connect to " + serverInfo.host + ":" + serverInfo.port + ": " + e.getMessage());
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : socket.getLocalAddress().getAddress()) {
            hex.append(hexFormatter.toHex(b));
        }
        hostPrefix = hex.toString();
    }

    public Socket getSocket() {
        return socket;
    }

    // closes the socket and opens a new one to the server
    public void reset() throws UtilityException {
        try {
            // A failed close is ignored, and open still runs.
            socket.close();
        } catch (IOException e) {
            // the old socket is given up either way
        }
        // This also recomputes hostPrefix. A DrdaWriter keeps the old stream until setSocket gets
        // the new socket.
        open();
    }

    // user IDs keep their case unless the server is a host system (class QDB2)
    public boolean preservesCase() {
        return !"QDB2".equals(serverClassName);
    }

    // 0 for QTDSQLASC, the type definition this client uses
    public byte typeDefinitionCode(String typeName) {
        // trim lets a blank-padded name match. Every other name gives 1.
        return (byte) ("QTDSQLASC".equals(typeName.trim()) ? 0 : 1);
    }

    // after TYPDEFOVR: the server's CCSIDs replace the client's
    public void applyServerInfo() {
        // Zero means the server sent nothing, so the client's value stays. DBC uses its own flag,
        // so a DBC value of 0 that the server sent is still taken.
        if (serverCcsidSbc != 0) {
            clientCcsidSbc = serverCcsidSbc;
        }
        if (serverCcsidDbcSet) {
            clientCcsidDbc = serverCcsidDbc;
        }
        if (serverCcsidMbc != 0) {
            clientCcsidMbc = serverCcsidMbc;
        }
    }
}
