package macromedia.db2util;

/**
 * A failure of the util layer with its error code; 1002 means the server closed the connection.
 */
public class UtilityException extends Db2UtilException {
    private static String revision = "$Revision$";

    private final int errorCode;

    /**
     * Codes raised in this layer: 1001 connect failed, 1002 stream failed, 1003 JAAS login, 1004
     * Kerberos ticket.
     */
    public UtilityException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
