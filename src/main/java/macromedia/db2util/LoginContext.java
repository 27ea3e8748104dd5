/*
 * Holds a JAAS Subject and a server principal, and produces GSS-API tokens by running
 * initSecContext inside Subject.doAs so that the subject's credentials are used. The GSSContext is
 * kept between calls: the first call creates it and passes an empty input, and later calls feed
 * the server's token into that same context.
 */
package macromedia.db2util;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A JAAS subject that makes GSS-API Kerberos tokens for one server principal.
 */
public class LoginContext {
    private static String revision = "$Revision$";

    private final Subject subject;
    private final String serverPrincipal;
    private GSSContext context;

    LoginContext(Subject subject, String serverPrincipal) {
        this.subject = subject;
        this.serverPrincipal = serverPrincipal;
    }

    // the first call starts the context; a later one answers the server's token
    public byte[] getServiceTicket(byte[] serverToken) throws UtilityException {
        try {
            return Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>) () -> {
                byte[] input = new byte[0];
                // On the first call the serverToken argument is ignored; the context is created
                // for the principal as a user name, with the mechanism OID and without mutual
                // authentication.
                if (context == null) {
                    GSSManager manager = GSSManager.getInstance();
                    context = manager.createContext(manager.createName(serverPrincipal, GSSName.NT_USER_NAME),
                            new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
                    context.requestMutualAuth(false);
                } else if (serverToken != null) {
                    input = serverToken;
                }
                return context.initSecContext(input, 0, input.length);
            });
        } catch (PrivilegedActionException e) {
            // doAs wraps checked failures such as GSSException in PrivilegedActionException, so
            // the cause's message is what goes into error 1004.
            throw new UtilityException(1004, "Kerberos ticket for " + serverPrincipal + " failed: " + e.getCause().getMessage());
        }
    }
}
