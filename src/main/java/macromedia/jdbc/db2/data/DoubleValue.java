/*
 * Reads eight bytes and decodes them as a double.
 */
package macromedia.jdbc.db2.data;

import java.nio.ByteBuffer;

import macromedia.db2util.Db2UtilException;
import macromedia.jdbc.db2.drda.ReplyBuffer;
import macromedia.jdbc.db2base.BaseConnection;

/**
 * An 8-byte IEEE float, big-endian.
 */
public class DoubleValue extends ScalarValue {
    private static String revision = "$Revision$";

    public double value;

    public DoubleValue(BaseConnection connection) {
        super(connection);
    }

    @Override
    protected void readData(ReplyBuffer buffer) throws Db2UtilException {
        data = new byte[8];
        buffer.readBytes(data, 0, 8);
        // ByteBuffer reads big-endian by default, which matches the wire order; the raw bytes stay
        // in data next to the decoded value.
        value = ByteBuffer.wrap(data).getDouble();
    }
}
