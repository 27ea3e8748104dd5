/*
 * Builds one DrdaWriter and one DrdaTypedReader on the session's socket and encoding, so that
 * requests built from this context share them.
 */
package macromedia.jdbc.db2.drda;

import java.sql.SQLException;

import macromedia.db2util.UtilityException;

/**
 * The writer and reader over a session's socket, shared by its requests.
 */
public class DrdaContext {
    private static String revision = "$Revision$";

    public DrdaWriter writer;
    public DrdaTypedReader reader;

    public DrdaContext(DrdaSession session) throws SQLException {
        try {
            writer = new DrdaWriter(session.getSocket(), session.encoding);
            reader = new DrdaTypedReader(session.getSocket(), session.encoding);
        } catch (UtilityException e) {
            throw session.errors.createException(e);
        }
    }
}
