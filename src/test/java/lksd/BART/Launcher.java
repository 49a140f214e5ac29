package lksd.BART;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import stubs.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: runs BART on Robolectric as a phone would, and plays the device's part for a user who
 * types commands on standard input (LauncherSession says which). Started by
 * `mvn -q test-compile exec:java -Dbart.storage=FOLDER` (the pom's exec-maven-plugin section).
 * Robolectric only runs inside a test runner, so main runs this class through JUnitCore; its name
 * matches none of Surefire's patterns, so `mvn test` leaves it alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Conscrypt as the first security provider breaks the JDK's TLS (ECFieldF2m) that the app's downloads use
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Launcher {
    public static void main(String[] args) throws Exception {
        String jvmArgs = System.getProperty("bart.jvmArgs");
        if (jvmArgs != null) {
            // Run by exec:java inside Maven: the device gets a JVM of its own with Surefire's
            // options and this terminal, standard input included, which nothing else then reads.
            List<String> command = new ArrayList<>();
            command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
            command.addAll(Arrays.asList(jvmArgs.trim().split("\\s+")));
            command.add("-Dbart.storage=" + System.getProperty("bart.storage", ""));
            StringBuilder classPath = new StringBuilder();
            for (URL url : ((URLClassLoader) Launcher.class.getClassLoader()).getURLs())
                classPath.append(classPath.length() > 0 ? File.pathSeparator : "").append(Paths.get(url.toURI()));
            command.addAll(Arrays.asList("-classpath", classPath.toString(), Launcher.class.getName()));
            System.exit(new ProcessBuilder(command).inheritIO().start().waitFor());
        }
        startUpdateServer();
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("launcher failed: " + failure.getMessage());
            failure.getException().printStackTrace();
        }
        // Robolectric leaves non-daemon threads behind, so the JVM would not end by itself
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // The update server stand-in (stubs/) starts before the app, unless one already answers on its
    // port, and this JVM trusts its certificate (TLS), as the app's downloads need.
    static void startUpdateServer() throws IOException {
        try (Socket socket = new Socket("127.0.0.1", UpdateServer.PORT)) {
            System.out.println("update server already running on port " + UpdateServer.PORT);
        } catch (IOException e) {
            UpdateServer.start(UpdateServer.PORT, null);
            System.out.println("update server started at https://127.0.0.1:" + UpdateServer.PORT + "/BART/");
        }
        UpdateServer.trustIt();
    }

    @Test
    public void device() throws Exception {
        new LauncherSession(System.out).run(System.in);
    }
}
