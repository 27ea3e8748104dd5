package macromedia.jdbc.db2.data;

import java.sql.SQLException;

import macromedia.db2util.Db2UtilException;
import macromedia.jdbc.db2.drda.ReadContext;
import macromedia.jdbc.db2.drda.ReplyBuffer;

/**
 * A value that reads a null indicator before its data.
 */
public interface NullableScalar {
    /**
     * Reads only the indicator; the data is read separately afterwards.
     */
    boolean readNullIndicator(ReplyBuffer stream, ReadContext csi) throws SQLException, Db2UtilException;
}
