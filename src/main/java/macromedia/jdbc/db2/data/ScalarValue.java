/*
 * Base for values read from a DRDA reply: subclasses supply readData, and the shared fields hold
 * the null flag, the column id and the raw bytes. Both readValue and readNullValue go straight to
 * readData here.
 */
package macromedia.jdbc.db2.data;

import java.sql.SQLException;

import macromedia.db2util.Db2UtilException;
import macromedia.jdbc.db2.drda.ReadContext;
import macromedia.jdbc.db2.drda.ReplyBuffer;
import macromedia.jdbc.db2.drda.ReplyStream;
import macromedia.jdbc.db2base.BaseConnection;
import macromedia.jdbc.db2base.BaseScalarValue;

/**
 * A column value read from a DRDA reply.
 */
public abstract class ScalarValue extends BaseScalarValue implements Cloneable {
    private static String revision = "$Revision$";

    public boolean isNull;
    public int columnId;
    public byte[] data;

    protected ScalarValue(BaseConnection connection) {
        super(connection);
    }

    // the data of the value, after any null indicator
    protected abstract void readData(ReplyBuffer buffer) throws SQLException, Db2UtilException;

    /**
     * Ignores the stream and the read context, and reads only through the buffer.
     */
    public void readValue(ReplyStream stream, ReplyBuffer buffer, ReadContext csi) throws SQLException, Db2UtilException {
        readData(buffer);
    }

    // reads the data itself, not through readValue, which a nullable value overrides
    public void readNullValue(ReplyStream stream, ReplyBuffer buffer, ReadContext csi) throws SQLException, Db2UtilException {
        readData(buffer);
    }

    public void setNullFlag(boolean nullFlag) throws SQLException {
        isNull = nullFlag;
    }

    /**
     * Object.clone is shallow, so the copy shares the same data array and connection with this
     * value.
     */
    public ScalarValue copy() {
        try {
            return (ScalarValue) clone();
        } catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so the catch is not reached; wrapping the exception
            // unchecked spares callers from catching it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Leaves columnId alone and clears only the null flag and the data.
     */
    public void reset() {
        isNull = false;
        data = null;
    }

    public BaseConnection getConnection() {
        return connection;
    }
}
