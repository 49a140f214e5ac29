/*
 * Shows the list of downloadable versions, each row carrying a status such as "install", "update
 * (" or "up to date". Lets the user start a download, queue more, cancel one, or long-press to
 * remove an installed version. Row text comes from BART.BARTActivity.versionInfo and abbreviations
 * from versionUpdName. Both are index-aligned with the adapter's items, and an optional "Update
 * all" header shifts ListView positions by one. Pending downloads are queued as a comma-separated
 * string in BART.updateVersionList, and currentEntry marks the row whose DownloadFile is running.
 * That DownloadFile reports back through updateProgress, setProgressMax, downloadFinished and
 * downloadingFinished, and onCreate reattaches to any download already held in BART.downloadFile.
 */
package lksd.BART;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class UpdateListActivity extends Activity {
    /**
     * When false, createUpdateAllButtonIfUpdates never adds the header. updateAllButtonView then
     * stays null, so every "subtract one for the header" step in the click handlers is skipped.
     */
    private static final boolean bUsingUpdateAll = true;

    /**
     * Passed to each DownloadFile as its callingActivity. onDestroy clears it only while it still
     * points at the instance being destroyed, so a newer instance keeps its own value.
     */
    private static UpdateListActivity updateActivity = null; // The running instance of this activity.

    /**
     * Index into items and versionUpdName of the row whose download is running or about to start;
     * -1 means none has been chosen yet. The adapter calls made from the download callbacks all
     * use this index.
     */
    private int currentEntry = -1;

    private CustomListAdapter mVersionListArrayAdapter;

    /**
     * Set by getView when the row at currentEntry is bound, so it follows view recycling.
     * updateProgress and setProgressMax also write to it directly so the visible bar changes
     * without waiting for a rebind.
     */
    private ProgressBar currentProgressBar = null;

    private final int pressedColor = Color.parseColor("#ffffcc00"); // Yellow
    private ListView versionListView = null;
    /**
     * Non-null exactly while the "Update all" header row is in the list. Click positions are then
     * one higher than item indexes: list position 0 is the header and position 1 is item 0.
     */
    TextView updateAllButtonView = null;

    /**
     * The same list object is handed to the adapter as its items, so a change made through either
     * reference changes both.
     */
    final ArrayList<String> versionList = new ArrayList<>();

    /**
     * True while this screen owns a running download; queued entries are kept in
     * BART.updateVersionList. It decides whether a row click queues or starts a download, and
     * whether leaving the screen asks first.
     */
    private boolean bDownloading = false;
    public DownloadFile downloadFile = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BART.debug("UpdateListActivity", "UpdateListActivity onCreate", Level.INFO);
        // Registered before the list is built so code that looks up BART.currentActivity or the
        // static instance during setup finds this activity.
        updateActivity = this;
        BART.currentActivity = updateActivity;

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); //This and next must be before call setContentView
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); //Note this flag is set before setContentView() is called.
        setContentView(R.layout.version_list);
        // Default result for whoever started this activity; no other call in this class changes
        // it.
        setResult(Activity.RESULT_CANCELED);

        // Must run before the listeners below because it assigns versionListView and
        // mVersionListArrayAdapter.
        initListView(versionList);

        // Long-press removes an installed version. With the header present, long-pressing list
        // position 2 maps to item 1; long-pressing the header itself does nothing.
        versionListView.setOnItemLongClickListener((a, v, position, id) -> {
            if (updateAllButtonView != null) {
                if (position == 0)
                    // "Update all"
                    return true;
                else
                    position--;
            }
            // The row shown when the resource list could not be loaded names no version.
            if (mVersionListArrayAdapter.items.get(position).startsWith("Failed to download resource list"))
                return true;
            // versionUpdName is index-aligned with items, so the adjusted position yields the
            // abbreviation for the pressed row.
            String versionName = BART.BARTActivity.versionUpdName.get(position);
            if (versionName.equals("Update all"))
                // "Update all" is not a version and cannot be removed.
                return true;
            if (! BART.versionExists(versionName)) {
                BART.alert("Remove version", "Cannot remove this version because it doesn't exist on this device.");
                return true;
            }

            // Only the OK ("Yes") button gets a listener here; the other buttons keep whatever
            // behaviour doDialog gives them.
            final Dialog dialog = BART.doDialog("Remove Version " + versionName,
                    "Are you sure you want to remove version " + versionName,
                    "Yes", "", "No", false);
            final Button okButton = dialog.findViewById(R.id.bt_pc_OK_button);

            final EditText answerEditText = dialog.findViewById(R.id.et_pc_forDialog);

            okButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If removal reports failure, the dialog closes and the row text is left as it
                    // was.
                    if (! BART.BARTActivity.removeVersion(versionName)) {
                        dialog.dismiss();
                        return;
                    }

                    // Rewrites the first row starting with the abbreviation so it offers
                    // installation again. A row ending in "up to date" gets "install" instead, and
                    // otherwise every "update (" becomes "install (", which keeps the
                    // parenthesised part.
                    for (int i = 0; i < versionList.size(); i++) {
                        if (versionList.get(i).startsWith(versionName)) {
                            String name = versionList.get(i);
                            if (name.endsWith("up to date"))
                                name = name.replaceAll("up to date", "install");
                            else
                                name = name.replaceAll("update \\(", "install (");
                            versionList.set(i, name);
                            mVersionListArrayAdapter.items.set(i, name);
                            mVersionListArrayAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    // Forces visible rows to rebind so the new text and colour show at once.
                    versionListView.invalidateViews();
                    BART.titleBar.recreateTitleBar();
                    dialog.dismiss();
                }
            });

            return true;
        });
        // If a download is already running, attach this activity to it and show the queued downloads.
        if (BART.downloadFile != null) {
            BART.msg("Currently downloading " + BART.downloadFile.versionName);
            downloadFile = BART.downloadFile;
            // Sets currentEntry to the row of the running download and scrolls it into view, so
            // later progress callbacks update that row.
            setIndex(BART.downloadFile.versionName);
            // A non-empty queue means more downloads follow. Each row still showing "update ("
            // whose abbreviation occurs in the queue string gets a waiting bar, the same marking
            // clickedOn gives it when queueing.
            if (!BART.updateVersionList.equals("")) {
                if (BART.BARTActivity.versionUpdName != null && BART.BARTActivity.versionUpdName.size() > 0 &&
                        BART.BARTActivity.versionInfo != null && BART.BARTActivity.versionInfo.size() > 0) {
                    int i = 0;
                    for (String vRef : BART.BARTActivity.versionUpdName) {
                        if (mVersionListArrayAdapter.items.get(i).contains("update (")) {
                            if (BART.updateVersionList.contains(vRef)) {
                                mVersionListArrayAdapter.setProgressMax(i, 100);
                                mVersionListArrayAdapter.updateProgress(i, 0, "Waiting to download...");
                            }
                        }
                        i++;
                    }
                }
                // Queued work already exists, so "Update all" is disabled to keep the queue from
                // being rebuilt.
                if (updateAllButtonView != null)
                    updateAllButtonView.setEnabled(false);
            }

            // Both references are pointed at this screen so callbacks from the running download
            // reach these rows as inline progress bars instead of elsewhere.
            downloadFile.callingActivity = updateActivity;
            downloadFile.bInlineProgressBar = true;
            bDownloading = true;
            BART.downloadFile.callingActivity = updateActivity;
            BART.downloadFile.bInlineProgressBar = true;
        }
        else {
            // No download is running, so any leftover queue from an earlier screen is discarded
            // before the user can add entries.
            BART.updateVersionList = "";
        }
    }

    /**
     * Rows come from versionInfo only when versionUpdName is non-empty; otherwise one error row is
     * shown, and clicking it leaves the screen. The list must be filled before the adapter is
     * built, because the adapter sizes its per-row progress lists from it at construction.
     */
    void initListView(ArrayList<String> list) {
        list.clear();
        // Add the name/status to main/startup activity.
        if (BART.BARTActivity != null && BART.BARTActivity.versionUpdName != null && BART.BARTActivity.versionUpdName.size() > 0)
            list.addAll(BART.BARTActivity.versionInfo);
        else
            // Error getting the resource list - add error message.
            list.add("Failed to download resource list - try again");

        // create the adapter
        mVersionListArrayAdapter = new CustomListAdapter(this, R.layout.custom_list_with_progressbar, list);

        // Title bar
        TextView titleBarTextView = findViewById(R.id.title_versions);
        titleBarTextView.setText("Updates");
        // The old background is cleared before the themed title drawable is applied.
        titleBarTextView.setBackgroundDrawable(null);
        titleBarTextView.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
        titleBarTextView.setTextColor(Theme.colorTitleBarText);
        titleBarTextView.setVisibility(View.VISIBLE);

        versionListView = findViewById(R.id.versions);
        versionListView.setOnItemClickListener(mVersionListClickListener);
        versionListView.setBackgroundColor(Theme.colorBackground);
        versionListView.setCacheColorHint(Theme.colorBackground);

        // Runs before setAdapter; on older Android versions a header can only be added while no
        // adapter is set.
        createUpdateAllButtonIfUpdates();

        // Set the ArrayAdapter as the ListView's adapter.
        versionListView.setAdapter(mVersionListArrayAdapter);
    }

    // The button adds a header entry to the list.
    private void createUpdateAllButtonIfUpdates() {
        // Drops any existing header first, so repeated calls never stack two headers and the
        // header disappears once no row offers an update.
        if (updateAllButtonView != null) {
            versionListView.removeHeaderView(updateAllButtonView);
            updateAllButtonView = null;
        }
        if (BART.BARTActivity == null || BART.BARTActivity.versionInfo == null)
            return;
        boolean bHasUpdates = false;
        // The header is only worth showing when at least one versionInfo row contains "update (".
        for (String text : BART.BARTActivity.versionInfo) {
            if (text.contains("update (")) {
                bHasUpdates = true;
                break;
            }
        }
        if (! bHasUpdates) {
            return;
        }
        if (bUsingUpdateAll) {
            // The header view is created with BART.BARTActivity as its context, not this activity.
            updateAllButtonView = new TextView(BART.BARTActivity);
            updateAllButtonView.setTextSize(24);
            updateAllButtonView.setPadding(20, 20, 0, 20);
            updateAllButtonView.setTextColor(Color.BLACK);
            updateAllButtonView.setBackgroundColor(Color.argb(255, 255, 225, 225)); // light red
            updateAllButtonView.setText("Update all");
            updateAllButtonView.setClickable(false); // Clicks are handled by the list's item click listener
            versionListView.addHeaderView(updateAllButtonView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores the main activity as current and detaches from the download. The download keeps
        // going, but its callbacks no longer target a destroyed screen.
        if (updateActivity == this)
            updateActivity = null;
        BART.currentActivity = BART.BARTActivity;
        BART.debug("UpdateListActivity", "UpdateListActivity onDestroy", Level.INFO);
        if (bDownloading && downloadFile != null) {
            downloadFile.callingActivity = null;
            downloadFile.bInlineProgressBar = false;
        }
    }
    //============================== Keys ==================================================

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of BACK or ESCAPE is tracked and consumed. Tracking is what makes
        // onKeyUp see isTracking() and lets a held BACK reach onKeyLongPress.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
                && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Exits only for a tracked key-up that wasn't canceled. The method returns true for every
        // key-up, so none reach the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
                && event.isTracking() && !event.isCanceled()) {
            exitUpdates();
        }
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        // A held BACK exits as well; ESCAPE has no long-press handling here.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            exitUpdates();
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * While downloading, asks first. "Stop" sets the cancel flag and leaves, and "BackGnd" leaves
     * the download running after re-verifying versions. The third button has no listener set here.
     * With no download, versions are re-verified (if the main activity exists) and the screen
     * closes.
     */
    private void exitUpdates() {
        if (bDownloading) {
            final Dialog dialog = BART.doDialog("Updates - download in progress",
                    "Would you like to stop downloading and exit or continue downloading in the background?",
                    "Stop", "BackGnd", "Cancel", false);
            final Button okButton = dialog.findViewById(R.id.bt_pc_OK_button);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "Stop" flags the download to cancel, clears bDownloading and leaves the
                    // screen.
                    downloadFile.bCancelDownload = true;
                    bDownloading = false;
                    dialog.dismiss();
                    finish();
                }
            });
            final Button neutralButton = dialog.findViewById(R.id.bt_pc_neutral_button);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    BART.BARTActivity.verifyVersions();
                    BART.msg("Downloading in the background");
                    finish();
                }
            });
        } else {
            if (BART.BARTActivity != null)
                BART.BARTActivity.verifyVersions();
            finish();
        }
    }

    /**
     * Maps a list click to clickedOn. Position 0 with a header means "Update all"; otherwise the
     * header offset is removed and the first three characters of the row give the abbreviation, so
     * a row "ABC ..." yields "ABC".
     */
    private final AdapterView.OnItemClickListener mVersionListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> itemClicked, View view, int clickedInx, long id) {
            BART.debug("UpdateListActivity", "OnItemClickListener", Level.INFO);
            if (updateAllButtonView != null && clickedInx == 0) {
                updateAllButtonView.setEnabled(false); // non-clickable while downloading.
                clickedOn(0, "Update all");
                giveVisualFeedbackUpdateAll();
            }
            else {
                if (updateAllButtonView != null)
                    clickedInx--;
                // The error row shown when the resource list failed has no version behind it, so
                // clicking it just leaves the screen.
                if (mVersionListArrayAdapter.items.get(clickedInx).startsWith("Failed to download resource list")) {
                    exitUpdates();
                }
                else {
                    // Needs the row text to be at least three characters long, or substring
                    // throws.
                    String abbrev = mVersionListArrayAdapter.items.get(clickedInx).substring(0, 3); // 3-letter abbreviation
                    clickedOn(clickedInx, abbrev);
                    giveVisualFeedback(clickedInx);
                }
            }
        }
    };

    /*  Called when the user clicks on update all or an entry in the list i.e. on download or stop download.
        clickedInx is the index in versionList which is the same as versionUpdName.
     */
    private void clickedOn(final int clickedInx, final String abbrev) { // abbrev is the three character abbreviated name or "Update all" or "APP".
        // The version name is only looked up when the index is in range, so the log line itself
        // can't throw.
        BART.debug("UpdateListActivity", "clickedOn " + clickedInx + " " + abbrev + " " +
                (BART.BARTActivity.versionUpdName != null && clickedInx < BART.BARTActivity.versionUpdName.size() ? BART.BARTActivity.versionUpdName.get(clickedInx) : ""), Level.INFO);
        // Builds the queue from every row showing "update (" that isn't queued yet and isn't the
        // running download. Take an empty queue, nothing running, and items 1 and 3 ("AAA" and
        // "CCC") updatable. The queue becomes "AAA,CCC," with currentEntry 1, then "AAA" is
        // popped, leaving "CCC,", and started.
        if ("Update all".equals(abbrev)) {
            // A running download keeps its row; the entries are queued behind it.
            if (!bDownloading)
                currentEntry = -1;
            int i = 0;
            for (String vRef : BART.BARTActivity.versionUpdName) {
                if (mVersionListArrayAdapter.items.get(i).contains("update (")) {
                    // The queue check uses contains on the whole string, so it matches any
                    // occurrence of the abbreviation text.
                    if (!BART.updateVersionList.contains(vRef) && !(bDownloading && i == currentEntry)) {
                        BART.updateVersionList += vRef + ",";
                        if (currentEntry < 0) {
                            smoothScrollToPosition(versionListView, i);
                            currentEntry = i;
                        }
                        mVersionListArrayAdapter.setProgressMax(i, 100);
                        mVersionListArrayAdapter.updateProgress(i, 0, "Waiting to download...");
                    }
                }
                i++;
            }

            // While a download runs, the new entries just wait in BART.updateVersionList. The
            // running download starts the queued ones in turn.
            if (bDownloading)
                updateAllButtonView.setEnabled(false); // the running download starts the queued ones in turn
            else if (!BART.updateVersionList.equals("")) {
                final String verName = BART.updateVersionList.split(",")[0];
                // Remove verName from BART.updateVersionList
                BART.updateVersionList = BART.updateVersionList.replaceAll("^" + verName + ",", "");
                startDownload(verName);
                updateAllButtonView.setEnabled(false); // Disable
            }
            else {
                BART.msg("Nothing to update");
            }
        }

        else if ("APP".equals(abbrev)) {
            // The app download uses the same URL pattern as a version, "Android.zip" appended to
            // the name. It gets its own DownloadFile, not stored in downloadFile, and doesn't set
            // bDownloading, so it isn't tracked by this screen.
            final String sBaseLocFileName = BART.BARTActivity.appUrl + BART.appName + "Android.zip";
            final DownloadFile dl = new DownloadFile();
            dl.execute(sBaseLocFileName, BART.appName + "Android.zip", BART.appName + " Application", "application");
        }
        
        else {
            // Rows marked "requires app version" can't be downloaded until the app itself is
            // updated.
            if (BART.BARTActivity.versionInfo != null && BART.BARTActivity.versionInfo.get(clickedInx).contains("requires app version")) {
                BART.alert("Please Update App", "This resource is not supported by the installed version of this app. Please update the app first and then download.");
            }
            else if (bDownloading) {
                BART.debug("Click " + abbrev + " while downloading");
                if (downloadFile.versionName.equals(abbrev)) {
                    BART.debug(abbrev + " is being downloaded. Ask whether to stop");
                    final Dialog dialog = BART.doDialog("Updates - download in progress", "Would you like to stop downloading?",
                            "Stop", "", "Continue", false);
                    final Button okButton = dialog.findViewById(R.id.bt_pc_OK_button);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadFile.bCancelDownload = true;
                            bDownloading = false;
                            BART.msg("Download cancelled");
                            dialog.dismiss();
                        }
                    });
                }
                else {
                    // Queue entries are stored as "ABC," so the comma stops a shorter name from
                    // matching inside a longer one.
                    if (BART.updateVersionList.contains(abbrev + ",")) {
                        BART.debug("Unqueue download of " + clickedInx + " " + abbrev);
                        // replaceAll removes every occurrence, so a name queued twice is fully
                        // unqueued.
                        BART.updateVersionList = BART.updateVersionList.replaceAll(abbrev + ",", "");
                        // Remove the progress bar for clickedInx
                        mVersionListArrayAdapter.progressMsg.set(clickedInx, "");
                        mVersionListArrayAdapter.hideProgress(clickedInx);
                    }
                    else {
                        BART.debug("Request to add " + abbrev + " to download queue");
                        // Is the resource asked for already up to date? Ask whether to still download it.
                        if (mVersionListArrayAdapter.items.get(clickedInx).contains("up to date")) {
                            BART.debug(abbrev + " is up to date. Ask whether to download");
                            final Dialog dialog = BART.doDialog("Updates", "The entry " + abbrev + " is already up to date. Would you like to update anyway?",
                                    "Update", "", "Cancel", false);
                            final Button okButton = dialog.findViewById(R.id.bt_pc_OK_button);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    BART.debug("Queue download of " + currentEntry + " " + abbrev);
                                    BART.updateVersionList += abbrev + ",";
                                    mVersionListArrayAdapter.setProgressMax(clickedInx, 100);
                                    mVersionListArrayAdapter.updateProgress(clickedInx, 0, "Waiting to download...");
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            BART.debug("Queue download of " + currentEntry + " " + abbrev);
                            BART.updateVersionList += abbrev + ",";
                            mVersionListArrayAdapter.setProgressMax(clickedInx, 100);
                            mVersionListArrayAdapter.updateProgress(clickedInx, 0, "Waiting to download...");
                        }
                    }
                }
                // Rebinds the visible rows so the changed bars and messages show.
                versionListView.invalidateViews();
            } else {
                // Nothing is running, so the chosen entry starts at once. An up-to-date entry is
                // confirmed first through a dialog.
                BART.debug("Request to download " + clickedInx + " " + abbrev);
                // Is the resource asked for already up to date? Ask whether to still download it.
                if (mVersionListArrayAdapter.items.get(clickedInx).contains("up to date")) {
                    BART.debug(abbrev + " is up to date. Ask whether to download");
                    final Dialog dialog = BART.doDialog("Updates", "The entry " + abbrev + " is already up to date. Would you like to update anyway?",
                            "Update", "", "Cancel", false);
                    final Button okButton = dialog.findViewById(R.id.bt_pc_OK_button);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BART.debug("Download " + clickedInx + " " + abbrev);
                            startDownload(abbrev);
                            dialog.dismiss();
                        }
                    });
                }
                else {
                    BART.debug("Download " + clickedInx + " " + abbrev);
                    startDownload(abbrev);
                }
            }
        }
    }

    // Start a download of the given version using DownloadFile.
    void startDownload(String abbreviation) {
        // Builds the URL from appUrl plus the abbreviation and "Android.zip": "ABC" gives appUrl +
        // "ABCAndroid.zip". The loop sets currentEntry to the last row whose abbreviation matches;
        // with no match it keeps its previous value.
        BART.debug("Starting download of " + abbreviation);
        // Find the index of the version in versionUpdName
        final String sBaseLocFileName = BART.BARTActivity.appUrl + abbreviation + "Android.zip";
        for (int i = 0; i < BART.BARTActivity.versionUpdName.size(); i++) {
            if (abbreviation.equals(BART.BARTActivity.versionUpdName.get(i))) {
                currentEntry = i;
            }
        }
        // Progress 0 with an empty message makes the row's bar visible and determinate before the
        // first callback arrives.
        mVersionListArrayAdapter.setProgressMax(currentEntry, 100);
        mVersionListArrayAdapter.updateProgress(currentEntry, 0, "");
        // When the row is the last one, the list is scrolled down so its bar is on screen.
        if (currentEntry >= mVersionListArrayAdapter.getCount() - 1) {
            versionListView.smoothScrollToPosition(versionListView.getMeasuredHeight());
        }
        mVersionListArrayAdapter.notifyDataSetChanged();
        versionListView.invalidateViews();
        versionListView.invalidate();

        // The DownloadFile is fully configured before execute, since it reads callingActivity,
        // versionRoot and the format flags while running.
        downloadFile = new DownloadFile();
        downloadFile.bInlineProgressBar = true;
        downloadFile.callingActivity = updateActivity;
        downloadFile.versionName = abbreviation;
        File versionRoot = BART.BARTActivity.getVersionFolder(abbreviation + "Version.txt");
        // When no folder is found for "<abbrev>Version.txt", the download goes under BART.root.
        if (versionRoot == null) versionRoot = BART.root;
        downloadFile.versionRoot = versionRoot;
        VersionInfo versionInfo = new VersionInfo(abbreviation);
        downloadFile.bBook = versionInfo.bBook;
        downloadFile.bNewVerseFormat = versionInfo.bNewVerseFormat;
        // bDownloading is set before execute so a click arriving during the download is queued
        // rather than starting a second one. The execute arguments are URL, zip name, display
        // label and kind.
        bDownloading = true; // The last argument "version" indicates this is a version download, not the APP.
        downloadFile.execute(sBaseLocFileName, BART.BARTActivity.versionUpdName.get(currentEntry) + "Android.zip", BART.BARTActivity.versionUpdName.get(currentEntry) + " version", "version");
    }

    /**
     * Runs the row update on the UI thread. On success the trailing status of both the adapter row
     * and versionInfo is turned into "up to date": "ABC x update (2.0)" becomes "ABC x up to
     * date", and a trailing "install" does the same. The bar is then hidden with -2 and the header
     * rebuilt, which removes it once no "update (" rows remain.
     */
    void downloadFinished(boolean bSuccess) {
        // Called at the end of a download.
        try {
            BART.BARTActivity.runOnUiThread(() -> {
                if (bSuccess) {
                    // update the version description and indexes.
                    mVersionListArrayAdapter.items.set(currentEntry, mVersionListArrayAdapter.items.get(currentEntry)
                            .replaceAll("install \\([^)]*\\)$", "up to date").replaceAll("update \\([^)]*\\)$", "up to date")
                            .replaceAll("install$", "up to date").replaceAll("update$", "up to date"));
                    BART.BARTActivity.versionInfo.set(currentEntry, BART.BARTActivity.versionInfo.get(currentEntry)
                            .replaceAll("install \\([^)]*\\)$", "up to date").replaceAll("update \\([^)]*\\)$", "up to date")
                            .replaceAll("install$", "up to date").replaceAll("update$", "up to date"));
                }
                mVersionListArrayAdapter.updateProgress(currentEntry, -2, "");
                createUpdateAllButtonIfUpdates();
                ListView versionListView = findViewById(R.id.versions);
                versionListView.invalidateViews();
                versionListView.invalidate();
            });
        } catch (Exception exception) {
            BART.debug("BART UpdateListActivity", "downloadFinished Exception: " + exception.toString(), Level.WARNING);
        }
    }

    /**
     * Highlights a row by item index, which matches getView's position since the header is not in
     * the adapter. After 250 ms it clears the highlight by resetting the index to -1 and
     * rebinding.
     */
    void giveVisualFeedback(int listIndex) {
        mVersionListArrayAdapter.hilightedInx = listIndex;
        final ListView listView = findViewById(R.id.versions);
        listView.invalidateViews();
        listView.invalidate();
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> {
                    mVersionListArrayAdapter.hilightedInx = -1;
                    listView.invalidateViews();
                    listView.invalidate();
                }, 250
        );
    }

    /**
     * Flashes the header in pressedColor for 250 ms, then sets it to white rather than back to its
     * light red.
     */
    void giveVisualFeedbackUpdateAll() {
        final ListView listView = findViewById(R.id.versions);
        updateAllButtonView.setBackgroundColor(pressedColor);
        mVersionListArrayAdapter.hilightedInx = -1;
        listView.invalidateViews();
        listView.invalidate();
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> {
                    // The header may have been removed during the delay by
                    // createUpdateAllButtonIfUpdates.
                    if (updateAllButtonView != null)  // gone once the last update has finished
                        updateAllButtonView.setBackgroundColor(Color.WHITE);
                    listView.invalidateViews();
                    listView.invalidate();
                }, 250
        );
    }

    /**
     * Last matching row wins. With no match, currentEntry and the scroll position are left
     * unchanged.
     */
    void setIndex(String abbrev) {
        for (int i = 0; i < BART.BARTActivity.versionUpdName.size(); i++) {
            if (abbrev.equals(BART.BARTActivity.versionUpdName.get(i))) {
                currentEntry = i;
                smoothScrollToPosition(versionListView, i);
            }
        }
    }

    /**
     * Called by the running download. The value goes into the adapter's list for the next rebind
     * and straight onto the cached bar for an immediate change. Errors are only logged.
     */
    void updateProgress(final int progress, String progressMessage) {
        try {
            mVersionListArrayAdapter.updateProgress(currentEntry, progress, progressMessage);
            if (currentProgressBar != null)
                 currentProgressBar.setProgress(progress);
        } catch (Exception exception) {
            BART.debug("BART UpdateListActivity", "updateProgress " + exception.toString(), Level.WARNING);
        }
    }

    /**
     * Posted to the UI thread because it touches views. A bad currentEntry (for example -1 before
     * a row is chosen) is caught and logged with the list size, and the bars and views are still
     * refreshed.
     */
    void setProgressMax(final int max) {
        try {
            BART.BARTActivity.runOnUiThread(() -> {
                try {
                    mVersionListArrayAdapter.setProgressMax(currentEntry, max);
                } catch (Throwable exception) {
                    Log.i("BART UpdateListActivity",
                            "setProgressMax currentEntry=" + currentEntry + " size=" + mVersionListArrayAdapter.items.size() + " Error: " + exception);
                }
                if (currentProgressBar != null) {
                    currentProgressBar.setMax(max);
                    currentProgressBar.setMinimumHeight(10);
                }
                ListView versionListView = findViewById(R.id.versions);
                versionListView.invalidateViews();
                versionListView.invalidate();

            });
        } catch (Exception exception) {
            BART.debug("BART UpdateListActivity", "setProgressMax " + exception.toString(), Level.WARNING);
        }
    }

    void downloadingFinished() {
        try {
            BART.debug("BART UpdateListActivity", "downloadingFinished", Level.INFO);
            // bDownloading stays true while queued entries remain, so later clicks keep queueing
            // instead of starting a parallel download.
            if (BART.updateVersionList.equals("")) {
                bDownloading = false;
            }
            int noOfUpdates = 0;
            // Every row's bar is hidden with -2, and the rows still offering an update are
            // counted.
            for (int i = 0; i < mVersionListArrayAdapter.items.size(); i++) {
                mVersionListArrayAdapter.updateProgress(i, -2, "");
                if (mVersionListArrayAdapter.items.get(i).contains("update ("))
                    noOfUpdates++;
            }
            // With no updates left and item 0 equal to "Update all", that entry is removed from
            // versionUpdName, versionInfo and the adapter together so the three stay
            // index-aligned.
            if (noOfUpdates <= 0) {
                if (mVersionListArrayAdapter.items.get(0).equals("Update all")) {
                    BART.BARTActivity.versionUpdName.remove(0);
                    BART.BARTActivity.versionInfo.remove(0);
                    mVersionListArrayAdapter.removeEntry();
                }
            }
            final ListView versionListView = findViewById(R.id.versions);
            versionListView.invalidateViews();
            versionListView.invalidate();
        } catch (Exception exception) {
            BART.debug("BART UpdateListActivity", "downloadFinished " + exception.toString(), Level.WARNING);
        }
    }

    /**
     * Checks run in order, so a row ending "up to date" is white whatever else it contains. Update
     * rows and "Update all" are light red, "requires app version" rows are white, and everything
     * else, such as rows offering an install, is pale green.
     */
    private int getColor(String rowText) {
        if (rowText.endsWith("up to date")) {
            return Color.WHITE;
        } else if (rowText.matches("update \\([^)]*\\)$")) {
            return Color.argb(255, 255, 225, 225); // light red
        } else if (rowText.contains("update (") || rowText.equals("Update all")) {
            return Color.argb(255, 255, 225, 225); // light red
        } else if (rowText.contains("requires app version")) {
            return Color.WHITE;
        } else {
            return Color.argb(255, 225, 255, 225);
        }
    }

    // This is the class used to layout an element in the ListView.
    private class CustomListAdapter extends ArrayAdapter {
        private final Context mContext;
        private final int id;
        private final List<String> items; // This is the data for the list - also available in the calling activity.
        private final List<Integer> progressList; // This is the value of the progressbar
        private final List<Integer> progressMax; // This is the maximum for the progressbar
        private final List<String> progressMsg; // This is the progress bar text - usually "" or "Waiting to download..."
        /**
         * Item index drawn in pressedColor by getView; -1 means no row is highlighted.
         */
        private int hilightedInx = -1;

        public CustomListAdapter(Context context, int textViewResourceId, List<String> lst) {
            super(context, textViewResourceId, lst);
            mContext = context;
            id = textViewResourceId;  // Layout resource of a list entry.
            items = lst;
            progressList = new ArrayList<>();
            progressMax = new ArrayList<>();
            progressMsg = new ArrayList<>();
            // Each row starts with its bar hidden, a maximum of 100 and no message.
            for (int i = 0; i < lst.size(); i++) {
                progressList.add(-2);
                progressMax.add(100);
                progressMsg.add("");
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View mView;
            // - create a new view.
            if (convertView == null) {
                final LayoutInflater layoutInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mView = layoutInflator.inflate(id, null);
            } else {
                mView = convertView;
            }

            // Get text view for the list entry.
            final UpdateTextView mTextView = mView.findViewById(R.id.update_textView);
            final  ProgressBar mProgressBar = mView.findViewById(R.id.progressBarInUpdateList);
            final TextView progressMsgView = mView.findViewById(R.id.progressMsg);
            mTextView.performClick();
            // The text to display
            if (items.get(position) != null) {
                mTextView.setTextColor(Color.BLACK);
                mTextView.setText(items.get(position));

                // Set color.
                String rowText = items.get(position);
                // Colour highlighted items yellow
                if (mTextView.isPressed()) {
                    mTextView.setBackgroundColor(pressedColor);
                } else if (hilightedInx == position) {
                    mTextView.setBackgroundColor(pressedColor);
                } else {
                    mTextView.setBackgroundColor(getColor(rowText));
                    if (rowText.contains("requires app version")) {
                        mTextView.setTextColor(Color.GRAY);
                    }
                }
            }
            if (progressList.get(position) != null) {
                // Any value of -1 or more shows the bar; -1 also switches it to indeterminate. The
                // bar bound for currentEntry becomes currentProgressBar, so the cached bar changes
                // as views are recycled.
                if (progressList.get(position) >= -1) {
                    mProgressBar.setProgress(progressList.get(position));
                    mProgressBar.setEnabled(true);
                    mProgressBar.setIndeterminate(progressList.get(position) == -1);
                    mProgressBar.setMax(progressMax.get(position));
                    mProgressBar.setVisibility(View.VISIBLE);
                    if (position == currentEntry) {
                        currentProgressBar = mProgressBar;
                    }
                } else {
                    mProgressBar.setVisibility(View.GONE);
                }
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
            // Show progress message
            if (progressMsg.get(position) != null) {
                if (!progressMsg.get(position).equals("")) {
                    progressMsgView.setText(progressMsg.get(position));
                    progressMsgView.setVisibility(View.VISIBLE);
                } else {
                    progressMsgView.setVisibility(View.GONE);
                }
            } else {
                progressMsgView.setVisibility(View.GONE);
            }
            return mView;
        }

        // Set the maximum of the progress bar at position index.
        void setProgressMax(int index, int max) {
            progressMax.set(index, max);
            // The stored values reach the ProgressBar only when getView runs again, which this
            // notify triggers for visible rows.
            this.notifyDataSetChanged();
        }

        // update the value of the progress bar for position: -1 for indeterminate, below -1 hides it.
        void updateProgress(int position, int progress, String msg) {
            progressList.set(position, progress);
            progressMsg.set(position, msg); // Message to display in ProgressMessage view
            this.notifyDataSetChanged();
        }

        // Hide the progress bar for position.
        void hideProgress(int position) {
            progressList.set(position, -2);
            this.notifyDataSetChanged();
        }

        /**
         * Removes row 0 from all four lists at once to keep them aligned. Because items is shared,
         * versionList shrinks too.
         */
        void removeEntry() {
            items.remove(0);
            progressList.remove(0);
            progressMax.remove(0);
            progressMsg.remove(0);

            this.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing when the row's view is on screen with its top at or below the list's top.
     * Otherwise it posts a smooth scroll to that row. A one-shot listener waits for the scroll to
     * go idle, removes itself and then calls setSelection so the list lands exactly on the row.
     * The listener replaces any scroll listener already set, and the bare Handler needs a thread
     * with a Looper.
     */
    public static void smoothScrollToPosition(final AbsListView view, final int position) {
        View child_at_position = getChildAtPosition(view, position);
        if (child_at_position != null) {
            int top = child_at_position.getTop();
            if (top == 0 || top > 0) {
                // Already visible at a good position.
                return;
            }
        }
        view.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView listView,
                                             int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    listView.setOnScrollListener(null);

                    // Fix for scrolling bug
                    new Handler().post(() -> listView.setSelection(position));
                }
            }
        });

        // Perform scrolling to position
        new Handler().post(() -> {
            view.smoothScrollToPositionFromTop(position, 0);
        });
    }

    /**
     * Turns an adapter position into a child index by subtracting the first visible position. With
     * the first visible position at 5, position 7 is child 2; positions off screen return null.
     */
    public static View getChildAtPosition(final AdapterView view, final int position) {
        final int index = position - view.getFirstVisiblePosition();
        if ((index >= 0) && (index < view.getChildCount())) {
            return view.getChildAt(index);
        } else {
            return null;
        }
    }
}
