/*
 * Reads a packed decimal of the given precision and turns it into a BigDecimal with the stored
 * scale through a Converter.
 */
package macromedia.jdbc.db2.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;

import macromedia.db2util.Db2UtilException;
import macromedia.jdbc.db2.drda.ReplyBuffer;
import macromedia.jdbc.db2base.BaseConnection;
import macromedia.jdbc.db2base.Converter;

/**
 * A packed decimal of the given precision and scale.
 */
public class DecimalValue extends ScalarValue {
    private static String revision = "$Revision$";

    public int precision;
    public int scale;

    public DecimalValue(BaseConnection connection, int precision, int scale) {
        super(connection);
        this.precision = precision;
        this.scale = scale;
    }

    @Override
    protected void readData(ReplyBuffer buffer) throws Db2UtilException {
        // A packed decimal holds two digits per byte plus a sign nibble, so precision 5 reads 3
        // bytes and precision 6 reads 4.
        data = new byte[precision / 2 + 1];
        buffer.readBytes(data, 0, data.length);
    }

    // null for a null value
    public BigDecimal toBigDecimal(Converter conv) {
        return isNull ? null : conv.toBigDecimal(data, scale);
    }

    public BigDecimal getScaledDecimal(int requestedScale, Converter conv) throws SQLException {
        // RoundingMode.DOWN truncates toward zero: 1.239 at scale 2 gives 1.23 and -1.239 gives
        // -1.23, while a larger scale pads with zeros.
        return toBigDecimal(conv).setScale(requestedScale, RoundingMode.DOWN);
    }
}
