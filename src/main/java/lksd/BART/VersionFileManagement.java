package lksd.BART;

import java.io.File;
import java.util.ArrayList;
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
        for (File f : versionFiles(folder, version))
            if (!f.delete())
                BART.debug("VersionFileManagement deleteVersion", "Cannot delete " + f, Level.WARNING);
    }

    // The files of one version in its folder: every file whose name starts with the version's code,
    // but for the app's own files
    public static ArrayList<File> versionFiles(File folder, String version) {
        ArrayList<File> list = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null)
            for (File f : files)
                if (f.getName().startsWith(version) && !f.getName().startsWith(BART.appName) && f.isFile())
                    list.add(f);
        list.sort(null);
        return list;
    }

    public static void getTreeUri(String arg0, String arg1, Object arg2) {
    }

    public static void releaseAllPersistedPermissions(String arg0) {
    }

    public void doTaskAfterPermission() {
    }
}
