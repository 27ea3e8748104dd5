package macromedia.jdbc.db2base;

import java.util.ResourceBundle;

/**
 * What every connection of the back end holds: its settings, warnings, error factory and server address.
 */
public abstract class BaseConnection {
    private static String revision = "$Revision$";

    public ConnectionProperties properties;
    public WarningList warnings;
    public ExceptionFactory errorFactory;
    public String host;
    public String port;

    /**
     * warnings and errorFactory call getMessages only when they build a message, so the
     * constructor never calls it.
     */
    protected BaseConnection(ConnectionProperties properties) {
        this.properties = properties;
        warnings = new WarningList(this);
        errorFactory = new ExceptionFactory(this);
        // host and port stay strings and are not checked here. Both are public and may be replaced
        // later.
        host = properties.getProperty("host", "localhost");
        port = properties.getProperty("port", "50000");
    }

    // the message texts of this connection
    public abstract ResourceBundle getMessages();
}
