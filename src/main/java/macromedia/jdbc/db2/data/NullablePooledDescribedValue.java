/*
 * Adds a null indicator to PooledDescribedValue, which holds a column descriptor and a value pool.
 * Reads put the indicator in isNull, and only present values reach the superclass reader. Nulls
 * met in readNullValue are marked in the tracker. copy either resets and returns this instance
 * when reuseInstance is set, or builds a new instance that takes over this one's ownedData.
 */
package macromedia.jdbc.db2.data;

import java.sql.SQLException;

import macromedia.jdbc.db2base.BaseConnection;

public class NullablePooledDescribedValue extends PooledDescribedValue implements NullableDescribedScalar {
    private static String revision = "$Revision$";

    public NullablePooledDescribedValue(BaseConnection connection, macromedia.jdbc.db2.drda.ColumnDescriptor columnDescriptor, macromedia.db2util.ValuePool pool) {
        super(connection, columnDescriptor, pool);
    }

    @Override
    public final ScalarValue copy() {
        // With reuseInstance set, no new object is made: this instance is reset and handed back.
        if (reuseInstance) {
            reset();
            return this;
        } else {
            // The copy uses the same connection, descriptor and pool, is reset, and then receives
            // this instance's metadata reference.
            NullablePooledDescribedValue value = new NullablePooledDescribedValue(getConnection(), descriptor, pool);
            value.reset();
            value.metadata = metadata;
            // the copy takes over the owned data from this instance
            value.ownedData = ownedData;
            // Clearing ownedData here leaves the copy as its only holder, so the two instances
            // never share it.
            ownedData = null;
            return value;
        }
    }

    /**
     * Stores the indicator in isNull and returns it.
     */
    public final boolean readNullIndicator(macromedia.jdbc.db2.drda.ReplyBuffer stream, macromedia.jdbc.db2.drda.ReadContext csi) throws SQLException, macromedia.db2util.Db2UtilException {
        isNull = macromedia.jdbc.db2.drda.datatypes.NullIndicator.read(stream);
        return isNull;
    }

    @Override
    public final void readValue(macromedia.jdbc.db2.drda.ReplyStream stream, macromedia.jdbc.db2.drda.ReplyBuffer buffer, macromedia.jdbc.db2.drda.ReadContext csi) throws SQLException, macromedia.db2util.Db2UtilException {
        if (!readNullIndicator(buffer, csi)) {
            super.readValue(stream, buffer, csi);
        }
    }

    @Override
    public final void readNullValue(macromedia.jdbc.db2.drda.ReplyStream stream, macromedia.jdbc.db2.drda.ReplyBuffer buffer, macromedia.jdbc.db2.drda.ReadContext csi) throws SQLException, macromedia.db2util.Db2UtilException {
        // A null value is marked by columnId in the tracker, and the superclass reader is skipped.
        if (readNullIndicator(buffer, csi)) {
            csi.nullTracker.markNull(columnId);
        } else {
            super.readNullValue(stream, buffer, csi);
        }
    }
    /**
     * Sets isNull directly, without stream access.
     */
    @Override
    public final void setNullFlag(boolean nullFlag) throws SQLException {
        isNull = nullFlag;
    }
}
