package db2server;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * Starts Apache Kerby's KDC on 127.0.0.1 for the tests and the stand-in, with the principals
 * alice and db2/localhost (realm EXAMPLE.COM) in one keytab, and writes krb5.conf and jaas.conf
 * (entries JDBC_DRIVER_01 for alice, DB2_SERVER for the service, NO_SUCH_USER for a principal the KDC
 * does not know) into the given folder, pointing this JVM at them.
 * Run: java -cp ... db2server.Kdc FOLDER STAND-IN-SETTINGS [key=value ...] starts the KDC and the stand-in.
 */
public class Kdc {
    public static final String SERVICE = "db2/localhost@EXAMPLE.COM";

    public static SimpleKdcServer start(File folder) throws Exception {
        folder.mkdirs();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(folder);
        kdc.setKdcRealm("EXAMPLE.COM");
        kdc.setKdcHost("127.0.0.1");
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(port);
        kdc.init();
        File keytab = new File(folder, "all.keytab");
        keytab.delete();
        kdc.createAndExportPrincipals(keytab, "alice@EXAMPLE.COM", SERVICE);
        kdc.start();
        File krb5 = new File(folder, "krb5.conf");
        Files.writeString(krb5.toPath(), "[libdefaults]\n default_realm = EXAMPLE.COM\n udp_preference_limit = 1\n"
                + " dns_lookup_kdc = false\n rdns = false\n[realms]\n EXAMPLE.COM = {\n  kdc = 127.0.0.1:" + port
                + "\n }\n[domain_realm]\n localhost = EXAMPLE.COM\n");
        String module = "com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true keyTab=\""
                + keytab.getAbsolutePath() + "\" storeKey=true doNotPrompt=true ";
        File jaas = new File(folder, "jaas.conf");
        Files.writeString(jaas.toPath(), "JDBC_DRIVER_01 { " + module + "principal=\"alice@EXAMPLE.COM\"; };\n"
                + "DB2_SERVER { " + module + "principal=\"" + SERVICE + "\" isInitiator=false; };\n"
                + "NO_SUCH_USER { " + module + "principal=\"nobody@EXAMPLE.COM\"; };\n");
        System.setProperty("java.security.krb5.conf", krb5.getAbsolutePath());
        System.setProperty("java.security.auth.login.config", jaas.getAbsolutePath());
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "true");
        return kdc;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
        Db2ServerStandIn.main(Arrays.copyOfRange(args, 1, args.length));
    }
}
