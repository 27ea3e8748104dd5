/*
 * Each loopback connection runs on its own daemon thread as a Connection, which reads request DSS
 * frames, dispatches them by command code point and queues its replies. The queue is sent only
 * when a request is not chained or a handler asks for a flush. Handshake state is kept per
 * connection, while the users map and lastCorrelationToken are shared by all connections.
 */
package db2server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * STAND-IN for a DB2 server, for tests and the README example: no DB2 server can be had here.
 * It answers the DRDA connect handshake (EXCSAT, ACCSEC, SECCHK, ACCRDB) from its settings:
 * its databases and users, its security manager level and encryption algorithms, a Kerberos
 * service login and a GSS plug-in of its own. Run: java stubs/db2server/Db2ServerStandIn.java FILE.properties [key=value ...]
 */
public class Db2ServerStandIn implements AutoCloseable {
    static final Charset EBCDIC = Charset.forName("IBM500");
    static final BigInteger PRIME = new BigInteger("C62112D73EE613F0947AB31F0F6846A1BFF5B3A4CA0D60BC1E4C7A0D8C16B3E3", 16);
    static final BigInteger BASE = new BigInteger("4690FA1F7B9E1D4442C86C9114603FDECF071EDCEC5F626E21E256AED9EA34E4", 16);

    public final Properties settings;
    // user ID to password; NewPassword changes them
    public final Map<String, String> users = new ConcurrentHashMap<>();
    public final int port;
    // the last CRRTKN that ACCRDB sent, up to its time of day
    public volatile String lastCorrelationToken;
    private final ServerSocket serverSocket;

    public Db2ServerStandIn(Properties settings) throws IOException {
        this.settings = settings;
        for (String entry : settings.getProperty("users", "").split(",")) {
            if (entry.contains(":")) {
                users.put(entry.substring(0, entry.indexOf(':')), entry.substring(entry.indexOf(':') + 1));
            }
        }
        serverSocket = new ServerSocket(Integer.parseInt(settings.getProperty("port", "0")), 50, InetAddress.getLoopbackAddress());
        port = serverSocket.getLocalPort();
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    Thread handler = new Thread(() -> new Connection(socket).run());
                    handler.setDaemon(true);
                    handler.start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileReader reader = new FileReader(args[0], StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        for (int i = 1; i < args.length; i++) {
            settings.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        Db2ServerStandIn server = new Db2ServerStandIn(settings);
        System.out.println("DB2 server stand-in listening on 127.0.0.1:" + server.port);
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    int level(String key, String defaultValue) {
        return Integer.parseInt(settings.getProperty(key, defaultValue));
    }

    static byte[] codePoint(int codePoint, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        int length = out.size() + 4;
        byte[] result = new byte[length];
        result[0] = (byte) (length >> 8);
        result[1] = (byte) length;
        result[2] = (byte) (codePoint >> 8);
        result[3] = (byte) codePoint;
        System.arraycopy(out.toByteArray(), 0, result, 4, length - 4);
        return result;
    }

    static byte[] shorts(int... values) {
        byte[] result = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            result[2 * i] = (byte) (values[i] >> 8);
            result[2 * i + 1] = (byte) values[i];
        }
        return result;
    }

    static byte[] text(String value) {
        return value.getBytes(EBCDIC);
    }

    static int u16(byte[] bytes, int at) {
        return ((bytes[at] & 0xFF) << 8) | (bytes[at + 1] & 0xFF);
    }

    // the parameters of a command or collection: code point to its values in order
    static Map<Integer, List<byte[]>> parameters(byte[] bytes, int from, int to) {
        Map<Integer, List<byte[]>> result = new HashMap<>();
        while (from + 4 <= to) {
            int length = u16(bytes, from);
            result.computeIfAbsent(u16(bytes, from + 2), k -> new ArrayList<>()).add(Arrays.copyOfRange(bytes, from + 4, from + length));
            from += length;
        }
        return result;
    }

    static byte[] middle(byte[] value, int size) {
        return Arrays.copyOfRange(value, 16 - size / 2, 16 + size / 2);
    }

    static byte[] fixed32(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[32];
        int count = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - count, result, 32 - count, count);
        return result;
    }

    /** One client connection and the state of its handshake. */
    class Connection {
        final Socket socket;
        final List<byte[]> replies = new ArrayList<>();
        int mechanism;
        int algorithm = 1;
        BigInteger privateValue;
        byte[] publicValue;
        Map<Integer, List<byte[]>> securityCheck;
        byte[] challenge;
        int checkCode = -1;
        byte[] clientPublicValue;
        Map<Integer, List<byte[]>> pendingAccessRdb;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void run() {
            // Any exception, including one from a malformed frame, ends the connection silently
            // with no error reply. A DB2 server answers data stream errors with a reply message
            // such as SYNTAXRM instead.
            try (socket) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                while (true) {
                    int length = in.readUnsignedShort();
                    in.readUnsignedByte();
                    boolean chained = (in.readUnsignedByte() & 0x40) != 0;
                    in.readUnsignedShort();
                    byte[] body = in.readNBytes(length - 6);
                    int command = u16(body, 2);
                    if (command == level("closeOn", "-1")) {
                        return;
                    }
                    boolean flushNow = handle(command, body);
                    if ((!chained || flushNow) && !replies.isEmpty()) {
                        for (int i = 0; i < replies.size(); i++) {
                            byte[] dss = replies.get(i);
                            dss[3] |= i < replies.size() - 1 ? 0x40 : 0;
                            out.write(dss);
                        }
                        out.flush();
                        replies.clear();
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
        }

        void reply(int type, byte[] content) {
            byte[] dss = new byte[content.length + 6];
            dss[0] = (byte) (dss.length >> 8);
            dss[1] = (byte) dss.length;
            dss[2] = (byte) 0xD0;
            dss[3] = (byte) type;
            // Every reply carries correlation ID 1, and the ID that the request carried is read
            // and dropped. In DRDA, a reply repeats the correlation ID of the request it answers.
            dss[5] = 1;
            System.arraycopy(content, 0, dss, 6, content.length);
            replies.add(dss);
        }

        // true where the client waits for the replies although its DSS is chained
        boolean handle(int command, byte[] body) throws Exception {
            Map<Integer, List<byte[]>> in = parameters(body, 4, u16(body, 0));
            switch (command) {
                case 0x1041: // EXCSAT
                    return exchangeServerAttributes(in);
                case 0x106D: // ACCSEC
                    return accessSecurity(in);
                case 0x106E: // SECCHK
                    securityCheck = in;
                    if (mechanism == 11 || mechanism == 15) {
                        return false; // the ticket follows in its own DSS
                    }
                    return securityResult(checkCredentials(in, null));
                case 0x11DC: // the security ticket after SECCHK
                    return securityResult(checkCredentials(securityCheck, Arrays.copyOfRange(body, 4, u16(body, 0))));
                case 0x2001: // ACCRDB
                    return accessRdb(in);
                default:
                    // A command not handled here gets no reply at all. A DB2 server answers it
                    // with a command-not-supported reply message (CMDNSPRM).
                    return false;
            }
        }

        boolean exchangeServerAttributes(Map<Integer, List<byte[]>> in) {
            byte[] requested = in.get(0x1404).get(0);
            ByteArrayOutputStream levels = new ByteArrayOutputStream();
            for (int i = 0; i + 4 <= requested.length; i += 4) {
                int manager = u16(requested, i);
                int level = u16(requested, i + 2);
                switch (manager) {
                    case 0x1440: level = level("securityManagerLevel", "7"); break;
                    case 0x2407: level = Math.min(level, level("sqlamLevel", "7")); break;
                    case 0x1474: level = Math.min(level, 5); break;
                    case 0x1C01: level = level("xaManagerLevel", "7"); break;
                    default: break;
                }
                levels.writeBytes(shorts(manager, level));
            }
            reply(2, codePoint(0x1443,
                    codePoint(0x115E, text("DB2STANDIN")),
                    codePoint(0x1404, levels.toByteArray()),
                    codePoint(0x1147, text(settings.getProperty("serverName", "STANDIN"))),
                    codePoint(0x116D, text(settings.getProperty("serverClass", "QDB2/LINUXX8664"))),
                    codePoint(0x115A, text(settings.getProperty("release", "SQL11050")))));
            return false;
        }

        boolean accessSecurity(Map<Integer, List<byte[]>> in) {
            mechanism = u16(in.get(0x11A2).get(0), 0);
            String[] supported = settings.getProperty("mechanisms", "3,4,5,7,9,13,11,15").split(",");
            List<byte[]> parts = new ArrayList<>();
            if (!Arrays.asList(supported).contains(String.valueOf(mechanism))) {
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (String each : supported) {
                    list.writeBytes(shorts(Integer.parseInt(each)));
                }
                reply(2, codePoint(0x14AC, codePoint(0x11A2, list.toByteArray())));
                return false;
            }
            parts.add(codePoint(0x11A2, shorts(mechanism)));
            if (mechanism == 7 || mechanism == 9 || mechanism == 13) {
                algorithm = in.containsKey(0x1909) ? u16(in.get(0x1909).get(0), 0) : 1;
                String algorithms = settings.getProperty("algorithms", level("securityManagerLevel", "7") >= 9 ? "DES,AES" : "DES");
                if (!algorithms.contains(algorithm == 2 ? "AES" : "DES")) {
                    // AES unknown: a non-retryable local error; DES unknown: algorithm not supported
                    parts.add(codePoint(0x11A4, new byte[]{(byte) (algorithm == 2 ? 10 : 27)}));
                } else {
                    clientPublicValue = in.get(0x11DC).get(0);
                    privateValue = new BigInteger(255, new SecureRandom());
                    publicValue = fixed32(BASE.modPow(privateValue, PRIME));
                    parts.add(codePoint(0x11DC, publicValue));
                    if (algorithm == 2) {
                        parts.add(codePoint(0x1909, shorts(2)));
                    }
                }
            }
            if (mechanism == 11 && settings.containsKey("kerberosPrincipal")) {
                parts.add(codePoint(0x1C02, text(settings.getProperty("kerberosPrincipal"))));
            }
            if (mechanism == 15 && settings.containsKey("gssPlugin")) {
                parts.add(codePoint(0x190E, codePoint(0x190F, shorts(1), shorts(8, 0x1910),
                        codePoint(0x190C, text(settings.getProperty("gssPlugin"))),
                        codePoint(0x190D, text(settings.getProperty("gssPrincipal", ""))))));
            }
            reply(2, codePoint(0x14AC, parts.toArray(new byte[0][])));
            return false;
        }

        // the SECCHKCD that the credentials earn
        int checkCredentials(Map<Integer, List<byte[]>> in, byte[] ticket) throws Exception {
            String user = in.containsKey(0x11A0) ? new String(in.get(0x11A0).get(0), EBCDIC) : null;
            String password = in.containsKey(0x11A1) ? new String(in.get(0x11A1).get(0), EBCDIC) : null;
            List<byte[]> tokens = in.getOrDefault(0x11DC, List.of());
            if (mechanism == 7 || mechanism == 9 || mechanism == 13) {
                int size = algorithm == 2 ? 16 : 8;
                byte[] key = middle(fixed32(new BigInteger(1, clientPublicValue).modPow(privateValue, PRIME)), size);
                byte[] start = mechanism == 7 ? Arrays.copyOf(text(user), size) : middle(publicValue, size);
                try {
                    if (mechanism != 7) {
                        user = new String(decrypt(tokens.get(0), key, start), EBCDIC);
                    }
                    password = new String(decrypt(tokens.get(tokens.size() - 1), key, start), EBCDIC);
                } catch (java.security.GeneralSecurityException e) {
                    return 11;
                }
            } else if (mechanism == 11) {
                return acceptKerberosTicket(ticket);
            } else if (mechanism == 15) {
                // the stand-in's plug-in: the ticket is the challenge of a second round, then user:password
                if (level("gssRounds", "1") == 2 && challenge == null) {
                    challenge = new byte[8];
                    new SecureRandom().nextBytes(challenge);
                    return 25;
                }
                int start = challenge == null ? 0 : challenge.length;
                if (challenge != null && !Arrays.equals(challenge, Arrays.copyOf(ticket, start))) {
                    return 11;
                }
                String[] credentials = new String(ticket, start, ticket.length - start, StandardCharsets.UTF_8).split(":", 2);
                user = credentials[0];
                password = credentials.length > 1 ? credentials[1] : null;
            }
            if (user == null) {
                return 18;
            }
            if (!users.containsKey(user)) {
                return 19;
            }
            if (mechanism == 4) {
                return 0;
            }
            if (password == null) {
                return 16;
            }
            if (!users.get(user).equals(password)) {
                return 15;
            }
            if (mechanism == 5) {
                users.put(user, new String(in.get(0x11DE).get(0), EBCDIC));
            }
            return 0;
        }

        // 0 when the service accepts the Kerberos ticket, 7 (GSS-API non-retryable) otherwise
        int acceptKerberosTicket(byte[] ticket) {
            try {
                LoginContext login = new LoginContext(settings.getProperty("serviceLoginConfigName", "DB2_SERVER"));
                login.login();
                String principal = settings.getProperty("kerberosPrincipal");
                return Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<Integer>) () -> {
                    GSSManager manager = GSSManager.getInstance();
                    GSSCredential credential = manager.createCredential(manager.createName(principal, GSSName.NT_USER_NAME),
                            GSSCredential.INDEFINITE_LIFETIME, new Oid("1.2.840.113554.1.2.2"), GSSCredential.ACCEPT_ONLY);
                    GSSContext context = manager.createContext(credential);
                    context.acceptSecContext(ticket, 0, ticket.length);
                    return context.isEstablished() ? 0 : 7;
                });
            } catch (Exception e) {
                return 7;
            }
        }

        byte[] decrypt(byte[] data, byte[] key, byte[] start) throws java.security.GeneralSecurityException {
            String name = key.length == 16 ? "AES" : "DES";
            Cipher cipher = Cipher.getInstance(name + "/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, name), new IvParameterSpec(start));
            return cipher.doFinal(data);
        }

        boolean securityResult(int code) {
            checkCode = code;
            byte[] result = codePoint(0x11A4, new byte[]{(byte) code});
            if (code == 25) {
                reply(2, codePoint(0x1219, codePoint(0x1149, shorts(8)), result, codePoint(0x11DC, challenge)));
                return true;
            }
            reply(2, codePoint(0x1219, codePoint(0x1149, shorts(code == 0 ? 0 : 8)), result));
            if (pendingAccessRdb != null) {
                // the second round: the client waits for the result, and the ACCRDB it sent before
                if (code == 0) {
                    accessRdb(pendingAccessRdb);
                }
                pendingAccessRdb = null;
                return true;
            }
            return false;
        }

        boolean accessRdb(Map<Integer, List<byte[]>> in) {
            if (checkCode == 25) {
                pendingAccessRdb = in; // answered once the second round is accepted
            }
            if (checkCode != 0) {
                return false;
            }
            String crrtkn = new String(in.get(0x2135).get(0), EBCDIC);
            lastCorrelationToken = crrtkn.substring(0, crrtkn.length() - 6);
            String database = new String(in.get(0x2110).get(0), EBCDIC).trim();
            if (!Arrays.asList(settings.getProperty("databases", "SAMPLE").split(",")).contains(database)) {
                reply(2, codePoint(0x2211, codePoint(0x1149, shorts(8)), codePoint(0x2110, text(database))));
                return false;
            }
            List<byte[]> parts = new ArrayList<>(List.of(codePoint(0x1149, shorts(0)),
                    codePoint(0x112E, text(settings.getProperty("release", "SQL11050"))),
                    codePoint(0x002F, text("QTDSQLASC")),
                    codePoint(0x0035, codePoint(0x119C, shorts(1208)), codePoint(0x119D, shorts(1200)), codePoint(0x119E, shorts(1208)))));
            if (settings.containsKey("alternateHost")) {
                int alternatePort = level("alternatePort", "50000");
                parts.add(codePoint(0x1912, shorts(alternatePort), codePoint(0x11E8, text(settings.getProperty("alternateHost")))));
                try {
                    byte[] address = InetAddress.getByName(settings.getProperty("alternateHost")).getAddress();
                    parts.add(codePoint(0x11E8, address, shorts(alternatePort)));
                } catch (IOException e) {
                    // a host name has no IPv4 form to send
                }
            }
            reply(2, codePoint(0x2201, parts.toArray(new byte[0][])));
            return false;
        }
    }
}
