package lksd.BART;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads one zip from the update server and installs what is in it. The kind (4th parameter)
 * says what it holds:
 * - "version": the files of versionName, unpacked into versionRoot; the version is then added to
 *   the app and opened when it is the only one. Afterwards the next version queued in
 *   BART.updateVersionList is started.
 * - "concordance": the <V>Conc files, unpacked into root, where the concordance is looked for.
 * - "application": the app package (strings.txt apk_name), handed to the system's installer.
 * Progress goes to callingActivity while it is set and bInlineProgressBar is true; a closed update
 * list detaches itself and the download carries on. bCancelDownload stops it between two blocks.
 */
public class DownloadFile extends AsyncTask<String, Integer, String> {
    public boolean altUrduAudioDontDownload;

    public boolean bBook;

    public boolean bCancelDownload;

    public boolean bInlineProgressBar;

    public boolean bNewVerseFormat;

    public int[] bookToChap;

    public UpdateListActivity callingActivity;

    public int[] chapToVerse;

    public Version version;

    public String versionName;

    public File versionRoot;

    private String kind = "";
    private String description = "";
    private String progressText = "";

    public DownloadFile() {
    }

    @Override
    protected void onPreExecute() {
        // Only version downloads are tracked: an update list opened later attaches to them. They
        // name their version; a concordance download also carries the open Version, and the
        // application download has neither.
        if (versionName != null && version == null) {
            BART.downloadFile = this;
            BART.bDownloading = true;
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String url = params[0];
        String fileName = params[1];
        description = params[2];
        kind = params[3];
        File folder = "version".equals(kind) && versionRoot != null ? versionRoot : BART.root;
        File zipFile = new File(folder, fileName);
        BART.debug("DownloadFile", "Downloading " + description + " from " + url + " to " + zipFile, Level.INFO);
        try {
            if (!download(url, zipFile))
                return "cancelled";
            switch (kind) {
                case "version":
                    unzip(zipFile, folder, null);
                    zipFile.delete();
                    return verifyVersion(folder) ? "ok" : "failed";
                case "concordance":
                    unzip(zipFile, BART.root, null);
                    zipFile.delete();
                    return "ok";
                case "application":
                    unzip(zipFile, BART.root, BART.BARTActivity.apkName);
                    zipFile.delete();
                    return new File(BART.root, BART.BARTActivity.apkName).exists() ? "ok" : "failed";
                default:
                    return "failed";
            }
        } catch (Exception e) {
            BART.debug("DownloadFile", "Download of " + description + " failed: " + e, Level.WARNING);
            zipFile.delete();
            return "failed";
        }
    }

    // Copies the URL into file, publishing the progress in percent (-1 while the size is unknown).
    // Returns false when cancelled; the partial file is then deleted.
    private boolean download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        long length = connection.getContentLengthLong();
        if (callingActivity != null && bInlineProgressBar)
            callingActivity.setProgressMax(100);
        long done = 0;
        int lastPercent = -2;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (bCancelDownload) {
                    out.close();
                    file.delete();
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                int percent = length > 0 ? (int) (done * 100 / length) : -1;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    progressText = (done + 1023) / 1024 + (length > 0 ? " of " + (length + 1023) / 1024 : "") + " KB";
                    publishProgress(percent);
                }
            }
        }
        if (length > 0 && done != length)
            throw new IOException("Got " + done + " of " + length + " bytes");
        return true;
    }

    // Unpacks the zip flat into folder: only the last part of an entry's name is used, so nothing
    // lands outside folder. With onlyName set, only that entry is unpacked.
    private void unzip(File zipFile, File folder, String onlyName) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            byte[] buffer = new byte[16384];
            while ((entry = zip.getNextEntry()) != null) {
                String name = new File(entry.getName()).getName();
                if (entry.isDirectory() || name.isEmpty() || (onlyName != null && !onlyName.equals(name)))
                    continue;
                try (OutputStream out = new FileOutputStream(new File(folder, name))) {
                    int n;
                    while ((n = zip.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                }
            }
        }
    }

    // A version is usable when its Version.txt names it and its verse table has whole records of
    // the size its verse format gives (8 bytes old, 12 new, after a 4-byte start).
    private boolean verifyVersion(File folder) {
        File versionFile = new File(folder, versionName + "Version.txt");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(versionFile), "UTF-8"))) {
            String line = br.readLine();
            if (line == null || !line.startsWith(versionName)) {
                BART.debug("DownloadFile", versionFile + " does not name " + versionName, Level.WARNING);
                return false;
            }
        } catch (IOException e) {
            BART.debug("DownloadFile", "No " + versionFile + ": " + e, Level.WARNING);
            return false;
        }
        // The flags are read again from the new files: a new version has none on the device yet.
        VersionInfo info = new VersionInfo(versionName);
        bBook = info.bBook;
        bNewVerseFormat = info.bNewVerseFormat;
        long verseLength = new File(folder, versionName + "Verse").length();
        if (verseLength < 4 || (verseLength - 4) % (bNewVerseFormat ? 12 : 8) != 0) {
            BART.debug("DownloadFile", versionName + "Verse has a wrong length: " + verseLength, Level.WARNING);
            return false;
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (callingActivity != null && bInlineProgressBar)
            callingActivity.updateProgress(progress[0], progressText);
    }

    @Override
    protected void onPostExecute(String result) {
        boolean bSuccess = "ok".equals(result);
        BART.debug("DownloadFile", description + ": " + result, Level.INFO);
        switch (kind) {
            case "version":
                if (bSuccess)
                    addVersion();
                else
                    BART.msg("cancelled".equals(result) ? "Download of " + description + " cancelled" : "Download of " + description + " failed");
                finishVersionDownload(bSuccess, "cancelled".equals(result));
                break;
            case "concordance":
                BART.msg(bSuccess ? "Downloaded " + description : "Download of " + description + " failed");
                break;
            case "application":
                if (bSuccess)
                    installApplication();
                else
                    BART.msg("Download of " + description + " failed");
                break;
        }
    }

    // Adds the new version to the version list and options, and opens it in both panes when it
    // is the only version; a pane that shows it (an update) reopens its new files.
    private void addVersion() {
        BART activity = BART.BARTActivity;
        boolean bFirst = BART.versionName.length == 0;
        activity.verifyVersions();
        BART.WriteOptions();
        if (bFirst) {
            BART.mainView.version.version = versionName;
            BART.mainViewLower.version.version = versionName;
        }
        if (versionName.equals(BART.mainView.version.version)) {
            BART.mainView.version.flushWordCache();
            BART.mainView.version.flushVerseCache();
            BART.mainView.rebuildingFiles = !BART.mainView.version.setVersion();
            BART.mainView.setVerse = true;
            BART.mainView.reDraw();
            BART.navigationBar.setIcons(BART.mainView.version.bBook);
        }
        if (BART.bSplitLayout && versionName.equals(BART.mainViewLower.version.version)) {
            BART.mainViewLower.version.flushWordCache();
            BART.mainViewLower.version.flushVerseCache();
            BART.mainViewLower.rebuildingFiles = !BART.mainViewLower.version.setVersion();
            BART.mainViewLower.setVerse = true;
            BART.mainViewLower.reDraw();
        }
        activity.setVersionListDrawer();
        BART.titleBar.recreateTitleBar();
        BART.msg("Installed " + description);
    }

    // Tells the update list, then starts the next queued version or ends the downloads.
    private void finishVersionDownload(boolean bSuccess, boolean bCancelled) {
        if (callingActivity != null)
            callingActivity.downloadFinished(bSuccess);
        if (bCancelled)
            // Stop ends every download, also the ones still waiting.
            BART.updateVersionList = "";
        if (!BART.updateVersionList.equals("")) {
            String next = BART.updateVersionList.split(",")[0];
            BART.updateVersionList = BART.updateVersionList.replaceAll("^" + next + ",", "");
            if (callingActivity != null) {
                callingActivity.startDownload(next);
            } else {
                DownloadFile nextDownload = new DownloadFile();
                nextDownload.versionName = next;
                File nextRoot = BART.BARTActivity.getVersionFolder(next + "Version.txt");
                nextDownload.versionRoot = nextRoot != null ? nextRoot : BART.root;
                VersionInfo info = new VersionInfo(next);
                nextDownload.bBook = info.bBook;
                nextDownload.bNewVerseFormat = info.bNewVerseFormat;
                nextDownload.execute(BART.BARTActivity.appUrl + next + "Android.zip", next + "Android.zip", next + " version", "version");
            }
            return;
        }
        BART.downloadFile = null;
        BART.bDownloading = false;
        if (callingActivity != null)
            callingActivity.downloadingFinished();
    }

    // Hands the unpacked app package to the system's installer.
    private void installApplication() {
        File apk = new File(BART.root, BART.BARTActivity.apkName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            BART.BARTActivity.startActivity(intent);
        } catch (Exception e) {
            BART.debug("DownloadFile", "Cannot start the installer for " + apk + ": " + e, Level.WARNING);
            BART.msg("Cannot install " + apk.getName());
        }
    }
}
