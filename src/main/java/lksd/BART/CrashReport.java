package lksd.BART;

public class CrashReport {
    public static void doCrashReport() {
    }
}
