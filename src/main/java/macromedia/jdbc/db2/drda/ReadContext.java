package macromedia.jdbc.db2.drda;

/**
 * The state of one row's read.
 */
public class ReadContext {
    private static String revision = "$Revision$";

    /**
     * A single tracker covers the whole row, shared by every value read with this context.
     */
    public NullTracker nullTracker = new NullTracker();
}
