/*
 * Reads a reply's bytes from an input stream and counts the bytes used in position, so callers can
 * tell where they are in the reply. Every read goes through readBytes, which fails with error 1002
 * when the stream ends before the count is reached. readByte, readShort, readString and skip are
 * all built on it. A subclass uses the protected constructor and must assign in itself before its
 * first read.
 */
package macromedia.jdbc.db2.drda;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import macromedia.db2util.Encoding;
import macromedia.db2util.UtilityException;

/**
 * Reads the bytes of a reply: numbers big-endian, strings in the session's encoding.
 */
public class ReplyBuffer {
    private static String revision = "$Revision$";

    protected InputStream in;
    protected final Encoding encoding;
    // bytes read so far
    public int position;

    public ReplyBuffer(byte[] data, Encoding encoding) {
        // The shared constructor sets only the encoding, so in must be assigned after it.
        this(encoding);
        in = new ByteArrayInputStream(data);
    }

    protected ReplyBuffer(Encoding encoding) {
        this.encoding = encoding;
    }

    public void readBytes(byte[] bytes, int offset, int count) throws UtilityException {
        try {
            // readNBytes blocks until count bytes arrive or the stream ends, so a smaller result
            // can only mean the stream has ended.
            if (in.readNBytes(bytes, offset, count) < count) {
                throw new UtilityException(1002, "The reply ended early: the server closed the connection.");
            }
        } catch (IOException e) {
            throw new UtilityException(1002, e.getMessage());
        }
        // position moves only after a complete read and keeps its old value when an exception is
        // thrown.
        position += count;
    }

    public byte readByte() throws UtilityException {
        byte[] bytes = new byte[1];
        readBytes(bytes, 0, 1);
        return bytes[0];
    }

    public short readShort() throws UtilityException {
        byte[] bytes = new byte[2];
        readBytes(bytes, 0, 2);
        // Big-endian: the bytes 0x01 0x02 give 258. Masking stops each byte from sign-extending,
        // and values above 0x7FFF come back negative, so callers mask with 0xFFFF.
        return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }

    public String readString(int count) throws UtilityException {
        byte[] bytes = new byte[count];
        readBytes(bytes, 0, count);
        return encoding.decode(bytes, 0, count);
    }

    public void skip(int count) throws UtilityException {
        // Reads into a throwaway array, so position and the early-end check behave as for any
        // other read.
        readBytes(new byte[count], 0, count);
    }
}
