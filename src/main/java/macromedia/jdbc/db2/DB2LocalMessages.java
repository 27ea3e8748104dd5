/*
 * Loads messages.properties from this class's package as a property bundle and formats messages by
 * numeric id.
 */
package macromedia.jdbc.db2;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.PropertyResourceBundle;

/**
 * The message texts of the back end, one a line in messages.properties.
 */
public class DB2LocalMessages extends PropertyResourceBundle {
    private static String revision = "$Revision$";

    private DB2LocalMessages(InputStream in) throws IOException {
        super(in);
    }

    static DB2LocalMessages load() {
        try (InputStream in = DB2LocalMessages.class.getResourceAsStream("messages.properties")) {
            return new DB2LocalMessages(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The id is looked up as its decimal string, and MessageFormat then fills {0}, {1} and so on
     * from args; id 7200 with args {"SAMPLE"} reads key "7200" and puts SAMPLE into {0}.
     */
    public String getMessage(int id, String[] args) {
        return MessageFormat.format(getString(String.valueOf(id)), (Object[]) args);
    }
}
