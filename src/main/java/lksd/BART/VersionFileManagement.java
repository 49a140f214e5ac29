package lksd.BART;

import android.content.Intent;
import android.content.UriPermission;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

public class VersionFileManagement {
    // The task that waits for the folder picked for the downloads (BART.onActivityResult,
    // case REQUEST_PERMISSION)
    public static VersionFileManagement pendingTask;

    private final Runnable task;

    public VersionFileManagement(Runnable task) {
        this.task = task;
    }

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

    // Keeps the task and lets the user pick the folder, on the SD card, for the folder named
    // folder; BART.onActivityResult (case REQUEST_PERMISSION) takes the permission, tests it and
    // runs the task.
    public static void getTreeUri(String folder, String caller, VersionFileManagement task) {
        BART.debug(caller + " getTreeUri", "Pick a folder for " + folder, Level.INFO);
        pendingTask = task;
        BART.BARTActivity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), BART.REQUEST_PERMISSION);
    }

    // Gives back every folder permission the app keeps
    public static void releaseAllPersistedPermissions(String caller) {
        for (UriPermission permission : BART.BARTActivity.getContentResolver().getPersistedUriPermissions()) {
            BART.debug(caller + " releaseAllPersistedPermissions", "Release " + permission.getUri(), Level.INFO);
            BART.BARTActivity.getContentResolver().releasePersistableUriPermission(permission.getUri(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    public void doTaskAfterPermission() {
        pendingTask = null;
        if (task != null)
            task.run();
    }
}
