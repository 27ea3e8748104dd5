/*
 * Logs in through the JAAS configuration entry named configName, then pairs the resulting Subject
 * with the server principal in this package's LoginContext, whose package-private constructor is
 * reached here.
 */
package macromedia.db2util;

import javax.security.auth.login.LoginException;

/**
 * Logs in through JAAS and hands out the context that makes Kerberos tickets.
 */
public class LoginContextFactory {
    private static String revision = "$Revision$";

    public static LoginContext createLoginContext(String principal, String configName) throws UtilityException {
        try {
            // Fully qualified to avoid a clash with this package's own LoginContext class.
            javax.security.auth.login.LoginContext login = new javax.security.auth.login.LoginContext(configName);
            login.login();
            return new LoginContext(login.getSubject(), principal);
        } catch (LoginException | SecurityException e) {
            throw new UtilityException(1003, "JAAS login with " + configName + " failed: " + e.getMessage());
        }
    }
}
