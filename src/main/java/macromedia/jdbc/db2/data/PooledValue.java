/*
 * Reads a length-prefixed value into an array borrowed from a ValuePool and gives that array back
 * on the next read or on reset.
 */
package macromedia.jdbc.db2.data;

import macromedia.db2util.Db2UtilException;
import macromedia.db2util.ValuePool;
import macromedia.jdbc.db2.drda.ReplyBuffer;
import macromedia.jdbc.db2base.BaseConnection;

/**
 * A length-prefixed value whose data array comes from a pool.
 */
public class PooledValue extends ScalarValue {
    private static String revision = "$Revision$";

    public ValuePool valuePool;

    public PooledValue(BaseConnection connection, ValuePool valuePool) {
        super(connection);
        this.valuePool = valuePool;
    }

    @Override
    protected void readData(ReplyBuffer buffer) throws Db2UtilException {
        // Returning the old array first lets a value of the same length get it straight back; the
        // pool ignores the null data of a first read.
        valuePool.takeBack(data);
        data = valuePool.handOut(buffer.readShort());
        buffer.readBytes(data, 0, data.length);
    }

    @Override
    public void reset() {
        // Hands the array back before super.reset clears the reference, otherwise it would be lost
        // to the pool.
        valuePool.takeBack(data);
        super.reset();
    }
}
