package macromedia.jdbc.db2.data;

import macromedia.db2util.Db2UtilException;
import macromedia.db2util.ValuePool;
import macromedia.jdbc.db2.drda.ColumnDescriptor;
import macromedia.jdbc.db2.drda.ReplyBuffer;
import macromedia.jdbc.db2base.BaseConnection;

/**
 * A described value that owns a data array from a pool until it is reset.
 */
public class PooledDescribedValue extends ScalarValue {
    private static String revision = "$Revision$";

    public ColumnDescriptor descriptor;
    // the caller's metadata of the column
    public Object metadata;
    public ValuePool pool;
    public byte[] ownedData;
    // copy() hands out this instance again
    public boolean reuseInstance;

    public PooledDescribedValue(BaseConnection connection, ColumnDescriptor descriptor, ValuePool pool) {
        super(connection);
        this.descriptor = descriptor;
        this.pool = pool;
    }

    @Override
    protected void readData(ReplyBuffer buffer) throws Db2UtilException {
        // The previous array goes back first, so the value holds one pooled array at a time;
        // handOut may return that same array.
        pool.takeBack(ownedData);
        // The length comes from a two-byte prefix when varying, else from descriptor.length.
        ownedData = pool.handOut(descriptor.varying ? buffer.readShort() : descriptor.length);
        buffer.readBytes(ownedData, 0, ownedData.length);
    }

    // gives the owned data back to the pool
    @Override
    public void reset() {
        pool.takeBack(ownedData);
        // Cleared so that a second reset or a later read does not return the same array twice.
        ownedData = null;
        super.reset();
    }
}
