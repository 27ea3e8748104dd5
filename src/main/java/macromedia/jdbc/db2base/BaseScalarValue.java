package macromedia.jdbc.db2base;

/**
 * The base of every column value: the connection it was read for.
 */
public abstract class BaseScalarValue {
    private static String revision = "$Revision$";

    /**
     * This is set from the constructor and never changed in this class.
     */
    public BaseConnection connection;

    protected BaseScalarValue(BaseConnection connection) {
        this.connection = connection;
    }
}
