package macromedia.jdbc.db2.drda;

/**
 * What a described value reads: its length, and whether a length prefix gives it instead.
 */
public class ColumnDescriptor {
    private static String revision = "$Revision$";

    /**
     * Read only when varying is false; a varying value takes its length from a prefix instead.
     */
    public int length;
    public boolean varying;

    public ColumnDescriptor(int length, boolean varying) {
        this.length = length;
        this.varying = varying;
    }
}
