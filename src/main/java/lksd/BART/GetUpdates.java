package lksd.BART;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the list of what the update server offers (appUrl + appName + "Versions.txt") and opens
 * UpdateListActivity with one row per entry. Each line of the list has the form of the first line
 * of a <V>Version.txt: "KJV 1/15/2024 12:00 <size of the zip in bytes>[ <app version>] <full name>".
 * For a version the app version is the oldest app that can read it; for the "APP" entry it is the
 * version of the app on offer. A failed fetch leaves the lists empty, which the activity shows as
 * its "Failed to download resource list" row.
 */
public class GetUpdates extends AsyncTask<String, Integer, String> {
    // The same pattern as getFullVersionList: code, M/D/Y date, hh:mm, size, optional app version, name.
    static final Pattern entryPattern = Pattern.compile("^(...) ([0-9]+)/([0-9]+)/([0-9]+) ([0-9]+):([0-9]+) ([0-9]+)( [0-9]+\\.[0-9]+\\.[0-9]+)?(\\ .*)$");

    public boolean bJustUpdates;

    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<String> rows = new ArrayList<>();

    public GetUpdates() {
    }

    @Override
    protected String doInBackground(String... params) {
        String listUrl = BART.BARTActivity.appUrl + BART.appName + "Versions.txt";
        BART.debug("GetUpdates", "Fetching " + listUrl, Level.INFO);
        ArrayList<String> lines = new ArrayList<>();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(listUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = br.readLine()) != null)
                    if (!line.trim().isEmpty())
                        lines.add(line.trim());
            }
        } catch (Exception e) {
            BART.debug("GetUpdates", "Failed to download resource list " + listUrl + ": " + e, Level.WARNING);
            return "failed";
        }

        for (String line : lines) {
            Matcher offered = entryPattern.matcher(line);
            if (!offered.find()) {
                BART.debug("GetUpdates", "Unknown entry: " + line, Level.WARNING);
                continue;
            }
            String code = offered.group(1);
            String size = formatSize(Long.parseLong(offered.group(7)));
            String appVersion = offered.group(8) == null ? "" : offered.group(8).trim();
            String row = code + " -" + offered.group(9) + " ";
            if (code.equals("APP")) {
                // The app itself is offered only where it is updated from the web (not a store
                // install) and only when the server has a newer app than this one.
                if (!BART.updateFromWeb || compareAppVersions(appVersion, BuildConfig.VERSION_NAME) <= 0)
                    continue;
                row += appVersion + " install (" + size + ")";
            } else {
                String installed = installedVersionLine(code);
                if (bJustUpdates && installed == null)
                    continue;
                if (compareAppVersions(appVersion, BuildConfig.VERSION_NAME) > 0)
                    row += "requires app version " + appVersion;
                else if (installed == null)
                    row += "install (" + size + ")";
                else {
                    Matcher current = entryPattern.matcher(installed);
                    // An installed version whose first line cannot be read is offered as an update.
                    if (!current.find() || compareDates(offered, current) > 0)
                        row += "update (" + size + ")";
                    else
                        row += "up to date";
                }
            }
            names.add(code);
            rows.add(row);
        }
        return "ok";
    }

    @Override
    protected void onPostExecute(String result) {
        // The lists are replaced here on the UI thread, where UpdateListActivity reads them.
        BART.BARTActivity.versionUpdName.clear();
        BART.BARTActivity.versionInfo.clear();
        BART.BARTActivity.versionUpdName.addAll(names);
        BART.BARTActivity.versionInfo.addAll(rows);
        Intent updateIntent = new Intent(BART.BARTActivity, UpdateListActivity.class);
        BART.BARTActivity.startActivityForResult(updateIntent, BART.DO_UPDATES);
    }

    // The first line of the installed <V>Version.txt, or null when the version is not on the device.
    private static String installedVersionLine(String code) {
        File folder = BART.BARTActivity.getVersionFolder(code + "Version.txt");
        if (folder == null)
            return null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(folder, code + "Version.txt")), "UTF-8"))) {
            String line = br.readLine();
            return line == null ? "" : line;
        } catch (IOException e) {
            BART.debug("GetUpdates", "Cannot read " + code + "Version.txt: " + e, Level.WARNING);
            return "";
        }
    }

    // Compares the dates (M/D/Y hh:mm, groups 2 to 6) of two version lines.
    private static int compareDates(Matcher a, Matcher b) {
        int[] order = {4, 2, 3, 5, 6}; // year, month, day, hour, minute
        for (int g : order) {
            int c = Integer.compare(Integer.parseInt(a.group(g)), Integer.parseInt(b.group(g)));
            if (c != 0)
                return c;
        }
        return 0;
    }

    // Compares dotted version numbers part by part ("1.10.0" > "1.9"); an empty one is the oldest.
    static int compareAppVersions(String a, String b) {
        String[] pa = a.isEmpty() ? new String[0] : a.split("\\.");
        String[] pb = b.isEmpty() ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Integer.compare(i < pa.length ? Integer.parseInt(pa[i]) : 0, i < pb.length ? Integer.parseInt(pb[i]) : 0);
            if (c != 0)
                return c;
        }
        return 0;
    }

    private static String formatSize(long bytes) {
        if (bytes >= 1024 * 1024)
            return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
        return ((bytes + 1023) / 1024) + " KB";
    }
}
