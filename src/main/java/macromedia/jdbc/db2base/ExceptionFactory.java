/*
 * Builds SQLExceptions whose text is the owning connection's message for an id, filled in by
 * MessageFormat. The shorter overloads default the SQL state to HY000 and the vendor code to the
 * id. A UtilityException becomes state 08S01 with its error code and the exception itself as the
 * cause.
 */
package macromedia.jdbc.db2base;

import java.sql.SQLException;
import java.text.MessageFormat;

import macromedia.db2util.UtilityException;

/**
 * Builds the SQLExceptions of a connection from its message texts.
 */
public class ExceptionFactory {
    private static String revision = "$Revision$";

    private final BaseConnection owner;

    public ExceptionFactory(BaseConnection owner) {
        this.owner = owner;
    }

    public BaseConnection getOwner() {
        return owner;
    }

    public SQLException createException(int id) {
        return createException(id, null, "HY000", id);
    }

    public SQLException createException(int id, String sqlState) {
        return createException(id, null, sqlState, id);
    }

    public SQLException createException(int id, String[] args) {
        return createException(id, args, "HY000", id);
    }

    public SQLException createException(int id, String[] args, String sqlState, int vendorCode) {
        // The id as a decimal string is the resource key, and getString throws
        // MissingResourceException when the bundle lacks it.
        String text = owner.getMessages().getString(String.valueOf(id));
        return new SQLException(MessageFormat.format(text, (Object[]) args), sqlState, vendorCode);
    }

    public SQLException createException(UtilityException e) {
        return new SQLException(e.getMessage(), "08S01", e.getErrorCode(), e);
    }
}
