package macromedia.jdbc.db2;

import java.util.ResourceBundle;

import macromedia.jdbc.db2base.BaseConnection;
import macromedia.jdbc.db2base.ConnectionProperties;

/**
 * A connection to a DB2 server: who connects to which database, and how.
 */
public class DB2ImplConnection extends BaseConnection {
    private static String revision = "$Revision$";

    /**
     * Loaded once for the class, so a failure to load the bundle surfaces when the class
     * initializes.
     */
    private static final DB2LocalMessages MESSAGES = DB2LocalMessages.load();

    public String userName;
    // the server principal for Kerberos; the server's own when empty
    public String loginName;
    public String databaseName;
    // sent as PRDID: three letters and five digits
    public String clientProductId = "DDB01000";
    public boolean useLoginContext;
    public boolean xaRequired;
    public byte[] sessionKey;
    // the caller's GSS plug-in, null when none
    public GssContext gssPlugin;

    /**
     * useLoginContext and gssPlugin are not read from the properties; the caller sets them after
     * construction.
     */
    public DB2ImplConnection(ConnectionProperties properties) {
        super(properties);
        userName = properties.getValue("user");
        loginName = properties.getValue("loginName");
        databaseName = properties.getValue("databaseName");
    }

    @Override
    public ResourceBundle getMessages() {
        return MESSAGES;
    }

    /**
     * GSS counts as enabled exactly when a plug-in is set.
     */
    public boolean isGssEnabled() {
        return gssPlugin != null;
    }

    public GssContext gssContext() {
        return gssPlugin;
    }

    // a security ticket follows SECCHK in its own DSS (Kerberos and GSS plug-ins)
    public boolean isExtendedSecurity() {
        return useLoginContext || isGssEnabled();
    }
}
