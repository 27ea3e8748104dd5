package macromedia.jdbc.db2;

/**
 * A GSS plug-in that the application hands to the connection; the library does not implement it.
 */
public interface GssContext {
    /**
     * The principal the plug-in holds; ExamplePlugin returns null until it is set.
     */
    String getServerPrincipalName();

    void setServerPrincipalName(String name);

    // a ticket for the server; serverToken is the server's token of a second round, else null
    byte[] getTicket(String user, String password, byte[] serverToken) throws Exception;
}
