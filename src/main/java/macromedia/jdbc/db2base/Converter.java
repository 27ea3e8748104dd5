package macromedia.jdbc.db2base;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Turns the wire form of a value into its Java value.
 */
public class Converter {
    private static String revision = "$Revision$";

    // packed decimal: two digits a byte, the last half byte the sign (0xB or 0xD negative)
    public BigDecimal toBigDecimal(byte[] packed, int scale) {
        StringBuilder digits = new StringBuilder();
        // Every half byte but the last is a digit. For {0x12, 0x34, 0x5D} the digits are "12345".
        for (int i = 0; i < packed.length * 2 - 1; i++) {
            digits.append((packed[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0xF);
        }
        int sign = packed[packed.length - 1] & 0xF;
        BigInteger unscaled = new BigInteger(digits.toString());
        // With sign 0xD and scale 2 that gives -123.45. Any other sign nibble is read as positive.
        return new BigDecimal(sign == 0xB || sign == 0xD ? unscaled.negate() : unscaled, scale);
    }
}
