// Stand-in server part: the key pair and certificate naming every placeholder host, the app's trust store, and the hosts file.
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Certs {
    /** Every placeholder host the app names (grep "\.example" under src), plus the LiveKit host. */
    static final List<String> HOSTS = List.of(
            "app.example", "a.app.example", "server.example", "api.example", "backend.example",
            "reports.example", "campus-server.example", "a.campus-server.example", "files.example",
            "api.portal.example", "lms.example", "lms.portal.example", "auth.example", "updates.example",
            "adobe-one.example", "adobe-two.example", "adobe-three.example", "livekit.app.example");

    static final String PASSWORD = "changeit";
    private static final String ALIAS = "stub";

    private Certs() {}

    /**
     * Makes target/stub-keystore.p12 (key pair + self-signed certificate with every host in its
     * SAN) and target/stub-truststore.p12 (that certificate) when absent or made for another host
     * list, writes the hosts file, and returns the server's SSLContext.
     */
    static SSLContext prepare(Path target, Path hostsFile) throws Exception {
        Files.createDirectories(target);
        Path keystore = target.resolve("stub-keystore.p12");
        Path truststore = target.resolve("stub-truststore.p12");
        Path cert = target.resolve("stub-cert.pem");
        Path made = target.resolve("stub-cert-hosts.txt");
        String hostList = String.join(",", HOSTS);
        boolean current = Files.exists(keystore) && Files.exists(truststore) && Files.exists(made)
                && Files.readString(made).trim().equals(hostList);
        if (!current) {
            Files.deleteIfExists(keystore);
            Files.deleteIfExists(truststore);
            Files.deleteIfExists(cert);
            StringBuilder san = new StringBuilder("SAN=");
            for (String h : HOSTS) san.append("dns:").append(h).append(',');
            san.append("ip:127.0.0.1");
            keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=app.example, O=Fezzeh stub server", "-ext", san.toString(),
                    "-keystore", keystore.toString(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", ALIAS, "-keystore", keystore.toString(),
                    "-storepass", PASSWORD, "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", cert.toString(),
                    "-keystore", truststore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            Files.writeString(made, hostList + "\n");
        }

        List<String> lines = new ArrayList<>();
        lines.add("# Stand-in: maps the app's placeholder hosts to the stub server (written by stubs/server; use with -Djdk.net.hosts.file).");
        lines.add("127.0.0.1 localhost");
        for (String h : HOSTS) lines.add("127.0.0.1 " + h);
        Files.write(hostsFile, lines, StandardCharsets.UTF_8);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }
}
