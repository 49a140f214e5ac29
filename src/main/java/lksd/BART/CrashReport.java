package lksd.BART;

/**
 * Tells the user, at the start after a crash (AppStatus still "Running"), that the app stopped
 * unexpectedly and that the position was reset.
 */
public class CrashReport {
    public static void doCrashReport() {
        BART.msg(BART.appName + " stopped unexpectedly last time; the position was reset.");
    }
}
