/*
 * Wraps a Charset looked up by name that turns strings into bytes and back; EBCDIC is one shared
 * instance used for DDM strings.
 */
package macromedia.db2util;

import java.nio.charset.Charset;

/**
 * A character encoding; the DDM strings of DRDA use EBCDIC (CCSID 500).
 */
public class Encoding {
    private static String revision = "$Revision$";

    public static final Encoding EBCDIC = new Encoding("IBM500");

    private final Charset charset;

    public Encoding(String charsetName) {
        // Charset.forName throws for an unknown or unsupported name, so a bad name fails at
        // construction.
        charset = Charset.forName(charsetName);
    }

    public byte[] encode(String value) {
        return value.getBytes(charset);
    }

    public String decode(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, charset);
    }
}
