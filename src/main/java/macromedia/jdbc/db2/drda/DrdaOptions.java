package macromedia.jdbc.db2.drda;

/**
 * Options of a request.
 */
public class DrdaOptions {
    private static String revision = "$Revision$";

    // a failed security check: 0 ignores it, 4 warns, any other value raises
    public int errorHandlingMode = 1;
}
