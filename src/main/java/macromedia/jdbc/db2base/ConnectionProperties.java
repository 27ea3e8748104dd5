package macromedia.jdbc.db2base;

import java.util.Properties;

/**
 * The settings of a connection.
 */
public class ConnectionProperties {
    private static String revision = "$Revision$";

    /**
     * The Properties object is kept, not copied, so later changes to it show through.
     */
    private final Properties settings;

    public ConnectionProperties(Properties settings) {
        this.settings = settings;
    }

    public String getProperty(String key, String defaultValue) {
        return settings.getProperty(key, defaultValue);
    }

    // null when unset
    public String getValue(String key) {
        return settings.getProperty(key);
    }

    // a fresh copy each time: the caller may clear it
    public char[] getPassword() {
        // An unset password gives an empty array, never null.
        return settings.getProperty("password", "").toCharArray();
    }
}
