package macromedia.jdbc.db2.drda.datatypes;

import macromedia.db2util.UtilityException;
import macromedia.jdbc.db2.drda.ReplyBuffer;

/**
 * The one-byte null indicator before a nullable value.
 */
public class NullIndicator {
    private static String revision = "$Revision$";

    // negative (0xFF) means null
    public static boolean read(ReplyBuffer buffer) throws UtilityException {
        // Every byte from 0x80 to 0xFF is negative as a Java byte, so all of them count as null.
        // The byte is consumed either way.
        return buffer.readByte() < 0;
    }
}
