/*
 * Reads a value as a two-byte length followed by that many bytes, all inherited from
 * VarScalarValue.
 */
package macromedia.jdbc.db2.data;

import macromedia.jdbc.db2base.BaseConnection;

/**
 * A length-prefixed value.
 */
public class DataValue extends VarScalarValue {
    private static String revision = "$Revision$";

    public DataValue(BaseConnection connection) {
        super(connection);
    }
}
