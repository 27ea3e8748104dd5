package macromedia.jdbc.db2.drda;

import java.sql.SQLException;

import macromedia.db2util.UtilityException;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2base.WarningList;

/**
 * A DRDA request: writes its commands and takes the replies that the reader hands it.
 */
public abstract class DrdaRequest {
    private static String revision = "$Revision$";

    public DB2ImplConnection connection;
    public DrdaSession session;
    public DrdaWriter writer;
    public ReplyStream reader;
    // set by a reply that failed
    public SQLException errorMessage;
    public int errorHandlingMode;

    public DrdaRequest(DB2ImplConnection connection, DrdaSession session, DrdaContext context, DrdaOptions options)
            throws SQLException {
        this.connection = connection;
        this.session = session;
        writer = context.writer;
        // The reader is shared through the context; startRequest points its replies at this
        // request.
        reader = context.reader;
        errorHandlingMode = options.errorHandlingMode;
    }

    public abstract void execute() throws SQLException;

    // the replies that follow go to this request
    protected void startRequest() {
        reader.request = this;
        // Cleared so a failure from an earlier exchange is not thrown again.
        errorMessage = null;
    }

    // a reply that failed stops the exchange here
    public void checkWarnings(WarningList warnings) throws SQLException {
        if (errorMessage != null) {
            // Only the recorded error is thrown; the warnings argument is not read here.
            throw errorMessage;
        }
    }

    // reply messages that report failure end the reply; anything else is skipped
    public boolean processReply(int length, int codePoint, WarningList warnings) throws SQLException, UtilityException {
        switch (codePoint) {
            case 8721: // RDBNFNRM
                // Both failures raise SQLState 08004 with the database name as the argument;
                // returning false ends the reply.
                errorMessage = session.errors.createException(7200, new String[]{connection.databaseName}, "08004", 7200);
                return false;
            case 8730: // RDBAFLRM
                errorMessage = session.errors.createException(7201, new String[]{connection.databaseName}, "08004", 7201);
                return false;
            default:
                // length counts the 4-byte length and code point already read, so only the body is
                // skipped.
                reader.skip(length - 4);
                return true;
        }
    }
}
