package lksd.BART;

import java.io.File;

public class VersionFileManagement {
    public static VersionFileManagement pendingTask;

    public static void deleteVersion(File arg0, String arg1) {
    }

    public static void getTreeUri(String arg0, String arg1, Object arg2) {
    }

    public static void releaseAllPersistedPermissions(String arg0) {
    }

    public void doTaskAfterPermission() {
    }
}
