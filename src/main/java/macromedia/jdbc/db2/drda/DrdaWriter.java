/*
 * Builds outgoing DRDA data in a growable byte buffer and sends all of it on flush. A caller opens
 * a DSS or code point, which writes a zero length placeholder and returns its start position, then
 * writes the content and closes it so that the length is patched in; code points nest inside a
 * DSS. Both beginRequest and a successful flush reset the buffer position.
 */
package macromedia.jdbc.db2.drda;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import macromedia.db2util.Encoding;
import macromedia.db2util.UtilityException;

/**
 * Frames DSS and code points in a buffer and sends them over the socket.
 */
public class DrdaWriter {
    private static String revision = "$Revision$";

    private final Encoding encoding;
    private OutputStream out;
    private byte[] buffer = new byte[1024];
    private int position;

    public DrdaWriter(Socket socket, Encoding encoding) throws UtilityException {
        this.encoding = encoding;
        setSocket(socket);
    }

    /**
     * Only the output stream changes; the buffered bytes and the position are kept.
     */
    public void setSocket(Socket socket) throws UtilityException {
        try {
            out = socket.getOutputStream();
        } catch (IOException e) {
            throw new UtilityException(1002, e.getMessage());
        }
    }

    public void beginRequest() {
        position = 0;
    }

    // LL, 0xD0, flags and type, correlator; returns the marker for endDss
    public int beginDss(short type, short flags, int correlator) {
        // A DSS header is six bytes, so a DSS holding one code point with 4 data bytes closes with
        // length 6 + 4 + 4 = 14.
        int marker = position;
        writeShort(0);
        writeByte(0xD0);
        writeByte(flags | type);
        writeShort(correlator);
        return marker;
    }

    public void endDss(int marker) {
        patchLength(marker);
    }

    public int beginCodePoint(short codePoint) {
        int marker = position;
        writeShort(0);
        writeShort(codePoint);
        return marker;
    }

    public void endCodePoint(int marker) {
        patchLength(marker);
    }

    private void patchLength(int marker) {
        // The length counts from the marker, so it includes its own two-byte field; only the low
        // 16 bits are stored, big-endian.
        int length = position - marker;
        buffer[marker] = (byte) (length >> 8);
        buffer[marker + 1] = (byte) length;
    }

    public void writeShort(int value) {
        // Big-endian: 0x1041 writes 0x10 then 0x41, and the cast in writeByte keeps only the low
        // eight bits.
        writeByte(value >> 8);
        writeByte(value);
    }

    public void writeByte(int value) {
        ensure(1);
        buffer[position++] = (byte) value;
    }

    public void writeBytes(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        position += bytes.length;
    }

    public void writeString(String value) {
        writeString(value, encoding);
    }

    public void writeString(String value, Encoding valueEncoding) {
        writeBytes(valueEncoding.encode(value));
    }

    // exactly length bytes: cut, or filled with pad
    public void writePadded(String value, Encoding valueEncoding, int length, byte pad) {
        // With pad byte p and a value that encodes to 2 bytes, length 4 writes those 2 bytes and
        // then p twice.
        byte[] bytes = valueEncoding.encode(value);
        for (int i = 0; i < length; i++) {
            writeByte(i < bytes.length ? bytes[i] : pad);
        }
    }

    public void writeChars(char[] chars) {
        writeString(new String(chars));
    }

    public void writeIdentifier(String identifier) {
        writeString(identifier);
    }

    public void flush() throws UtilityException {
        try {
            // If the write throws, position is not reset, so the buffered bytes remain in place.
            out.write(buffer, 0, position);
            out.flush();
        } catch (IOException e) {
            throw new UtilityException(1002, e.getMessage());
        }
        position = 0;
    }

    private void ensure(int count) {
        if (position + count > buffer.length) {
            // Grows to double the size, or to the exact need if that is larger: a 1024-byte buffer
            // at position 1000 that needs 100 more grows to 2048.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + count));
        }
    }
}
