package org.caltatia.hmcl.serverclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.caltatia.hmcl.TestSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The packaged launcher against a local TLS update server at updates.example. */
class ClientUpdaterIT {
    @TempDir
    Path dir;

    /** The published build's main class: records the arguments it was started with. */
    public static final class Recorder {
        /**
         * A relative path, so the file lands in the working directory of the process that runs
         * Recorder, which the test expects to be its temporary directory.
         */
        public static void main(String[] args) throws Exception {
            Files.writeString(Path.of("applied.txt"), String.join(" ", args));
        }
    }

    @Test
    void newerPublishedBuildIsDownloadedAndStartedWithApplyTo() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin").toString();
        Path keyStore = dir.resolve("updates.p12");
        // keytool must exit with 0. The certificate names updates.example in both CN and SAN so
        // hostname checks pass, and it is valid for two days.
        assertEquals(0, new ProcessBuilder(java + "/keytool", "-genkeypair", "-alias", "updates", "-keyalg", "RSA",
                "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit")
                .inheritIO().start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keyStore)) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given; the null trust managers and random source fall back to the
        // defaults.
        tls.init(keyManagers.getKeyManagers(), null, null);

        byte[] build = publishedBuild();
        // A Unix time in seconds, 3600 ahead of now, so the published build counts as newer.
        byte[] version = String.valueOf(System.currentTimeMillis() / 1000 + 3600).getBytes(StandardCharsets.UTF_8);
        // Port 443 lets an https URL for updates.example work without naming a port.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/client.version") ? version : build;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Files.writeString(dir.resolve("hosts"), "127.0.0.1 localhost updates.example mc-server.example\n");
            Path jar = Path.of(System.getProperty("hmcl.jar"));
            // The relative hosts and trust store paths work because directory(dir) makes the
            // temporary directory the child's working directory; stdout and stderr both go to
            // launcher.log.
            Process launcher = new ProcessBuilder(java + "/java", "-Djdk.net.hosts.file=hosts",
                    "-Djavax.net.ssl.trustStore=updates.p12", "-Djavax.net.ssl.trustStorePassword=changeit",
                    "-jar", jar.toString()).directory(dir.toFile()).redirectErrorStream(true)
                    .redirectOutput(dir.resolve("launcher.log").toFile()).start();
            // The launcher must exit on its own within 90 seconds; a nonzero exit code puts the
            // log into the failure message.
            assertTrue(launcher.waitFor(90, TimeUnit.SECONDS));
            assertEquals(0, launcher.exitValue(), () -> read(dir.resolve("launcher.log")));
            // Recorder may write after the launcher has exited, so the test waits for the file,
            // then sleeps 200 ms to let the write finish.
            TestSupport.waitUntil(() -> Files.exists(dir.resolve("applied.txt")));
            Thread.sleep(200);
            // Recorder joins its arguments with spaces, so this is exactly --apply-to followed by
            // the launcher jar's path.
            assertEquals("--apply-to " + jar, Files.readString(dir.resolve("applied.txt")));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Returns the exception's text instead of throwing, so it can serve as a failure message.
     */
    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** A Windows executable's "MZ", padding past 1 MiB, then a jar holding the launcher's class. */
    static byte[] publishedBuild() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // 'MZ' starts a Windows executable header; a 1 MiB zero block follows before the jar.
        bytes.write(new byte[]{'M', 'Z'});
        bytes.write(new byte[1024 * 1024]);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Recorder.class.getName());
        // A zip is read from its end record, so the jar still opens with these bytes in front of
        // it.
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            // Copies the compiled Launcher and Recorder classes from the test class path, so the
            // manifest's Recorder main can run from this jar.
            for (String name : new String[]{"org/caltatia/hmcl/Launcher.class", Recorder.class.getName().replace('.', '/') + ".class"}) {
                jar.putNextEntry(new JarEntry(name));
                try (InputStream input = ClientUpdaterIT.class.getClassLoader().getResourceAsStream(name)) {
                    input.transferTo(jar);
                }
            }
        }
        return bytes.toByteArray();
    }
}
