/*
 * Drives the app under Robolectric against a local UpdateServer on the port the app asks for
 * update lists. Each test starts the server with an app version (or null) and the version codes to
 * offer, starts the app through Device, then picks up the UpdateListActivity the app started for a
 * result and builds it with openedUpdateList. Rows are tapped by position through click, and
 * waitFor alternates idling the main looper with real sleeps so that download threads can hand
 * their results back. setUp clears BART's statics before every test, listController keeps the
 * latest list's controller so a test can drive its lifecycle, and tearDown stops whichever server
 * the test started.
 */
package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.SampleVersions;
import stubs.UpdateServer;

// The update list, downloads and removal against the update-server stand-in on app_url's port.
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Stays null in a test that starts no server, which is why tearDown checks it before stopping.
     */
    UpdateServer server;
    /**
     * Static because the static openedUpdateList fills it; it holds the most recently built list,
     * which the background test pauses, stops and destroys by hand.
     */
    static ActivityController<UpdateListActivity> listController;

    @Before
    public void setUp() throws Exception {
        UpdateServer.trustIt();
        // app statics outlive an activity; a new device starts with none of them set
        BART.requestingUpdate = false;
        BART.downloadFile = null;
        BART.bDownloading = false;
        // An empty string is also what the update-all test expects once every queued update has
        // finished.
        BART.updateVersionList = "";
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void emptyDeviceListsServerVersionsAndClickInstallsAndOpensTheFirst() throws Exception {
        // With null for the app version and no codes after it, the server offers the six codes
        // checked below and no APP row appears.
        server = UpdateServer.start(UpdateServer.PORT, null);
        BART bart = Device.start();
        UpdateListActivity list = openedUpdateList(bart);
        List<String> rows = list.versionList;
        // The names come back in alphabetical order, and list rows follow this order, so with
        // nothing installed (and no Update all header) row 3 is KJV.
        assertEquals(List.of("GNT", "HEB", "IMI", "KJV", "VUL", "WEB"), bart.versionUpdName);
        assertTrue(rows.toString(), rows.get(3).matches("KJV - King James Version install \\([0-9]+ KB\\)"));
        for (String row : rows) assertTrue(row, row.contains(" install ("));

        // Position 3 in the ListView matches index 3 of versionList only because no header is
        // shown for an empty device.
        click(list, 3);
        waitFor(() -> rows.get(3).endsWith("up to date"));
        // The zip is unpacked into the version's files and then deleted, so only the unpacked
        // files remain.
        assertTrue(new File(Device.appFolder(), "KJVVerse").exists());
        assertFalse(new File(Device.appFolder(), "KJVAndroid.zip").exists());
        assertFalse("the concordance is a download of its own", new File(Device.appFolder(), "KJVConc").exists());
        assertArrayEquals(new String[]{"KJV"}, BART.versionName);
        assertEquals("KJV", BART.mainView.version.version);
        assertNotNull("KJV opened", BART.mainView.version.verseFile);
        assertNull(BART.downloadFile);
        assertFalse(BART.bDownloading);
        Device.key(KeyEvent.KEYCODE_W);    // split screen: the lower pane shows it too
        assertTrue(BART.bSplitLayout);
        assertEquals("KJV", BART.mainViewLower.version.version);
        assertNotNull("KJV opened below", BART.mainViewLower.version.verseFile);

        // a second one is added beside it, while the first stays open
        click(list, 5);
        // Index 5 is WEB, the last of the six alphabetical names.
        waitFor(() -> rows.get(5).endsWith("up to date"));
        assertArrayEquals(new String[]{"KJV", "WEB"}, BART.versionName);
        assertEquals("KJV", BART.mainView.version.version);
    }

    @Test
    public void downloadShowsItsProgressAndStopCancelsIt() throws Exception {
        server = UpdateServer.start(UpdateServer.PORT, null, "KJV");
        // Slowing the transfer keeps the download running long enough for the progress text to
        // appear and for a second tap to reach the stop dialog.
        server.slow(200);
        BART bart = Device.start();
        UpdateListActivity list = openedUpdateList(bart);
        click(list, 0);
        // Progress reads like "12 of 340 KB"; the wait ends as soon as the first such text is
        // visible under row 0.
        waitFor(() -> progressText(list, 0).matches("[0-9]+ of [0-9]+ KB"));

        click(list, 0); // the running download: "Would you like to stop downloading?"
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_pc_OK_button).performClick();
        // downloadFile returning to null is what marks the download as finished or stopped.
        waitFor(() -> BART.downloadFile == null);
        // A stopped download leaves no partial KJV file behind, and the row goes back to offering
        // an install.
        assertEquals(0, Device.appFolder().list((folder, name) -> name.startsWith("KJV")).length);
        assertTrue(list.versionList.get(0), list.versionList.get(0).contains(" install ("));
        assertEquals(0, BART.versionName.length);
        assertFalse(BART.bDownloading);
    }

    @Test
    public void downloadCarriesOnWhenTheListIsLeftForTheBackground() throws Exception {
        server = UpdateServer.start(UpdateServer.PORT, null, "KJV");
        server.slow(100);
        BART bart = Device.start();
        UpdateListActivity list = openedUpdateList(bart);
        click(list, 0);
        // A full Back press, down then up, makes the list ask about the running download; the
        // neutral button lets it go on.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_pc_neutral_button).performClick();
        assertTrue(list.isFinishing());
        // Destroying the list here shows that the download does not depend on the activity: it
        // completes and registers KJV afterwards.
        listController.pause().stop().destroy();

        waitFor(() -> BART.downloadFile == null);
        assertArrayEquals(new String[]{"KJV"}, BART.versionName);
        assertTrue(new File(Device.appFolder(), "KJVVerse").exists());
    }

    @Test
    public void olderInstalledVersionIsListedAsUpdateAndUpdateAllUpdatesIt() throws Exception {
        server = UpdateServer.start(UpdateServer.PORT, null);
        // KJV, WEB and GNT are then made older than the server's copies, while IMI keeps the
        // server's date and so counts as up to date.
        SampleVersions.write(Device.appFolder(), "KJV", "WEB", "GNT", "IMI");
        // GNT keeps the same day and is one minute earlier (7:59 against 8:00), which shows the
        // comparison looks at the time as well as the date.
        File kjv = setDate("KJV", "1/15/2024", "12/31/2023"), gnt = setDate("GNT", "3/10/2024", "3/10/2024 7:59");
        setDate("WEB", "2/1/2024", "1/1/2024");
        // a check more than 30 days ago: the start asks for updates of what is installed
        Device.writeOptions("VersionNames=KJV,WEB,GNT,IMI", "Version=KJV", "CurrentVerse=Gen 1:1", "LastUpdate=1000");
        BART bart = Device.start();
        UpdateListActivity list = openedUpdateList(bart);
        List<String> rows = list.versionList;
        // Only installed versions are listed when the start asks for updates, so HEB and VUL,
        // which the server also offers, are absent.
        assertEquals(List.of("GNT", "IMI", "KJV", "WEB"), bart.versionUpdName);
        assertTrue(rows.get(2), rows.get(2).matches("KJV - King James Version update \\([0-9]+ KB\\)"));
        assertEquals("IMI - The Imitation of Christ up to date", rows.get(1));
        assertTrue(rows.get(0), rows.get(0).contains(" update ("));
        assertNotNull("Update all", list.updateAllButtonView);

        // With the Update all header shown, position 0 is the header rather than GNT, so this tap
        // starts the whole queue while versionList indexes stay unshifted.
        click(list, 0);
        // The download the header started; the second tap must not replace it.
        DownloadFile running = list.downloadFile;
        click(list, 0);     // again, while GNT downloads and KJV and WEB wait: nothing more to start
        assertSame(running, list.downloadFile);
        waitFor(() -> rows.get(0).endsWith("up to date") && rows.get(2).endsWith("up to date") && rows.get(3).endsWith("up to date"));
        Device.idle(500);    // the header's flash ends after the header is gone
        // The header is removed once nothing is left to update.
        assertNull(list.updateAllButtonView);
        // The rewritten version files carry the server's date and time again: 12:00 for KJV and
        // 8:00 for GNT.
        assertTrue(new String(Files.readAllBytes(kjv.toPath()), StandardCharsets.UTF_8).startsWith("KJV 1/15/2024 12:00"));
        assertTrue(new String(Files.readAllBytes(gnt.toPath()), StandardCharsets.UTF_8).startsWith("GNT 3/10/2024 8:00"));
        // The queue of versions waiting for update is emptied once the last one has finished.
        assertEquals("", BART.updateVersionList);
        assertFalse(BART.bDownloading);
    }

    @Test
    public void longPressRemovesInstalledVersionAndItsFiles() throws Exception {
        server = UpdateServer.start(UpdateServer.PORT, null);
        SampleVersions.write(Device.appFolder(), "KJV", "WEB");
        Device.writeOptions("VersionNames=KJV,WEB", "Version=KJV", "CurrentVerse=Gen 1:1", "LastUpdate=1000");
        BART bart = Device.start();
        UpdateListActivity list = openedUpdateList(bart);
        ListView view = list.findViewById(R.id.versions);

        // Position 1 is WEB: both installed versions are current, so no header shifts the rows.
        view.getOnItemLongClickListener().onItemLongClick(view, null, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // OK confirms the removal; the short idle lets the list and the statics be updated.
        dialog.findViewById(R.id.bt_pc_OK_button).performClick();
        Device.idle(100);

        // After removal the row offers an install again, this time without a size.
        assertEquals("WEB - World English Bible install", list.versionList.get(1));
        assertArrayEquals(new String[]{"KJV"}, BART.versionName);
        // Only WEB-prefixed files are gone; KJV's files and the options file are kept.
        String[] left = Device.appFolder().list((folder, name) -> name.startsWith("WEB"));
        assertEquals(0, left.length);
        assertTrue(new File(Device.appFolder(), "KJVVerse").exists());
        assertTrue(new File(Device.appFolder(), "BART.opt").exists());
    }

    @Test
    public void newerAppOnServerIsOfferedAndHandedToTheInstaller() throws Exception {
        // An app version of 9.0.0 on the server is treated as newer than this build, so an APP row
        // heads the list.
        server = UpdateServer.start(UpdateServer.PORT, "9.0.0", "KJV");
        BART bart = Device.start();
        UpdateListActivity list = openedUpdateList(bart);
        assertEquals(List.of("APP", "KJV"), bart.versionUpdName);
        assertTrue(list.versionList.get(0), list.versionList.get(0).matches("APP - BART application 9.0.0 install \\([0-9]+ KB\\)"));

        while (shadowOf(bart).getNextStartedActivity() != null) ; // the update list's own
        click(list, 0);
        // The installer intent is started only after the package has been downloaded, so the test
        // waits for it.
        waitFor(() -> shadowOf(bart).peekNextStartedActivity() != null);
        Intent install = shadowOf(bart).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Comparing File objects makes the check independent of how the path in the intent's data
        // is written out.
        assertEquals(new File(BART.root, "BARTAndroid.apk"), new File(install.getData().getPath()));
        assertTrue(new File(BART.root, "BARTAndroid.apk").exists());
    }

    @Test
    public void appNotNewerIsNotOfferedAndVersionForNewerAppSaysSo() throws Exception {
        // The server's app version equals this build's, so no APP row is offered.
        server = UpdateServer.start(UpdateServer.PORT, BuildConfig.VERSION_NAME, "KJV", "WEB");
        server.require("KJV", "1.10.0");
        server.require("WEB", BuildConfig.VERSION_NAME + ".0");
        BART bart = Device.start();
        UpdateListActivity list = openedUpdateList(bart);
        assertEquals(List.of("KJV", "WEB"), bart.versionUpdName);
        assertEquals("KJV - King James Version requires app version 1.10.0", list.versionList.get(0));
        assertTrue(list.versionList.get(1), list.versionList.get(1).contains(" install ("));
    }

    @Test
    public void concordanceDownloadGoesWhereTheConcordanceIsLookedFor() throws Exception {
        server = UpdateServer.start(UpdateServer.PORT, null, "KJV");
        BART bart = Device.start();
        // as the gloss editor asks for it
        DownloadFile download = new DownloadFile();
        download.versionName = "KJV";
        download.version = BART.mainView.version;
        download.execute(bart.appUrl + "KJVConcordance.zip", "KJVConcordance.zip", "KJV concordance", "concordance");
        // Both conditions are needed: the offset file can appear before the task reaches FINISHED.
        waitFor(() -> new File(BART.root, "KJVConcOfst").exists() && download.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(new File(BART.root, "KJVConc").length() > 0);
        assertFalse(new File(BART.root, "KJVConcordance.zip").exists());
        // A concordance download leaves bDownloading untouched.
        assertFalse("not a version download", BART.bDownloading);
    }

    @Test
    public void serverStoppedGivesTheFailedRow() throws Exception {
        // No server is started, so nothing answers on the port and the resource list cannot be
        // fetched; server stays null for tearDown.
        BART bart = Device.start();
        UpdateListActivity list = openedUpdateList(bart);
        assertTrue(bart.versionUpdName.isEmpty());
        assertEquals(List.of("Failed to download resource list - try again"), list.versionList);
        ListView view = list.findViewById(R.id.versions);
        // The listener reports the press as handled, yet the failure row stays the only row.
        assertTrue("a long press on it removes nothing", view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0));
    }

    // gives an installed version an older date than the server's
    static File setDate(String code, String date, String older) throws Exception {
        File f = new File(Device.appFolder(), code + "Version.txt");
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // Only the first " date time" match is replaced, and the old time goes with it; for
        // example " D 12:00" becomes " " plus older, whose time, if any, comes from older. If date
        // is not found, the file is left unchanged and the version stays current.
        Files.write(f.toPath(), text.replaceFirst(" " + date + " [0-9:]+", " " + older).getBytes(StandardCharsets.UTF_8));
        return f;
    }

    // the update list that GetUpdates opens for the app (request code BART.DO_UPDATES), started as
    // the system would
    static UpdateListActivity openedUpdateList(BART bart) {
        // The app starts the list only after the resource list has been fetched, so this waits for
        // the start request rather than expecting it at once.
        waitFor(() -> shadowOf(bart).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(bart).getNextStartedActivityForResult();
        assertEquals(BART.DO_UPDATES, started.requestCode);
        assertEquals(UpdateListActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume with the intent the app built.
        listController = Robolectric.buildActivity(UpdateListActivity.class, started.intent).setup();
        return listController.get();
    }

    // the progress message under a row, as shown
    static String progressText(UpdateListActivity list, int row) {
        ListView view = list.findViewById(R.id.versions);
        // Rows that are not laid out as children return "" so that waitFor keeps polling instead
        // of failing.
        if (view.getChildCount() <= row) return "";
        TextView msg = view.getChildAt(row).findViewById(R.id.progressMsg);
        // A hidden message counts as empty, whatever text it still holds.
        return msg.getVisibility() == View.VISIBLE ? msg.getText().toString() : "";
    }

    // a tap on a version's row (the "Update all" header, when shown, is row 0 and shifts the rest)
    static void click(UpdateListActivity list, int row) {
        ListView view = list.findViewById(R.id.versions);
        // Position and id are passed as the same number, and no row view is supplied.
        view.performItemClick(null, row, row);
    }

    // lets the downloads run on their threads while the main looper takes their results
    static void waitFor(BooleanSupplier done) {
        // Up to 800 rounds, each idling the main looper for 50 ms and sleeping 25 ms of real time,
        // so at least 20 seconds pass before giving up.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Device.idle(50);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the assertion below still decides the result.
                break;
            }
        }
        // The condition is checked once more so that a success reached in the last round still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
