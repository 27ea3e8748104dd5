package macromedia.jdbc.db2.data;

import macromedia.db2util.Db2UtilException;
import macromedia.jdbc.db2.drda.ColumnDescriptor;
import macromedia.jdbc.db2.drda.ReplyBuffer;
import macromedia.jdbc.db2base.BaseConnection;

/**
 * A value whose length its column descriptor gives.
 */
public class DescribedValue extends ScalarValue {
    private static String revision = "$Revision$";

    public ColumnDescriptor descriptor;
    // the caller's metadata of the column
    public Object metadata;
    // copy() hands out this instance again
    public boolean reusable;

    public DescribedValue(BaseConnection connection, ColumnDescriptor descriptor) {
        super(connection);
        this.descriptor = descriptor;
    }

    @Override
    protected void readData(ReplyBuffer buffer) throws Db2UtilException {
        // A varying column reads a two-byte length first. A fixed column reads descriptor.length
        // bytes with no prefix.
        data = new byte[descriptor.varying ? buffer.readShort() : descriptor.length];
        buffer.readBytes(data, 0, data.length);
    }
}
