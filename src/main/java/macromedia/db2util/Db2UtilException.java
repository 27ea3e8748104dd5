package macromedia.db2util;

/**
 * The checked exception of the util layer.
 */
public class Db2UtilException extends Exception {
    private static String revision = "$Revision$";

    /**
     * It carries only a message; UtilityException adds the code.
     */
    public Db2UtilException(String message) {
        super(message);
    }
}
