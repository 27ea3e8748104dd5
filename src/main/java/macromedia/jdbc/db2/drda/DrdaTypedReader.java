package macromedia.jdbc.db2.drda;

import java.net.Socket;

import macromedia.db2util.Encoding;
import macromedia.db2util.UtilityException;

/**
 * A reply reader that knows whether the server uses this client's type definition.
 */
public class DrdaTypedReader extends ReplyStream {
    private static String revision = "$Revision$";

    public boolean usesDefaultTypeDefinition;

    public DrdaTypedReader(Socket socket, Encoding encoding) throws UtilityException {
        // Reads replies from this socket and decodes DDM strings with the given encoding.
        super(socket, encoding);
    }
}
