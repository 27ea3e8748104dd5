/*
 * Extends BasicValue with a null indicator that is read ahead of the value. The indicator result
 * is cached in isNull. A null value either ends the read or is logged in the read context's null
 * tracker, and only a present value reaches the BasicValue reader.
 */
package macromedia.jdbc.db2.data;

import java.sql.SQLException;

import macromedia.jdbc.db2base.BaseConnection;

public class NullableBasicValue extends BasicValue implements NullableScalar {
    private static String revision = "$Revision$";

    public NullableBasicValue(BaseConnection connection) {
        super(connection);
    }

    /**
     * Returns the freshly read indicator and also stores it in isNull for later checks on this
     * value.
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
        // For null, only columnId is marked in csi.nullTracker and the superclass reader never
        // runs.
        if (readNullIndicator(buffer, csi)) {
            csi.nullTracker.markNull(columnId);
        } else {
            super.readNullValue(stream, buffer, csi);
        }
    }
    /**
     * Lets callers set isNull without reading a reply.
     */
    @Override
    public final void setNullFlag(boolean nullFlag) throws SQLException {
        isNull = nullFlag;
    }
}
