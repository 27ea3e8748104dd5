package macromedia.jdbc.db2.data;

import macromedia.jdbc.db2base.BaseConnection;

/**
 * A length-prefixed value at a logical position of its row.
 */
public class IndexedValue extends PositionedValue {
    private static String revision = "$Revision$";

    /**
     * PositionedValue keeps the position; the data reads like any length-prefixed value.
     */
    public IndexedValue(BaseConnection connection, int logicalPosition) {
        super(connection, logicalPosition);
    }
}
