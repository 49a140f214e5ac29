package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the publisher's update server (which we don't have): serves, over HTTPS on this
 * machine, under /BART/ (strings.txt app_url):
 * - BARTVersions.txt, the list of what it offers, one line per entry in the form of the first line
 *   of a <V>Version.txt ("KJV 1/15/2024 12:00 <size of the zip in bytes> King James Version");
 *   with an app version given, also "APP <now> <size> <app version> BART application";
 * - <V>Android.zip, the files of each sample version (SampleVersions) except its concordance, flat;
 * - <V>Concordance.zip, its <V>Conc and <V>ConcOfst;
 * - BARTAndroid.zip, holding a placeholder app package BARTAndroid.apk (strings.txt apk_name).
 * Its certificate is made for 127.0.0.1 and localhost by the JDK's keytool into the build folder;
 * trustIt() makes this JVM trust it, as the app's downloads need.
 *
 * By hand, before the app (from the project folder):
 *   mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
 *   java -cp "target/test-classes:target/classes:$(cat target/cp.txt)" stubs.UpdateServer [port [app version]]
 */
public class UpdateServer {
    public static final int PORT = 8443;
    static final String PASSWORD = "update-server";

    private final HttpsServer server;
    private final ExecutorService executor;
    private volatile int pause;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    // Serves the sample versions named (all when none is named); with appVersion not null the list
    // also offers the app in that version. Waits while another run holds the port.
    public static UpdateServer start(int port, String appVersion, String... codes) throws IOException {
        return new UpdateServer(port, appVersion, codes);
    }

    private UpdateServer(int port, String appVersion, String... codes) throws IOException {
        File versions = Files.createTempDirectory("bart-versions").toFile();
        try {
            SampleVersions.write(versions, codes);
            buildFiles(versions, appVersion);
        } finally {
            deleteFolder(versions);
        }
        server = bind(port);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(true)));
        server.createContext("/BART/", this::serve);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "update-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // Sends each 512 bytes after a pause of ms milliseconds, as a slow line would.
    public void slow(int ms) {
        pause = ms;
    }

    // Offers the version code only to apps of appVersion or newer (the list line gets " a.b.c").
    public void require(String code, String appVersion) {
        String list = new String(files.get("BARTVersions.txt"), StandardCharsets.UTF_8);
        list = list.replaceFirst("(?m)^(" + code + " [0-9/]+ [0-9:]+ [0-9]+)", "$1 " + appVersion);
        files.put("BARTVersions.txt", list.getBytes(StandardCharsets.UTF_8));
    }

    // Makes HTTPS connections of this JVM (HttpsURLConnection, as the app uses) trust the server's
    // certificate besides the usual ones of the JDK.
    public static void trustIt() throws IOException {
        SSLContext context = sslContext(false);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port, args.length > 1 ? args[1] : null);
        System.out.println("Update server at https://127.0.0.1:" + port + "/BART/ serving " + String.join(",", SampleVersions.CODES) + " (Ctrl-C stops it)");
    }

    // the list and the zips, from the version files in folder
    private void buildFiles(File folder, String appVersion) throws IOException {
        StringBuilder list = new StringBuilder();
        File[] all = folder.listFiles();
        java.util.Arrays.sort(all);
        for (File versionFile : all) {
            String name = versionFile.getName();
            if (!name.endsWith("Version.txt") || name.length() != 14)
                continue;
            String code = name.substring(0, 3);
            ByteArrayOutputStream version = new ByteArrayOutputStream(), concordance = new ByteArrayOutputStream();
            try (ZipOutputStream vz = new ZipOutputStream(version); ZipOutputStream cz = new ZipOutputStream(concordance)) {
                for (File f : all)
                    if (f.getName().startsWith(code)) {
                        boolean conc = f.getName().equals(code + "Conc") || f.getName().equals(code + "ConcOfst");
                        addEntry(conc ? cz : vz, f.getName(), Files.readAllBytes(f.toPath()));
                    }
            }
            files.put(code + "Android.zip", version.toByteArray());
            files.put(code + "Concordance.zip", concordance.toByteArray());
            // the first line of its Version.txt, with the size of the download as its number
            String first = Files.readAllLines(versionFile.toPath(), StandardCharsets.UTF_8).get(0);
            list.append(first.replaceFirst("^(... [0-9]+/[0-9]+/[0-9]+ [0-9]+:[0-9]+) [0-9]+", "$1 " + version.size())).append('\n');
        }
        if (appVersion != null) {
            ByteArrayOutputStream app = new ByteArrayOutputStream();
            try (ZipOutputStream az = new ZipOutputStream(app)) {
                addEntry(az, "BARTAndroid.apk", ("stand-in app package " + appVersion).getBytes(StandardCharsets.UTF_8));
            }
            files.put("BARTAndroid.zip", app.toByteArray());
            // the app first, above the versions
            list.insert(0, "APP " + new SimpleDateFormat("M/d/yyyy HH:mm").format(new Date()) + " " + app.size() + " " + appVersion + " BART application\n");
        }
        files.put("BARTVersions.txt", list.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void addEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/BART/".length());
        byte[] data = files.get(name);
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!exchange.getRequestMethod().equals("HEAD"))
                    for (int at = 0; at < data.length; at += 512) {
                        out.write(data, at, Math.min(512, data.length - at));
                        if (pause > 0) {
                            out.flush();
                            sleep(pause);
                        }
                    }
            }
        }
        exchange.close();
    }

    // Another test run may hold the port for a while: wait for it up to two minutes.
    private static HttpsServer bind(int port) throws IOException {
        for (int tries = 0; ; tries++) {
            try {
                return HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (tries >= 240)
                    throw e;
                sleep(500);
            }
        }
    }

    // The server's key (forServer) or a trust store holding its certificate and the JDK's own.
    private static SSLContext sslContext(boolean forServer) throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore())) {
                keys.load(in, PASSWORD.toCharArray());
            }
            SSLContext context = SSLContext.getInstance("TLS");
            if (forServer) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, PASSWORD.toCharArray());
                context.init(kmf.getKeyManagers(), null, null);
            } else {
                // the JDK's certificates, if it has them, and the server's
                KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                File jdkCerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
                if (jdkCerts.exists())
                    try (InputStream in = new FileInputStream(jdkCerts)) {
                        trusted.load(in, null);
                    }
                else
                    trusted.load(null, null);
                trusted.setCertificateEntry("bart-update-server", keys.getCertificate("update-server"));
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trusted);
                context.init(null, tmf.getTrustManagers(), null);
            }
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS set-up of the update server failed: " + e, e);
        }
    }

    // <build folder>/update-server/server.p12, made by keytool on first use
    static synchronized File keyStore() throws IOException {
        File folder;
        try {
            // .../<build folder>/test-classes/stubs/UpdateServer.class, also inside Robolectric
            File classFile = new File(UpdateServer.class.getResource("UpdateServer.class").toURI());
            folder = new File(classFile.getParentFile().getParentFile().getParentFile(), "update-server");
        } catch (Exception e) {
            folder = new File(System.getProperty("java.io.tmpdir"), "bart-update-server");
        }
        File store = new File(folder, "server.p12");
        if (store.exists())
            return store;
        folder.mkdirs();
        File made = new File(folder, "server.p12." + ProcessHandle.current().pid());
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "update-server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", made.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        byte[] output = keytool.getInputStream().readAllBytes();
        try {
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (!made.renameTo(store) && !store.exists())
            throw new IOException("Cannot make " + store);
        return store;
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void deleteFolder(File folder) {
        File[] inside = folder.listFiles();
        if (inside != null)
            for (File f : inside)
                f.delete();
        folder.delete();
    }
}
