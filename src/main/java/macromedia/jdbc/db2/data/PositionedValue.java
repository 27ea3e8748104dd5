package macromedia.jdbc.db2.data;

import macromedia.jdbc.db2base.BaseConnection;

/**
 * A length-prefixed value at a logical position of its row.
 */
public class PositionedValue extends VarScalarValue {
    private static String revision = "$Revision$";

    public int logicalPosition;

    public PositionedValue(BaseConnection connection, int logicalPosition) {
        super(connection);
        // Only stored; reading ignores it and takes a length-prefixed value.
        this.logicalPosition = logicalPosition;
    }
}
