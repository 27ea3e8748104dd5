/*
 * Turns one byte into two uppercase hex digits, high nibble first; byte -1 gives "FF" and byte 10
 * gives "0A".
 */
package macromedia.db2util;

/**
 * Writes bytes as hex digits.
 */
public class HexFormatter {
    private static String revision = "$Revision$";

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public String toHex(byte value) {
        return new String(new char[]{DIGITS[(value >> 4) & 0xF], DIGITS[value & 0xF]});
    }
}
