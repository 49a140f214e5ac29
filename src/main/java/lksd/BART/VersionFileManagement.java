package lksd.BART;

import java.io.File;
import java.util.logging.Level;

public class VersionFileManagement {
    public static VersionFileManagement pendingTask;

    // Deletes the files of one version from its folder: every file whose name starts with the
    // version's code. Its Version.txt goes first, so that a removal cut short no longer counts as
    // an installed version. The app's own files (appName.opt, .list, Log.txt) are never taken, even
    // for a code that is the start of the app's name.
    public static void deleteVersion(File folder, String version) {
        File versionFile = new File(folder, version + "Version.txt");
        if (versionFile.exists() && !versionFile.delete())
            BART.debug("VersionFileManagement deleteVersion", "Cannot delete " + versionFile, Level.WARNING);
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            String name = f.getName();
            if (name.startsWith(version) && !name.startsWith(BART.appName) && f.isFile() && !f.delete())
                BART.debug("VersionFileManagement deleteVersion", "Cannot delete " + f, Level.WARNING);
        }
    }

    public static void getTreeUri(String arg0, String arg1, Object arg2) {
    }

    public static void releaseAllPersistedPermissions(String arg0) {
    }

    public void doTaskAfterPermission() {
    }
}
