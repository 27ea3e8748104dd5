/*
 * Collects SQLWarnings for one connection, each with state 01000, the id as its vendor code and
 * the id's message text filled in with the given arguments.
 */
package macromedia.jdbc.db2base;

import java.sql.SQLWarning;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * The warnings of a connection, built from its message texts.
 */
public class WarningList extends ArrayList<SQLWarning> {
    private static String revision = "$Revision$";

    private final BaseConnection owner;

    public WarningList(BaseConnection owner) {
        this.owner = owner;
    }

    public void addWarning(int id) {
        addWarning(id, null);
    }

    public void addWarning(int id, String[] args) {
        String text = owner.getMessages().getString(String.valueOf(id));
        add(new SQLWarning(MessageFormat.format(text, (Object[]) args), "01000", id));
    }
}
