/*
 * Runs the connection handshake that authenticates to the server and opens the database.
 * setSecurityMechanism must be called first; it turns the configured mechanism name into a numeric
 * code and may choose AES or database encryption. execute sends the request built by
 * sendAccessSecurity and reads the reply. For encrypted, login-context and GSS mechanisms it then
 * does a separate security-check round trip, and it ends by chaining sendCredentials and
 * sendAccessRdb into one request. Each reply object goes to processReply, which stores levels,
 * tokens, addresses and CCSIDs in the shared session and in this object, and which may restart
 * part of the exchange through retryWithToken or retryWithDes.
 */
package macromedia.jdbc.db2.drda;

import java.sql.SQLException;
import java.util.Calendar;

import macromedia.db2util.LoginContext;
import macromedia.db2util.LoginContextFactory;
import macromedia.db2util.UtilityException;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2.DB2LocalMessages;
import macromedia.jdbc.db2base.WarningList;

/**
 * Errors found while handling replies are mostly stored in the inherited errorMessage rather than
 * thrown, so a caller must check errorMessage after execute returns normally.
 */
public class SecurityHandshake extends DrdaRequest {

    private static String revision = "$Revision$";

    /**
     * securityOverride makes sendAccessSecurity send level 6 for manager 9223 instead of
     * session.serverLevel. requireEncryption adds the pair 7169/7 to the manager list. Both are
     * read only while that request is built, so set them before execute.
     */
    public boolean securityOverride = false, requireEncryption = false;

    /**
     * Numeric code set by setSecurityMechanism and written into every security request. The values
     * set here are 3 for clear text or the fallback, 4 for Client, 5 for NewPassword, 7 and 9 for
     * the encrypted names, 11 for a login context, 13 for database encryption and 15 for GSS.
     */
    private short securityMechanism;
    /**
     * The mechanism name exactly as passed in, kept so that check code 10 can tell whether AES was
     * asked for by name.
     */
    private String securityType;
    // 1 = DES, 2 = AES
    private short encryptionAlgorithm = 1;
    /**
     * Set to true just before exception 7108 when the server's 4514 list lacks securityMechanism;
     * set back to false when a match is found.
     */
    public boolean correlatorMismatch;
    /**
     * Taken from the newPassword property. It is sent in plain form for mechanism 5 and encrypted
     * for mechanism 10.
     */
    private String newPassword;
    /**
     * Latest token the server sent under code point 4572. It becomes the public key for mechanisms
     * 9, 10 and 13, and it is the input for login-context and GSS tickets.
     */
    private byte[] serverToken;
    private byte[] securityTicket;
    /**
     * Created in execute only when useLoginContext is set; sendCredentials uses it under extended
     * security for every mechanism other than 15.
     */
    LoginContext loginContext;
    /**
     * User name the server supplied under code point 7170; execute uses it when no login name is
     * configured.
     */
    private String defaultUser;
    /**
     * Principal read from the server's 6414 reply. When it is set, it replaces the principal
     * configured on the GSS context.
     */
    private String serverPrincipal;

    public SecurityHandshake(DB2ImplConnection connection,
            DrdaSession session, DrdaContext context, DrdaOptions options) throws SQLException {
        super(connection, session, context, options);
    }

    /**
     * Must run before execute. The DBEncryption and requestDBEncryption values restrict which
     * names are accepted; otherwise each name maps to a mechanism code. The encryptionProperty
     * argument is dereferenced directly.
     */
    public void setSecurityMechanism(String securityMechanism, String encryptionProperty) throws SQLException {
        securityType = securityMechanism;
        newPassword = connection.properties.getValue("newPassword");

        // First, check to see if we want to do DB Encryption
        if (encryptionProperty.equalsIgnoreCase("DBEncryption")
                || encryptionProperty.equalsIgnoreCase("requestDBEncryption")) {
            // Check to see if the passed-in security type is supported
            if (securityMechanism == null
                    || securityMechanism.equalsIgnoreCase("ClearText")
                    || securityMechanism.equalsIgnoreCase("None")
                    || securityMechanism.equalsIgnoreCase("EncryptedPassword")
                    || securityMechanism.equalsIgnoreCase("EncryptedUIDPassword")) {
                // With database encryption, only the password-based names or no name are allowed,
                // and all of them become mechanism 13. The session flag also stops execute from
                // switching to AES.
                this.securityMechanism = 13;
                session.dbEncryptionRequested = true;
            } else {
                // Any other name, such as Client or an AES name, cannot be combined with database
                // encryption and fails with message 7126.
                throw session.errors.createException(7126);
            }
        } else {
            if (securityMechanism == null
                    || securityMechanism.equalsIgnoreCase("ClearText")
                    || securityMechanism.equalsIgnoreCase("None")) {
                // A null name also lands here, so clear text is what you get when no mechanism is
                // configured.
                this.securityMechanism = 3;
            } else if (securityMechanism.equalsIgnoreCase("EncryptedPassword")) {
                this.securityMechanism = 7;
            } else if (securityMechanism.equalsIgnoreCase("EncryptedUIDPassword")) {
                this.securityMechanism = 9;
            } else if (securityMechanism.equalsIgnoreCase("EncryptedPasswordAES")) {
                // The AES names reuse codes 7 and 9 and only change encryptionAlgorithm. execute
                // and sendSecurityCheck read that field to pick the cipher and to send code point
                // 6409.
                this.securityMechanism = 7;
                encryptionAlgorithm = 2;
            } else if (securityMechanism.equalsIgnoreCase("EncryptedUIDPasswordAES")) {
                this.securityMechanism = 9;
                encryptionAlgorithm = 2;
            } else if (securityMechanism.equalsIgnoreCase("NewPassword")) {
                this.securityMechanism = 5;
            } else if (securityMechanism.equalsIgnoreCase("Client")) {
                this.securityMechanism = 4;

                // set userName to be the username that the OS says the client is running as
                connection.userName = System.getProperty("user.name");
            } else if (connection.useLoginContext) {
                // Unrecognised names are not rejected. A login context takes priority over GSS,
                // and if neither applies the code falls back to clear text 3.
                this.securityMechanism = 11;
            } else if (connection.isGssEnabled()) {
                this.securityMechanism = 15;
            } else {
                this.securityMechanism = 3;
            }
            // Cleared so that an earlier DBEncryption setting left on the shared session cannot
            // block the AES switch in execute.
            session.dbEncryptionRequested = false;
        }
    }

    /**
     * The access-security reply must be read before the security check, because it sets
     * securityManagerLevel and serverLevel, which later steps test. Failures that arrive as
     * UtilityException end in errorMessage and are not thrown.
     */
    @Override
    public void execute() throws SQLException {
        try {
            startRequest();
            writer.beginRequest();

            // processReply checks the server's mechanism list in this reply and throws 7108 if
            // securityMechanism is not in it.
            sendAccessSecurity(false);

            writer.flush();
            reader.readReply();
            checkWarnings(connection.warnings);

            // These mechanisms need a separate security-check round trip before credentials. The
            // encrypted ones exchange random tokens. Mechanisms 11 and 15 obtain the server token,
            // and for GSS the principal, that their tickets need.
            switch (securityMechanism) {
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:

                    // Switch from DES to AES when the security manager level allows it,
                    // unless database encryption was requested.
                    if (encryptionAlgorithm == 1 && session.securityManagerLevel > 8) {
                        if (EncryptionContext.isAesSupported() && !session.dbEncryptionRequested) {
                            encryptionAlgorithm = 2;
                        } else {
                            // Reached when AES is unavailable or database encryption was
                            // requested. The handshake continues with DES and adds warning 7131.
                            connection.warnings.addWarning(7131);
                        }
                    }

                    // A new context for each attempt. sendSecurityCheck draws the client random
                    // token from it, and processReply copies the server token into it.
                    session.encryptionContext = new EncryptionContext(session, encryptionAlgorithm);
                    // Sent unchained and read at once, so the server token and GSS principal are
                    // known before the credentials are built.
                    sendSecurityCheck(false);
                    writer.flush();
                    reader.readReply();
                    checkWarnings(connection.warnings);

                    try {
                        if (connection.useLoginContext) {
                            // fall back to the user name sent by the server
                            if ((this.connection.loginName == null) || (this.connection.loginName.equalsIgnoreCase(""))) {
                                if (this.defaultUser == null) {
                                    throw session.errors.createException(7120);
                                }
                                this.connection.loginName = this.defaultUser;
                            }

                            // The configuration name defaults to JDBC_DRIVER_01 when the
                            // loginConfigName property is absent.
                            loginContext = LoginContextFactory.createLoginContext(connection.loginName,
                                    this.connection.properties.getProperty("loginConfigName", "JDBC_DRIVER_01"));
                        }
                        // Use the server principal name sent by the server, otherwise one must be configured.
                        if (connection.isGssEnabled()) {
                            if (null != serverPrincipal) {
                                connection.gssContext().setServerPrincipalName(serverPrincipal);
                            } else {
                                String serverPrincipalName = connection.gssContext().getServerPrincipalName();

                                // Without a principal from the server or from the configuration
                                // there is nothing to request a ticket for, so the handshake fails
                                // with 7120.
                                if ((serverPrincipalName == null) || (serverPrincipalName.length() == 0)) {
                                    throw session.errors.createException(7120);
                                }
                            }
                        }
                    } catch (UtilityException err) {
                        // Converted with the connection's error factory and thrown as
                        // SQLException. The outer catch only handles UtilityException, so this
                        // bypasses errorMessage.
                        throw connection.errorFactory.createException(err);
                    }
                    break;
                default:
                    // Mechanisms 3, 4 and 5 send the security check chained with the credentials
                    // and database-access requests, with no reply in between.
                    sendSecurityCheck(true);
                    break;
            }

            // The level argument matters only under extended security; retryWithToken passes 1
            // because it starts a new request.
            sendCredentials((short) 3);

            sendAccessRdb();

            writer.flush();

            // read reply
            reader.readReply();
        } catch (UtilityException e) {
            // Utility error code 1002 is reported as message 7113; any other code is wrapped
            // unchanged. In both cases the method returns, and the caller must check errorMessage.
            if (e.getErrorCode() == 1002) {
                errorMessage = session.errors.createException(7113);
                return;
            }

            errorMessage = session.errors.createException(e);
        }
    }

    /**
     * Builds code point 4161 from the client session id, the manager-level list, two placeholder
     * strings and a release level. true selects 64 instead of 0 in beginDss; both callers shown
     * pass false.
     */
    protected void sendAccessSecurity(boolean extended) throws UtilityException {
        int marker;
        if (extended) {
            marker = writer.beginDss((short) 1, (short) 64, 1);
        } else {
            marker = writer.beginDss((short) 1, (short) 0, 1);
        }
        int secMarker = writer.beginCodePoint((short) 4161);
        int sessionMarker = writer.beginCodePoint((short) 4446);
        writer.writeString(session.clientSessionId);
        writer.endCodePoint(sessionMarker);

        // manager levels
        int rdbMarker = writer.beginCodePoint((short) 5124);
        // Each pair is a manager code and a requested level. The server answers in the same layout
        // under code point 5124, which processReply reads pair by pair and which overwrites the
        // session's version and level.
        writer.writeShort(5123);
        writer.writeShort(7);
        writer.writeShort(5236);
        writer.writeShort(session.serverVersion);
        writer.writeShort(9223);
        if (securityOverride) {
            writer.writeShort(6);
        } else {
            writer.writeShort(session.serverLevel);
        }
        writer.writeShort(9231);
        writer.writeShort(8);
        writer.writeShort(5184);
        writer.writeShort(9);
        if (requireEncryption) {
            writer.writeShort(7169);
            writer.writeShort(7);
        }
        writer.endCodePoint(rdbMarker);

        // Code points 4423 and 4461 carry session.blankString and session.padding here. In
        // replies, the same code points carry the server name and the server class name.
        int userMarker = writer.beginCodePoint((short) 4423);
        writer.writeString(session.blankString);
        writer.endCodePoint(userMarker);

        int pwMarker = writer.beginCodePoint((short) 4461);
        writer.writeString(session.padding);
        writer.endCodePoint(pwMarker);

        String releaseLevel;

        String serverReleaseLevel = connection.properties.getValue("serverReleaseLevel");

        // a value prefixed with "enable_" replaces the release level that is sent
        if (serverReleaseLevel == null) {
            releaseLevel = session.blankString;
        } else if (serverReleaseLevel.startsWith("enable_")) {
            // Drops the seven-character prefix. For example, enable_ABC sends ABC, while a value
            // without the prefix, or no value, sends the blank string.
            releaseLevel = serverReleaseLevel.substring(7);
        } else {
            releaseLevel = session.blankString;
        }

        int releaseMarker = writer.beginCodePoint((short) 4442);
        writer.writeString(releaseLevel);
        writer.endCodePoint(releaseMarker);

        // Closed after the nested code points, in the reverse of the order they were opened, and
        // before the DSS itself.
        writer.endCodePoint(secMarker);
        writer.endDss(marker);
    }

    /**
     * Builds code point 4205 from the mechanism code and the padded database name, plus an extra
     * part chosen by mechanism. Encrypted mechanisms add a client random token and possibly the
     * algorithm; GSS adds the plugin name.
     */
    private final void sendSecurityCheck(boolean extended) throws UtilityException, SQLException {
        int marker;
        if (extended) {
            marker = writer.beginDss((short) 1, (short) 64, 2);
        } else {
            marker = writer.beginDss((short) 1, (short) 0, 2);
        }
        int secMarker = writer.beginCodePoint((short) 4205);
        // 6 covers a two-byte length, a two-byte code point and the two-byte mechanism value. The
        // same pattern recurs for each fixed short field in this file.
        writer.writeShort(6);
        writer.writeShort(4514);
        writer.writeShort(securityMechanism);

        // database name
        writer.writeShort(22);
        writer.writeShort(8464);
        // The name is written in session.encoding and padded with 0x40 bytes to 18. With the four
        // header bytes this gives the 22 written above.
        writer.writePadded(connection.databaseName, session.encoding, 18, (byte) 0x40);

        switch (securityMechanism) {
            case 7:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
                // send random client number
                int randomMarker = writer.beginCodePoint((short) 4572);
                // The generator and algorithm come from the randomGenerator and
                // secureRandomAlgorithm properties. The token is written as raw bytes under code
                // point 4572.
                byte[] clientToken = session.encryptionContext.generateRandom(
                        connection.properties.getValue("randomGenerator"),
                        connection.properties.getValue("secureRandomAlgorithm"));
                writer.writeBytes(clientToken);
                writer.endCodePoint(randomMarker);

                //If AES is being used, then send the encryption algorithm.
                if (encryptionAlgorithm == 2) {
                    int encAlgMarker = writer.beginCodePoint((short) 6409);
                    writer.writeShort(2);
                    writer.endCodePoint(encAlgMarker);
                }
                break;
            case 15:
                // Sends the configured GSSPluginName; processReply later requires every service in
                // the server's 6414 list to match it.
                int pluginMarker = writer.beginCodePoint((short) 6412);
                writer.writeString(connection.properties.getValue("GSSPluginName"));
                writer.endCodePoint(pluginMarker);
                break;
            default:
                break;
        }

        writer.endCodePoint(secMarker);
        writer.endDss(marker);
    }

    /**
     * Builds code point 4206 with the database name, the mechanism and whatever credentials that
     * mechanism needs. Under extended security a second DSS follows, carrying a ticket. For
     * encrypted and ticket mechanisms it must run after the security-check reply has supplied
     * serverToken.
     */
    private final void sendCredentials(short level) throws UtilityException, SQLException {
        int marker;
        if (connection.isExtendedSecurity()) {
            // Without extended security the request is chained with 64 and number 3, whatever
            // level was passed.
            marker = writer.beginDss((short) 1, (short) 80, level);
        } else {
            marker = writer.beginDss((short) 1, (short) 64, 3);
        }
        int secMarker = writer.beginCodePoint((short) 4206);

        // database name
        writer.writeShort(22);
        writer.writeShort(8464);
        writer.writePadded(connection.databaseName, session.encoding, 18, (byte) 0x40);

        // security mechanism codepoint
        writer.writeShort(6);
        writer.writeShort(4514);
        writer.writeShort(securityMechanism);

        // Pipe characters in the password and user name are replaced before sending. replacePipes
        // changes the array it receives.
        char[] pwd = replacePipes(connection.properties.getPassword());

        if (connection.userName != null && connection.userName.contains("|")) {
            // The replaced name is written back to the connection, so later requests, such as the
            // accounting data, send it too.
            connection.userName = String.valueOf(replacePipes(connection.userName.toCharArray()));
        }

        // Mechanisms that send the user id in plain form. Mechanism 7 is among them and later
        // encrypts only the password.
        if (securityMechanism == 5
                || securityMechanism == 4
                || securityMechanism == 7
                || securityMechanism == 3) {
            // send user info
            int userMarker = writer.beginCodePoint((short) 4512);
            // The uppercased name is stored on the connection, so sendAccessRdb uses the same
            // form.
            if (!session.preservesCase()) {
                connection.userName = connection.userName.toUpperCase();
            }
            writer.writeIdentifier(connection.userName);
            writer.endCodePoint(userMarker);
        }

        if (securityMechanism == 5
                || securityMechanism == 3) {
            int passwordMarker = writer.beginCodePoint((short) 4513);
            writer.writeChars(pwd);
            // clear the array
            for (int i = 0; i < pwd.length; i++) {
                pwd[i] = 0;
            }
            writer.endCodePoint(passwordMarker);
        }
        if (securityMechanism == 5) // case of NEWPWD
        {
            // For mechanism 5 the new password is sent in plain form, next to the old one.
            int newPWMarker = writer.beginCodePoint((short) 4574);
            writer.writeChars(newPassword.toCharArray());
            // clear the array
            for (int i = 0; i < pwd.length; i++) {
                pwd[i] = 0;
            }
            writer.endCodePoint(newPWMarker);
        }

        if (securityMechanism == 10
                || securityMechanism == 9
                || securityMechanism == 7
                || securityMechanism == 13) {
            // The shared key is derived before the public key is replaced. After that, mechanism 7
            // uses the encoded user name as the key, and 9, 10 and 13 use the server token from
            // the security-check reply.
            session.encryptionContext.deriveSharedKey(session.encryptionContext.getPublicKey());
            if (securityMechanism == 7) {
                session.encryptionContext.setPublicKey(session.encoding.encode(connection.userName));
            } else {
                session.encryptionContext.setPublicKey(serverToken);
            }
            // Mechanism 7 already sent the user id in plain form, so only 9, 10 and 13 send it
            // encrypted. Each encrypted field goes into its own 4572 code point: user, then
            // password, then for mechanism 10 the new password.
            if (securityMechanism != 7) {
                // user id
                int userMarker = writer.beginCodePoint((short) 4572);
                writer.writeBytes(session.encryptionContext.encrypt(connection.userName, session.encoding));
                writer.endCodePoint(userMarker);
            }

            // password
            int passwordMarker = writer.beginCodePoint((short) 4572);
            writer.writeBytes(session.encryptionContext.encrypt(pwd, session.encoding));
            // clear the array
            for (int i = 0; i < pwd.length; i++) {
                pwd[i] = 0;
            }
            writer.endCodePoint(passwordMarker);
            // case of NEWPWD
            if (securityMechanism == 10) {
                int newPWMarker = writer.beginCodePoint((short) 4572);
                writer.writeBytes(session.encryptionContext.encrypt(newPassword, session.encoding));
                writer.endCodePoint(newPWMarker);
            }
        }

        //send the GSS plugin name.
        if (securityMechanism == 15) {
            int pluginMarker = writer.beginCodePoint((short) 6412);
            writer.writeString(connection.properties.getValue("GSSPluginName"));
            writer.endCodePoint(pluginMarker);
        }

        writer.endCodePoint(secMarker);
        writer.endDss(marker);

        // Under extended security, a second DSS follows that holds only the ticket, in code point
        // 4572.
        if (connection.isExtendedSecurity()) {
            int tokenDssMarker = writer.beginDss((short) 3, (short) 64, 3);

            int secTknOut = writer.beginCodePoint((short) 4572);
            if (securityMechanism == 15) {

                String user = connection.userName;
                // An empty user name or password is passed to the GSS context as null.
                if ((user != null) && (user.length() == 0)) {
                    user = null;
                }

                String password = null;
                char[] passArr = this.connection.properties.getPassword();
                if (null != passArr && passArr.length > 0) {
                    password = new String(passArr);
                }

                //populate ticket from the GSS context.
                try {
                    securityTicket = connection.gssContext().getTicket(user, password, serverToken);
                } catch (Exception exe) {
                    // Any failure while getting the ticket becomes message 7148 and carries the
                    // original exception message.
                    throw session.errors.createException(7148,
                            new String[]{exe.getMessage()});
                }

            } else {
                // Every mechanism other than 15 relies on the login context created in execute,
                // which exists only when useLoginContext is set.
                securityTicket = loginContext.getServiceTicket(this.serverToken);
            }

            writer.writeBytes(securityTicket);
            writer.endCodePoint(secTknOut);
            writer.endDss(tokenDssMarker);
        }
    }

    /**
     * Replaces each '|' with char 0xA6 in place and returns the same array; a null argument is
     * returned as null. For example, {'a','|','b'} becomes {'a',(char)0xA6,'b'}.
     */
    static public char[] replacePipes(char[] original) {
        if (original != null) {
            for (int i = 0; i < original.length; i++) {
                if (original[i] == '|') {
                    original[i] = (char) 0xA6;
                }
            }
        }
        return original;
    }

    /**
     * Builds code point 8193, which opens the database. It contains a correlation token, the
     * database name, accounting data, the client product id, a type name, the client CCSIDs and
     * fixed settings.
     */
    private final void sendAccessRdb() throws UtilityException, SQLException {
        int marker = writer.beginDss((short) 1, (short) 0, 4);
        int rdbMarker = writer.beginCodePoint((short) 8193);
        writer.writeShort(6);
        writer.writeShort(8463);
        writer.writeShort(9223);

        int tokenMarker = writer.beginCodePoint((short) 8501);
        // The correlation token built by sendClientInfo is nested inside code point 8501.
        sendClientInfo();
        writer.endCodePoint(tokenMarker);

        writer.writeShort(22);
        writer.writeShort(8464);
        writer.writePadded(connection.databaseName, session.encoding, 18, (byte) 0x40);

        // accounting data: prefix, user name in eight characters, then the product and class names
        String accounting;
        // The user name takes exactly eight characters. It is cut to eight when longer, or padded
        // with spaces when shorter, so "bob" gives the prefix followed by "bob" and five spaces.
        if (connection.userName.length() > 7) {
            accounting = session.accountingPrefix.concat(connection.userName.substring(0, 8));
        } else {
            accounting = session.accountingPrefix.concat(connection.userName);
            for (int i = 0; i < 8 - connection.userName.length(); i++) {
                accounting = accounting.concat(" ");
            }
        }
        // The blank string, the padding and 28 spaces follow the user name in the accounting text.
        String accountingData = accounting.concat(session.blankString + session.padding + "                            ");
        // The five accounts for the two-byte length, the two-byte code point and the one-byte
        // count written before the text.
        writer.writeShort(accountingData.length() + 5);
        writer.writeShort(8452);
        writer.writeByte(accountingData.length());
        writer.writeString(accountingData);

        writer.writeShort(12);
        writer.writeShort(4398);
        // 12 is four header bytes plus eight characters. The product id is used only when it is
        // exactly eight characters long; otherwise the blank string is sent.
        if (connection.clientProductId.length() == 8) {
            writer.writeString(connection.clientProductId);
        } else {
            writer.writeString(session.blankString);
        }

        // 13 is four header bytes plus the nine-character type name. The server's answer under
        // code point 47 is handled in processReply.
        writer.writeShort(13);
        writer.writeShort(47);
        writer.writeString("QTDSQLASC");

        // CCSIDs
        int infoMarker = writer.beginCodePoint((short) 53);
        writer.writeShort(6);
        writer.writeShort(4508);
        writer.writeShort(session.clientCcsidSbc);
        writer.writeShort(6);
        writer.writeShort(4509);
        writer.writeShort(session.clientCcsidDbc);
        writer.writeShort(6);
        writer.writeShort(4510);
        writer.writeShort(session.clientCcsidMbc);

        // The client identifier is sent only to servers that reported level 8 or higher for
        // manager 9223 in the access-security reply.
        if (session.serverLevel >= 8) {
            writer.writeShort(6);
            writer.writeShort(6419);
            writer.writeShort(session.clientIdentifier);
        }
        writer.endCodePoint(infoMarker);
        // 5 is the four header bytes plus the single byte 241.
        writer.writeShort(5);
        writer.writeShort(8474);
        writer.writeByte(241);

        writer.writeShort(6);
        writer.writeShort(8481);
        writer.writeShort(9276);
        writer.writeShort(6);
        writer.writeShort(8480);
        writer.writeShort(9254);

        writer.endCodePoint(rdbMarker);

        writer.endDss(marker);
    }

    /**
     * Called for each reply object read during execute and the retry methods. Returning true
     * continues the handshake; returning false follows an errorMessage being set. Code points not
     * handled here go to the superclass, and reader failures are rethrown as SQLException.
     */
    @Override
    public boolean processReply(int length, int codePoint, WarningList warnings)
            throws SQLException {
        try {
            switch (codePoint) {
                case 47: {
                    // length includes the four-byte header, so each payload read in this method
                    // uses length - 4.
                    String typeName = reader.readString(length - 4);
                    byte typeCode = session.typeDefinitionCode(typeName);
                    // A type code of 0 marks the default type definition. The flag is copied to a
                    // typed reader so that it reads later data with the same setting.
                    session.usesDefaultTypeDefinition = typeCode == 0;
                    if (reader instanceof DrdaTypedReader) {
                        ((DrdaTypedReader) reader).usesDefaultTypeDefinition = session.usesDefaultTypeDefinition;
                    }
                    return true;
                }
                case 53: {
                    int dataLength = length - 4;
                    int offset = 0;
                    // Each entry takes six bytes: a skipped two-byte length, a CCSID code point
                    // and the CCSID. For example, a dataLength of 18 holds three entries, and the
                    // loop stops when offset reaches 18. The body runs at least once.
                    do {
                        reader.skip(2);
                        short ccsidCodePoint = reader.readShort();
                        short ccsid = reader.readShort();
                        offset += 6;

                        switch (ccsidCodePoint) {
                            case 4508:
                                session.serverCcsidSbc = ccsid;
                                break;
                            case 4509:
                                session.serverCcsidDbc = ccsid;
                                session.serverCcsidDbcSet = true;
                                break;
                            case 4510:
                                session.serverCcsidMbc = ccsid;
                                break;
                            case 6419:
                                session.serverIdentifier = ccsid;
                                break;
                            default:
                                break;
                        }
                    } while (offset < dataLength);
                    // Called only after every entry has been stored, so the session applies the
                    // full set together.
                    session.applyServerInfo();
                    return true;
                }
                case 4398: {
                    // Characters 3 and 4 give the major version, without a leading zero, and
                    // character 6 gives the minor version. For example, XYZ10050 gives major 10,
                    // minor 5 and suffix "0"; when a part is missing it becomes "0".
                    session.serverRelease = reader.readString(length - 4);
                    StringBuilder major = new StringBuilder();
                    StringBuilder minor = new StringBuilder();

                    // Parse Major Version
                    if (session.serverRelease.charAt(3) != '0') {
                        major.append(session.serverRelease.charAt(3));
                        major.append(session.serverRelease.charAt(4));
                    } else if (session.serverRelease.charAt(4) != '0') {
                        major.append(session.serverRelease.charAt(4));
                    }
                    // Parse Minor Version
                    if (session.serverRelease.charAt(6) != '0') {
                        minor.append(session.serverRelease.charAt(6));
                    }
                    if (session.serverRelease.length() >= 8) {
                        session.releaseSuffix = session.serverRelease.substring(7);
                    }
                    if (minor.length() == 0) {
                        minor.append('0');
                    }
                    if (major.length() == 0) {
                        major.append('0');
                    }
                    session.releaseMajor = Integer.valueOf(major.toString());
                    session.releaseMinor = Integer.valueOf(minor.toString());

                    return true;
                }
                case 4423:
                    session.serverName = reader.readString(length - 4);
                    return true;
                case 4442:
                    session.serverReleaseLevel = reader.readString(length - 4);
                    return true;
                case 4446:
                    session.serverExternalName = reader.readString(length - 4);
                    return true;
                case 4461:
                    session.serverClassName = reader.readString(length - 4);
                    return true;
                // Known code points whose contents are not kept are skipped by the length of their
                // payload.
                case 4512:
                case 8485:
                case 8501:
                case 9294:
                    reader.skip(length - 4);
                    return true;
                case 4514: {
                    // look for the requested security mechanism among those the server accepts
                    length -= 4;
                    // Reads one mechanism code at a time until one matches or fewer than two bytes
                    // remain. For example, with length 10 there are 6 payload bytes, so up to
                    // three codes are read, and the loop ends with 0 bytes left to skip.
                    short mechanism = reader.readShort();
                    length -= 2;
                    for (; mechanism != securityMechanism && length > 1; mechanism = reader.readShort(), length -= 2) {
                    }
                    if (length > 0) {
                        reader.skip(length);
                    }
                    if (securityMechanism != mechanism) {
                        correlatorMismatch = true;
                        throw session.errors.createException(7108, "08000");
                    }
                    correlatorMismatch = false;
                    return true;
                }
                case 4516: {
                    // Zero means the check passed. Any other value picks a message for error 7037,
                    // unless one of the cases returns earlier.
                    byte checkCode = reader.readByte();
                    if (checkCode != 0) {
                        // The rest of this object is skipped first, so the reader is already past
                        // it when a retry reads the next object.
                        reader.skip(length - 5);
                        String[] messageArgs = new String[2];
                        messageArgs[0] = connection.databaseName.toUpperCase();
                        switch (checkCode) {
                            case 1: {
                                int messageId = 7016;
                                // With GSS, check code 1 forces an error (mode 1) and uses message
                                // 7145 instead of 7016.
                                if (connection.isGssEnabled()) {
                                    errorHandlingMode = 1;
                                    messageId = 7145;
                                }
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(messageId, null);
                                break;
                            }
                            case 2:
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7017, null);
                                break;
                            case 3:
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7018, null);
                                break;
                            case 4:
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7019, null);
                                break;
                            case 5:
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7020, null);
                                break;
                            case 6:
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7021, null);
                                break;
                            case 7:
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7022, null);
                                break;
                            case 8:
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7023, null);
                                break;
                            case 9:
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7024, null);
                                break;
                            case 10:
                                // Check code 10 forces an error, unless the DES retry below
                                // applies.
                                errorHandlingMode = 1;
                                // If AES came from the automatic switch in execute and not from an
                                // AES name, the handshake is redone with DES. When an AES name was
                                // given explicitly, the error text is 7134 followed by 7025.
                                if (encryptionAlgorithm == 2 && session.securityManagerLevel > 8) {
                                    if (securityType != null && (securityType.equalsIgnoreCase("EncryptedPasswordAES")
                                            || securityType.equalsIgnoreCase("EncryptedUIDPasswordAES"))) {
                                        messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages())
                                                .getMessage(7134, null);
                                        messageArgs[1] = messageArgs[1]
                                                .concat(((DB2LocalMessages) session.errors.getOwner().getMessages())
                                                .getMessage(7025, null));
                                        break;
                                    }
                                    // AES was not requested explicitly, so retry with DES
                                    encryptionAlgorithm = 1;
                                    return retryWithDes();
                                }
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7025, null);
                                break;
                            case 11:
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7026, null);
                                break;
                            case 14:
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7027, null);
                                break;
                            case 15:
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7028, null);
                                break;
                            case 16:
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7029, null);
                                break;
                            case 18:
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7030, null);
                                break;
                            case 19:
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7031, null);
                                break;
                            case 20:
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7032, null);
                                break;
                            case 23:
                                messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7144, null);
                                break;
                            case 25:
                                // Check code 25 is handled by reading the next object as a server
                                // token and sending the credentials again.
                                return retryWithToken(messageArgs);
                            case 27:
                                // Check code 27 names the cipher in use through error 7129,
                                // whatever errorHandlingMode is.
                                if (encryptionAlgorithm == 2) {
                                    messageArgs[0] = "AES";
                                } else {
                                    messageArgs[0] = "DES";
                                }
                                errorMessage = session.errors.createException(7129, messageArgs, "28000", -1403);
                                return false;
                            default:
                                break;
                        }
                        // Mode 4 turns the failure into warning 7037 and the handshake goes on.
                        // Any other nonzero mode stops it with 7037 and SQL state 28000, and mode
                        // 0 lets it pass.
                        if (errorHandlingMode == 4) {
                            warnings.addWarning(7037, messageArgs);
                            return true;
                        }
                        if (errorHandlingMode != 0) {
                            errorMessage = session.errors.createException(7037, messageArgs, "28000", -1403);
                            return false;
                        }
                    }
                    return true;
                }
                case 4572: {
                    // Kept both here and in the encryption context, if one exists. execute creates
                    // a new context after the access-security reply, and this token is copied into
                    // it during the security-check reply.
                    serverToken = new byte[length - 4];
                    reader.readBytes(serverToken, 0, length - 4);
                    if (session.encryptionContext != null) {
                        session.encryptionContext.serverToken = serverToken;
                    }
                    return true;
                }
                case 4584: {
                    byte[] address = new byte[length - 4];
                    reader.readBytes(address, 0, length - 4);
                    if (session.serverVersion < 8) {
                        session.serverInfo.host = String.valueOf(address[0] & 0xff) + "." + String.valueOf(address[1] & 0xff) + "."
                                + String.valueOf(address[2] & 0xff) + "." + String.valueOf(address[3] & 0xff);
                        session.serverInfo.port = Integer.toString(((address[4] & 0xff) << 8) + (address[5] & 0xff));
                        return true;
                    }
                    session.serverInfo.host = session.hexFormatter.toHex(address[0]) + session.hexFormatter.toHex(address[1]) + ":"
                            + session.hexFormatter.toHex(address[2]) + session.hexFormatter.toHex(address[3]) + ":"
                            + session.hexFormatter.toHex(address[4]) + session.hexFormatter.toHex(address[5]) + ":"
                            + session.hexFormatter.toHex(address[6]) + session.hexFormatter.toHex(address[7]) + ":"
                            + session.hexFormatter.toHex(address[8]) + session.hexFormatter.toHex(address[9]) + ":"
                            + session.hexFormatter.toHex(address[10]) + session.hexFormatter.toHex(address[11]) + ":"
                            + session.hexFormatter.toHex(address[12]) + session.hexFormatter.toHex(address[13]) + ":"
                            + session.hexFormatter.toHex(address[14]) + session.hexFormatter.toHex(address[15]);
                    // Otherwise the first 16 bytes become eight colon-separated groups of four hex
                    // digits, and bytes 16 and 17 hold the port, high byte first.
                    session.serverInfo.port = Integer.toString(((address[16] & 0xff) << 8) + (address[17] & 0xff));
                    return true;
                }
                case 4585:
                    reader.skip(length - 4);
                    // The contents are skipped and only warning 7112 is recorded.
                    session.serverInfo.warnings.addWarning(7112);
                    return true;
                case 4633:
                case 5187:
                case 5292:
                case 8705:
                    // These code points are accepted without reading anything here.
                    return true;
                case 5124: {
                    int dataLength = length - 4;
                    int offset = 0;
                    // Each pair takes four bytes: a manager code and its level. For example, a
                    // dataLength of 12 holds three pairs.
                    do {
                        short manager = reader.readShort();
                        short managerLevel = reader.readShort();
                        offset += 4;
                        switch (manager) {
                            case 5123:
                                session.agentLevel = managerLevel;
                                break;
                            case 5184: {
                                session.securityManagerLevel = managerLevel;
                                // AES needs security manager level 9 or higher. Below that, the
                                // handshake stops with 7129 naming AES.
                                if (session.securityManagerLevel < 9 && encryptionAlgorithm == 2) {
                                    String[] messageArgs = new String[2];
                                    messageArgs[0] = "AES";
                                    errorMessage = session.errors.createException(7129, messageArgs, "28000", -1403);
                                    return false;
                                }
                                break;
                            }
                            case 5236:
                                session.serverVersion = managerLevel;
                                break;
                            case 5312:
                                session.resyncManagerLevel = managerLevel;
                                break;
                            case 5313:
                                session.syncPointManagerLevel = managerLevel;
                                break;
                            case 7169:
                                session.xaManagerLevel = managerLevel;
                                // When XA is required and the server reports level 0 for manager
                                // 7169, the connection fails with 7115.
                                if (connection.xaRequired && managerLevel == 0) {
                                    throw session.errors.createException(7115);
                                }
                                break;
                            case 9223: {
                                // Stored on both the reader and the session. sendAccessSecurity
                                // and sendAccessRdb read the session copy, and a level below
                                // session.minimumServerLevel fails with 7139.
                                reader.serverLevel = managerLevel;
                                session.serverLevel = managerLevel;
                                if (session.minimumServerLevel > reader.serverLevel) {
                                    String[] messageArgs = new String[2];
                                    messageArgs[0] = String.valueOf(session.minimumServerLevel);
                                    throw session.serverInfo.errorFactory.createException(7139, messageArgs);
                                }
                                break;
                            }
                            case 9231:
                                session.rdbLevel = managerLevel;
                                break;
                            default:
                                break;
                        }
                    } while (offset < dataLength);
                    return true;
                }
                case 6409:
                    // The server's value replaces the algorithm the client chose, and later steps,
                    // including retryWithDes, read the replaced value.
                    encryptionAlgorithm = reader.readShort();
                    return true;
                case 6414: {
                    // Layout: a skipped length, marker 6415, a service count, and for each service
                    // four skipped bytes, a name length, two skipped bytes, the name, then a
                    // principal length, two skipped bytes and the principal.
                    reader.skip(2);
                    if (6415 == reader.readShort()) {
                        short serviceCount = reader.readShort();
                        for (int n = 1; n <= serviceCount; n++) {
                            reader.skip(4);
                            short nameLength = reader.readShort();
                            reader.skip(2);

                            String serviceName = reader.readString(nameLength - 4);
                            // Every listed service must equal GSSPluginName exactly, or the
                            // handshake fails with 7145. With several services, the last principal
                            // read is the one kept.
                            if (!connection.properties.getValue("GSSPluginName").equals(serviceName)) {
                                throw session.errors.createException(7145);
                            }

                            short princLength = reader.readShort();
                            reader.skip(2);
                            serverPrincipal = reader.readString(princLength - 4);
                        }
                        return true;
                    }
                    // When the marker is not 6415, the rest is skipped: length minus the four
                    // header bytes and the four bytes already read.
                    reader.skip(length - 8);
                    return true;
                }
                case 6418: {
                    // A two-byte port, high byte first, followed by a host string with its own
                    // length and two skipped bytes, read as length - 4.
                    byte[] tpPortNum = new byte[2];
                    reader.readBytes(tpPortNum, 0, 2);
                    session.serverInfo.port =
                            Integer.toString(((tpPortNum[0] & 0xFF) << 8) + (tpPortNum[1] & 0xFF));
                    int hostIpLen = reader.readShort() - 4;
                    reader.skip(2);
                    session.serverInfo.host = reader.readString(hostIpLen);
                    return true;
                }
                case 7170:
                    // Used in execute as the login name when a login context is used and no login
                    // name was configured.
                    defaultUser = reader.readString(length - 4);
                    return true;
                case 8451: {
                    // Replaces the connection's session key with the raw payload.
                    this.connection.sessionKey = new byte[length - 4];
                    reader.readBytes(this.connection.sessionKey, 0, length - 4);
                    return true;
                }
                default:
                    return super.processReply(length, codePoint, warnings);
            }
        } catch (UtilityException e) {
            throw session.errors.createException(e);
        }
    }

    /**
     * Writes the correlation token: hostPrefix, a dot, characters derived from the local port, and
     * six bytes for the current time of day.
     */
    private final void sendClientInfo() throws UtilityException, SQLException {
        String correlationToken = session.hostPrefix + ".";

        int port = session.getSocket().getLocalPort();
        String hex = Integer.toHexString(port);
        if (hex.length() < 4) {
            for (int i = 0; i < (4 - hex.length()); i++) {
                hex = "0" + hex;
            }
        } else if (hex.length() > 4) {
            hex = hex.substring(0, 4);
        }

        // below 0xA000 the first hex digit is replaced by a letter
        if (port < 0xa000) {
            // For ports below 0xA000, the first hex digit is swapped for a letter indexed by port
            // / 0x1000. For example, port 8000 is 1f40, 8000 / 0x1000 is 1, giving H, so "HF40" is
            // sent; port 50000 stays C350.
            char[] letters = {'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
                'O', 'P'};
            char[] digits = hex.toCharArray();
            digits[0] = letters[port / 0x1000];
            hex = new String(digits);
        }

        correlationToken += hex.toUpperCase();
        writer.writeString(correlationToken, session.encoding);

        // append the current time of day
        Calendar instance = Calendar.getInstance();
        // Uses the default Calendar's local time, and writes hour, minute and second as two bytes
        // each, high byte first. For example, 14:05:09 gives 00 0E 00 05 00 09.
        short hrs = (short) instance.get(Calendar.HOUR_OF_DAY);
        short min = (short) instance.get(Calendar.MINUTE);
        short secs = (short) instance.get(Calendar.SECOND);

        byte[] databytes = new byte[6];
        databytes[0] = (byte) ((hrs >>> 8) & 0xff);
        databytes[1] = (byte) (hrs & 0xff);
        databytes[2] = (byte) ((min >>> 8) & 0xff);
        databytes[3] = (byte) (min & 0xff);
        databytes[4] = (byte) ((secs >>> 8) & 0xff);
        databytes[5] = (byte) (secs & 0xff);

        writer.writeBytes(databytes);
    }

    /**
     * Reached from processReply on check code 25. The next object must be code point 4572;
     * otherwise the method sets error 7037 with text 7016 and returns false. The token replaces
     * serverToken, and only the credentials are sent, as a new request at level 1. Reading that
     * reply re-enters processReply.
     */
    final boolean retryWithToken(String[] messageArgs) throws SQLException, UtilityException {
        int codePoint = reader.readCodePoint();
        // The payload length is the reader's current object length minus its four header bytes.
        int secTknLen = reader.length - 4;
        if (codePoint != 4572) {
            messageArgs[1] = ((DB2LocalMessages) session.errors.getOwner().getMessages()).getMessage(7016, null);
            errorMessage = session.errors.createException(7037, messageArgs, "28000", -1403);
            return false;
        }
        serverToken = new byte[secTknLen];
        reader.readBytes(serverToken, 0, secTknLen);
        if (session.encryptionContext != null) {
            session.encryptionContext.serverToken = serverToken;
        }
        startRequest();
        writer.beginRequest();
        sendCredentials((short) 1);

        writer.flush();

        // read reply
        reader.readReply();
        return true;
    }

    /**
     * Reached from processReply when an automatic AES attempt gets check code 10. It resets the
     * session, re-binds writer and reader to the session socket, and repeats the access-security
     * and DES security-check round trips. execute then continues from its own security-check step.
     */
    final boolean retryWithDes() throws SQLException, UtilityException {
        session.reset();
        writer.setSocket(session.getSocket());
        reader.setSocket(session.getSocket());

        // The access-security exchange is repeated, so its reply can again set manager levels and
        // warnings.
        sendAccessSecurity(false);
        writer.flush();
        reader.readReply();
        checkWarnings(connection.warnings);
        startRequest();
        writer.beginRequest();

        // Set again here because the access-security reply just read may have changed
        // encryptionAlgorithm through code point 6409.
        encryptionAlgorithm = 1;
        // A fresh DES context replaces the AES one, so the tokens that follow go to the new
        // context.
        session.encryptionContext = new EncryptionContext(session, 1);
        sendSecurityCheck(false);
        writer.flush();
        // read response
        reader.readReply();
        return true;
    }
}
