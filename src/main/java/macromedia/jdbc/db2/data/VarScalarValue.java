/*
 * Reads a two-byte length with readShort, then exactly that many bytes into a fresh data array.
 */
package macromedia.jdbc.db2.data;

import macromedia.db2util.Db2UtilException;
import macromedia.jdbc.db2.drda.ReplyBuffer;
import macromedia.jdbc.db2base.BaseConnection;

/**
 * A value whose data follows a two-byte length.
 */
public class VarScalarValue extends ScalarValue {
    private static String revision = "$Revision$";

    public VarScalarValue(BaseConnection connection) {
        super(connection);
    }

    @Override
    protected void readData(ReplyBuffer buffer) throws Db2UtilException {
        // A length of zero gives an empty array, and each read replaces the previous array.
        data = new byte[buffer.readShort()];
        buffer.readBytes(data, 0, data.length);
    }
}
