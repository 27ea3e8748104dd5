/*
 * Reads one row of mixed nullable and non-null column values from a hand-built reply and checks
 * the result. It checks which columns the shared ReadContext records as null, the bytes or values
 * each column keeps, and that every value consumes exactly its own indicator and data. A second
 * test checks the rules of copy(): a plain copy carries the metadata but not the data, a reusable
 * instance returns itself with its data cleared, and a pooled value hands its owned array to the
 * copy or back to the pool.
 */
package macromedia.jdbc.db2.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import macromedia.db2util.Encoding;
import macromedia.db2util.ValuePool;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2.drda.ColumnDescriptor;
import macromedia.jdbc.db2.drda.ReadContext;
import macromedia.jdbc.db2.drda.ReplyBuffer;
import macromedia.jdbc.db2base.BaseConnection;
import macromedia.jdbc.db2base.ConnectionProperties;
import macromedia.jdbc.db2base.Converter;

class NullableValuesTest {
    /**
     * Built on empty settings, so the connection falls back to its defaults.
     */
    private final BaseConnection connection = new DB2ImplConnection(new ConnectionProperties(new Properties()));
    private final ValuePool pool = new ValuePool();

    @Test
    void readsARowOfNullableValues() throws Exception {
        // Column ids are assigned below from each value's place in this list, 0 to 13.
        List<ScalarValue> row = List.of(
                new NullableVarScalarValue(connection), new NullableBasicValue(connection),
                new NullableColumnValue(connection), new NullableDataValue(connection),
                new NullableFieldValue(connection), new NullableReplyValue(connection),
                new NullableResultValue(connection), new NullablePositionedValue(connection, 8),
                new IndexedCopyableScalarValue(connection, 9), new NullablePooledValue(connection, pool),
                new NullableDescribedValue(connection, new ColumnDescriptor(2, false)),
                new NullablePooledDescribedValue(connection, new ColumnDescriptor(0, true), pool),
                new DoubleScalarValue(connection), new NullableDecimalValue(connection, 5, 2));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < row.size(); i++) {
            row.get(i).columnId = i;
            // The odd columns below 10 (1, 3, 5, 7, 9) get only the indicator byte 0xFF, which
            // marks them null, so no data follows them.
            if (i % 2 == 1 && i < 10) {
                bytes.write(0xFF);
            } else if (i == 10) {
                // Column 10's descriptor has length 2 and no length prefix, so two raw bytes
                // follow the 0 indicator.
                bytes.write(new byte[]{0, 'a', 'b'});
            } else if (i == 12) {
                bytes.write(0);
                bytes.write(ByteBuffer.allocate(8).putDouble(-2.5).array());
            } else if (i == 13) {
                bytes.write(new byte[]{0, 0x12, 0x34, 0x5D}); // -123.45
            } else {
                // The other columns get a 0 indicator, a big-endian length of 2, then 'x' and the
                // column's own index, so each value's data can be told apart.
                bytes.write(new byte[]{0, 0, 2, 'x', (byte) i});
            }
        }
        // A sentinel after the row: it shows whether any value read too few or too many bytes.
        bytes.write(0x7E);
        ReplyBuffer buffer = new ReplyBuffer(bytes.toByteArray(), Encoding.EBCDIC);
        ReadContext context = new ReadContext();
        for (ScalarValue value : row) {
            value.readNullValue(null, buffer, context);
        }

        // BitSet.toString lists the set bits, so only the five columns written as 0xFF were
        // recorded.
        assertEquals("{1, 3, 5, 7, 9}", context.nullTracker.nullColumns.toString());
        assertTrue(row.get(7).isNull);
        assertArrayEquals(new byte[]{'x', 8}, row.get(8).data);
        assertArrayEquals(new byte[]{'a', 'b'}, row.get(10).data);
        assertArrayEquals(new byte[]{'x', 11}, ((NullablePooledDescribedValue) row.get(11)).ownedData);
        assertEquals(-2.5, ((DoubleScalarValue) row.get(12)).value);
        NullableDecimalValue decimal = (NullableDecimalValue) row.get(13);
        assertEquals(new BigDecimal("-123.45"), decimal.toBigDecimal(new Converter()));
        // Rescaling -123.45 to one decimal place is expected to give -123.4.
        assertEquals(new BigDecimal("-123.4"), decimal.getScaledDecimal(1, new Converter()));
        // each value read its indicator and data once: the next byte is the one after the row
        assertEquals(0x7E, buffer.readByte());

        NullableVarScalarValue value = new NullableVarScalarValue(connection);
        // readValue reads the indicator itself, so a lone 0xFF is enough to make the value null.
        value.readValue(null, new ReplyBuffer(new byte[]{(byte) 0xFF}, Encoding.EBCDIC), context);
        assertTrue(value.isNull);
        NullableDecimalValue nullDecimal = new NullableDecimalValue(connection, 5, 2);
        nullDecimal.readValue(null, new ReplyBuffer(new byte[]{(byte) 0xFF}, Encoding.EBCDIC), context);
        assertNull(nullDecimal.getScaledDecimal(1, new Converter()));
    }

    @Test
    void copyRules() throws Exception {
        NullableDescribedValue described = new NullableDescribedValue(connection, new ColumnDescriptor(1, false));
        described.metadata = "COL1";
        // Indicator 0, then the single byte 7 that the length-1 descriptor asks for.
        described.readValue(null, new ReplyBuffer(new byte[]{0, 7}, Encoding.EBCDIC), new ReadContext());
        ScalarValue copy = described.copy();
        assertNotSame(described, copy);
        assertEquals("COL1", ((NullableDescribedValue) copy).metadata);
        // The copy gets the metadata but no data, while the original keeps its bytes.
        assertNull(copy.data);
        assertArrayEquals(new byte[]{7}, described.data);
        described.reusable = true;
        // With reusable set, copy() returns the same instance and clears its data.
        assertSame(described, described.copy());
        assertNull(described.data);

        NullablePooledDescribedValue pooled = new NullablePooledDescribedValue(connection, new ColumnDescriptor(2, false), pool);
        pooled.metadata = "COL2";
        pooled.readValue(null, new ReplyBuffer(new byte[]{0, 1, 2}, Encoding.EBCDIC), new ReadContext());
        byte[] owned = pooled.ownedData;
        NullablePooledDescribedValue pooledCopy = (NullablePooledDescribedValue) pooled.copy();
        // The copy takes over the very same array, and the original gives up its reference to it.
        assertSame(owned, pooledCopy.ownedData);
        assertNull(pooled.ownedData);
        assertEquals("COL2", pooledCopy.metadata);
        // A reusing pooled value returns itself and releases its array.
        pooledCopy.reuseInstance = true;
        assertSame(pooledCopy, pooledCopy.copy());
        assertNull(pooledCopy.ownedData);
        // the reset gave the array back to the pool
        assertSame(owned, pool.handOut(2));
    }
}
