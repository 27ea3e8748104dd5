package macromedia.jdbc.db2.drda;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

import macromedia.db2util.Encoding;
import macromedia.db2util.UtilityException;

/**
 * Reads the replies on a socket and hands each code point to the current request.
 */
public class ReplyStream extends ReplyBuffer {
    private static String revision = "$Revision$";

    // the length of the last code point read
    public int length;
    public short serverLevel;
    DrdaRequest request;

    // the reply's progress: a retry inside processReply reads whole replies itself
    private int dssEnd;
    private boolean chained;

    public ReplyStream(Socket socket, Encoding encoding) throws UtilityException {
        super(encoding);
        setSocket(socket);
    }

    /**
     * This replaces the stream, so it can also move the reader onto a new socket. Anything still
     * buffered from the old one is dropped.
     */
    public void setSocket(Socket socket) throws UtilityException {
        try {
            in = new BufferedInputStream(socket.getInputStream());
        } catch (IOException e) {
            throw new UtilityException(1002, e.getMessage());
        }
    }

    public int readCodePoint() throws UtilityException {
        // Both fields are two unsigned bytes. length is kept in the field for processReply.
        length = readShort() & 0xFFFF;
        return readShort() & 0xFFFF;
    }

    // DSS after DSS while they are chained; false from processReply ends the reply
    public void readReply() throws UtilityException, SQLException {
        // Setting dssEnd to position with chained true forces the first pass to read a DSS header.
        dssEnd = position;
        chained = true;
        // The loop continues while bytes remain in the current DSS or another DSS is chained after
        // it.
        while (position < dssEnd || chained) {
            if (position >= dssEnd) {
                // The 6-byte DSS header is length (2 bytes), one skipped byte, a flags byte and
                // two skipped bytes.
                int dssLength = readShort() & 0xFFFF;
                readByte();
                // Flag bit 0x40 means another DSS follows this one.
                chained = (readByte() & 0x40) != 0;
                readShort();
                // The length includes the header already read. Length 32 read at position 100
                // gives a header ending at 106, so dssEnd is 132.
                dssEnd = position + dssLength - 6;
            }
            int codePoint = readCodePoint();
            if (!request.processReply(length, codePoint, request.connection.warnings)) {
                return;
            }
        }
    }
}
