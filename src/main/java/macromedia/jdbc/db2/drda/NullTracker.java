package macromedia.jdbc.db2.drda;

import java.util.BitSet;

/**
 * Records the columns of a row that were null.
 */
public class NullTracker {
    private static String revision = "$Revision$";

    /**
     * Bit n set means column n was null. Nothing here ever clears a bit.
     */
    public BitSet nullColumns = new BitSet();

    public void markNull(int columnId) {
        nullColumns.set(columnId);
    }
}
