package macromedia.db2util;

import java.util.ArrayDeque;

/**
 * Hands out the byte arrays that pooled values own and takes them back for reuse.
 */
public class ValuePool {
    private static String revision = "$Revision$";

    private final ArrayDeque<byte[]> free = new ArrayDeque<>();

    /**
     * Reuses a free array of exactly this length, with its old contents, or else makes a new
     * zeroed array.
     */
    public synchronized byte[] handOut(int length) {
        for (byte[] array : free) {
            if (array.length == length) {
                free.remove(array);
                return array;
            }
        }
        return new byte[length];
    }

    /**
     * Null is ignored. An array taken back twice can be handed out twice.
     */
    public synchronized void takeBack(byte[] array) {
        if (array != null) {
            free.push(array);
        }
    }
}
