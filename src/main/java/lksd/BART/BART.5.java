package lksd.BART;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

//================ ================ ================ ================

/** This is the main application for BART.  It extends from Activity.
 *
 */
public class BART extends Activity {
    /** Application name */
    public static String appName;
    /** Current view number */
    public int currentView = 0;
    /**
     * The overlay view shown over the text. Several results below cast it to ShareImageView, so it
     * must be one when those requests return.
     */
    public View currView = null;

    public static BART BARTActivity;
    public static MainView mainView;
    public static MainView mainViewLower;

    public static TextBorder borderLayout  = null;
    public static TextBorder borderLayoutLower = null;
    public static TitleBar titleBar;
    public static PlayerBar playerBar;
    public static NavigationBar navigationBar;

    public static boolean bMoveDownloadsToPermanentStorageOnSDCard = false;
    public static ArrayList<String> secStgeAryList = new ArrayList<String>();
    public static boolean bAskingPermissionForAllFiles = false;
    public String rootFolderName;

    public static String ShareImageBkgdImagePath = "";

    public static boolean bFullScreen = false;
    public static boolean bDisplayNavigation = false;
    public static boolean bDisplayPlayer = false;
    public static boolean bPlayerBarIsBeingDisplayed = false;
    public static float mDisplayDensity = 1.0f;


    public static SplitPaneLayout splitLayout;
    public static LinearLayout splitLayoutContainer;
    public static boolean bSplitLayout = true;
    /**
     * Chooses which pane doNavigation moves.
     */
    public static boolean bLastTouchedMain = true;
    /** Width of splitter in dp */
    public static int splitterSize = 8;
    /** Splitter position for the split layout */
    public static float splitPercent = 0.5f;


    public static LinearLayout mainViewWithNavigation;

//================ ================ ================ ================

    public static int viewHeight;
    public static int viewWidth;

    public static int contextMenu = 0;
    public ArrayList<String> versionInfo;
    public static boolean requestingUpdate = false;
    /** Map of reading lists */
    public static Map<String, ArrayList> tagList = new HashMap<String, ArrayList>();
    /** Name of current reading list */
    public static String currentList = "";
    /** Index of current verse in the current reading list */
    public int listIndex;
    public static boolean TutorialRunning = false;
    public static boolean bDontCallFinishOnCreate = false;

//================ ================ ================ ================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

        case 2:
            requestingUpdate = false;
            displayTutorialIfFirstTime();
            break;

        case 25: // Folder picked for the downloads
            // Persistable tree permissions need KITKAT or later. The grant is taken before the
            // folder is checked, so the failure paths below can release it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && resultCode == Activity.RESULT_OK) {
                getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Uri treeUri = data.getData();
                if (!isExternalStorageDocument(treeUri)) {
                    debug("onActivityResult", "Authority: " + treeUri.getAuthority(), Level.INFO);
                }
                DocumentFile folder = DocumentFile.fromTreeUri(this, treeUri);
                debug("onActivityResult", "Picked folder path: " + folder.getUri().getPath(), Level.INFO);
                boolean bFolderOk = true;
                // If the picked folder is itself named rootFolderName, it is used as is. Otherwise
                // a child of that name is found or created inside it.
                if (folder.getUri().getPath().endsWith(":" + rootFolderName)) {
                    alert("Settings", "Folder " + rootFolderName + " selected");
                    debug("onActivityResult", "Folder " + rootFolderName + " already exists", Level.INFO);
                } else {
                    DocumentFile existingFolder = folder.findFile(rootFolderName);
                    if (existingFolder == null) {
                        folder = folder.createDirectory(rootFolderName);
                        if (folder == null) {
                            alert("Settings", "Failed to create folder " + rootFolderName);
                            debug("onActivityResult", "Failed to create folder " + rootFolderName, Level.INFO);
                            bFolderOk = false;
                        } else {
                            alert("Settings", "Folder " + rootFolderName + " created");
                            debug("onActivityResult", "Folder " + rootFolderName + " created", Level.INFO);
                        }
                    } else {
                        debug("onActivityResult", "Folder " + rootFolderName + " already exists", Level.INFO);
                        folder = existingFolder;
                    }
                }
                if (bFolderOk) {
                    // getFolders refills secStgeAryList; a larger size means the picked location
                    // added a path.
                    int oldSize = secStgeAryList.size();
                    getFolders();
                    if (secStgeAryList.size() > oldSize) {
                        debug("onActivityResult", "New path on secondary stage", Level.INFO);
                    }
                    // Write a test file to check that the folder can be reached as a plain path
                    DocumentFile testFile = folder.createFile("text/plain", "ATest");
                    // Every failure path releases the persisted permissions and leaves downloads
                    // off the SD card.
                    if (testFile == null) {
                        debug("onActivityResult", "Failed to create folder " + rootFolderName, Level.INFO);
                        VersionFileManagement.releaseAllPersistedPermissions("onActivityResult");
                        bMoveDownloadsToPermanentStorageOnSDCard = false;
                        return;
                    }
                    debug("onActivityResult", "File path: " + testFile.getUri().getPath(), Level.INFO);
                    try {
                        OutputStream stream = getContentResolver().openOutputStream(testFile.getUri());
                        stream.write("A long time ago...".getBytes());
                        stream.close();
                    } catch (Exception e) {
                        debug("onActivityResult", "Exception writing to folder: " + e.toString(), Level.INFO);
                        VersionFileManagement.releaseAllPersistedPermissions("onActivityResult");
                        bMoveDownloadsToPermanentStorageOnSDCard = false;
                        return;
                    }
                    // The move is enabled only if the test file can be seen through a plain File
                    // path under one of the secondary storage folders. The lookup name ends in
                    // .txt although the file was created as "ATest" with MIME type text/plain.
                    boolean bFound = false;
                    for (String path : secStgeAryList) {
                        if (new File(path, "ATest.txt").exists()) {
                            debug("onActivityResult", "Found ATest file at " + path, Level.INFO);
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        bMoveDownloadsToPermanentStorageOnSDCard = true;
                    } else {
                        VersionFileManagement.releaseAllPersistedPermissions("onActivityResult");
                        debug("onActivityResult", "Did not find ATest file", Level.INFO);
                        alert("Settings", "Failed to assign folder");
                        bMoveDownloadsToPermanentStorageOnSDCard = false;
                    }
                    // The test file is deleted whether or not it was found.
                    if (!testFile.delete()) {
                        debug("onActivityResult", "Failed to delete ATest file", Level.INFO);
                        alert("Settings", "Failed to delete ATest.txt file");
                    }
                    // The pending task runs after the test even when the file was not found.
                    if (VersionFileManagement.pendingTask != null) {
                        VersionFileManagement.pendingTask.doTaskAfterPermission();
                    }
                    return;
                }
                // Reached only when the rootFolderName folder could not be created; unlike the
                // test-file failures above, this path also drops the pending task.
                debug("onActivityResult", "Failed to create folder " + rootFolderName, Level.INFO);
                VersionFileManagement.releaseAllPersistedPermissions("onActivityResult");
                VersionFileManagement.pendingTask = null;
            }
            break;

        case 42:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && resultCode == Activity.RESULT_OK) {
                getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                debug("onActivityResult", "Returned treeUri " + data.getData().getPath(), Level.INFO);
            }
            break;

        case 123: // Picked background image
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedImage = data.getData();
                ((ShareImageView) currView).setBackgroundImage(selectedImage);
            }
            break;

        // Both request codes reload the image from ShareImageBkgdImagePath. Result 204 only raises
        // an alert, and a cancel clears the background.
        case 200:
        case 203:
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedImage = Uri.fromFile(new File(ShareImageBkgdImagePath));
                ((ShareImageView) currView).setBackgroundImage(selectedImage);
            } else if (resultCode == 204) {
                alert("onActivityResult", "CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE");
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                ((ShareImageView) currView).setBackgroundImage(null);
            }
            break;

        case 302:
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri savedImage = data.getData();
                ((ShareImageView) currView).doSaveImage(savedImage);
            }
            break;

        // No break here: control falls through to case 305, so the permission flag is reset and
        // startup finishes after this result as well.
        case 304: // Document tree opened
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri treeUri = data.getData();
                alert("Open Document Tree", "Managed to open document tree " + treeUri.getPath());
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.MANAGE_EXTERNAL_STORAGE"}, 1);
                File[] treeFiles = new File(treeUri.getEncodedPath()).listFiles();
                if (treeFiles != null) {
                    for (File file : treeFiles) {
                        Log.i(appName, "File: " + file.getPath());
                    }
                }
                File[] appFiles = new File("/storage/emulated/0/BART").listFiles();
                if (appFiles != null) {
                    for (File file : appFiles) {
                        Log.i(appName, "File: " + file.getPath());
                    }
                }
            }
            // fall through

        case 305:
            bAskingPermissionForAllFiles = false;
            // When bDontCallFinishOnCreate is set, startup is not finished again and only the
            // folder list is refreshed.
            if (!bDontCallFinishOnCreate)
                runOnUiThread(BART.this::finishOnCreate);
            else {
                getFolders();
            }
            break;

        }

    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

//================ ================ ================ ================

    /** SetMainViewWithToolBars sets the mainView with the toolbars.
     *
     * It will check if full screen is displayed and if navigation is displayed
     * so it can correctly display the toolbars. It sets the viewWidth and viewHeight members.
     */
    public void SetMainViewWithToolBars() {
        debug(BART.class.getName() + " " + "SetMainViewWithToolBars()", "Calling SetMainViewWithToolBars", Level.INFO);
        if (bFullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // A zero value with FULLSCREEN as the mask clears the flag.
            getWindow().setFlags(0,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (bFullScreen) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION        //Hide navigation bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION       //Hide navigation bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }

        Display display1 = getWindowManager().getDefaultDisplay();
        viewWidth = display1.getWidth();
        viewHeight = display1.getHeight();

        // Rebuilt from scratch each call in the order title bar, optional navigation bar, text,
        // optional player bar.
        mainViewWithNavigation.removeAllViews();

        mainViewWithNavigation.addView(titleBar);
        if (bDisplayNavigation)
            mainViewWithNavigation.addView(navigationBar);
        // Weight 100 gives the text area the space the bars leave.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 100);
        borderLayout.setLayoutParams(params);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 100);
        borderLayoutLower.setLayoutParams(params);

        // Emptied before re-adding, because a view can only be added to a parent once.
        splitLayout.removeAllViews();

        if (bSplitLayout) {
            // Set the orientation based on the width Vs height
            splitLayout.setOrientation((viewWidth > viewHeight) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            splitLayout.addView(borderLayout, params);
            splitLayout.addView(borderLayoutLower, params);
            splitLayoutContainer.removeAllViews();
            splitLayoutContainer.addView(splitLayout);
            mainViewWithNavigation.addView(splitLayoutContainer);
            debug(BART.class.getName() + " " + "SetMainViewWithToolBars()", "Calling setSplitterSize - SplitPercent=" + splitPercent, Level.INFO);
            // Converts dp to pixels, for example 8 dp at density 2.0 gives 16 px.
            splitLayout.setSplitterSize((int) (splitterSize * mDisplayDensity));
            debug(BART.class.getName() + " " + "SetMainViewWithToolBars()", "Calling setSplitterPositionPercent - SplitPercent=" + splitPercent, Level.INFO);
            splitLayout.setSplitterPositionPercent(splitPercent);
        } else {
            mainViewWithNavigation.addView(borderLayout);
        }

        // Add the player bar only if we have an audio file to play
        if (bDisplayPlayer &&
            (mainView.version.bVersionHasAudio || ((bSplitLayout) && mainViewLower.version.bVersionHasAudio))) {
            mainViewWithNavigation.addView(playerBar);
            bPlayerBarIsBeingDisplayed = true;
        } else
            bPlayerBarIsBeingDisplayed = false;

        debug(BART.class.getName() + " " + "SetMainViewWithToolBars()", "Exiting SetMainViewWithToolBars", Level.INFO);
    }

    // Is called on rotate screen or resize screen, screen layout - height->width, etc.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A null configuration skips the super call and logging but still re-measures and
        // refreshes.
        if (newConfig != null) {
            super.onConfigurationChanged(newConfig);
            debug(BART.class.getName() + " " + "onConfigurationChanged", newConfig.keyboardHidden + " " + newConfig.orientation, Level.INFO);
        }

        // Get new display width and height
        Display display1 = getWindowManager().getDefaultDisplay();
        viewWidth = display1.getWidth();
        viewHeight = display1.getHeight();

        // Flush any cache which relies on screen width
        Word.flushWordCache(mainView.version);
        Verse.flushVerseCache(mainView.version);

        // set text gaps
        mainView.setGaps();
        if (bSplitLayout) {
            mainViewLower.setGaps();
        }

        // When another view is shown over the text, refresh it
        if (currentView > 0) {
            if (currView != null) {
                debug(BART.class.getName() + " " + "onConfigurationChanged", "postInvalidate", Level.INFO);
                Log.i("onConfigurationChanged", "postInvalidate");
                currView.invalidate();
                // Overlays 1, 2, 3, 9, 10 and 12 are rebuilt as new instances; 4, 7 and 14 keep
                // their view and rebuild the list in place.
                switch (currentView) {
                    case 1: // GetBook
                        currView = new GetBookView(this);
                        break;
                    case 2: // GetChapter
                        currView = new GetChapterView(this);
                        break;
                    case 3: // GetVerse
                        currView = new GetVerseView(this);
                        break;
                    case 4: // Search
                        ((SearchView) currView).rebuildList();
                        break;
                    case 7: // Tag
                        ((TagListView) currView).rebuildList();
                        break;
                    case 9: // SearchRangeSelector
                        currView = new SearchRangeSelector(this);
                        break;
                    case 10: // ReadingListView
                        currView = new ReadingListView(this);
                        break;
                    case 12: // OutlineNavigation
                        currView = new OutlineNavigation(this);
                        break;
                    case 14: // VerseCompare
                        ((VerseCompareView) currView).rebuildList();
                        break;
                    default:
                        break;
                }
            }
        }
        refreshSplitView();
        if (TutorialRunning) {
            // The tutorial is told 200 ms later on the UI thread, after this method has returned.
            mainViewWithNavigation.postDelayed(() -> Tutorial.TutorialActivity.ConfigurationChanged(), 200);
        }
    }

//================ ================ ================ ================

    public void refreshSplitView() {
        if (bSplitLayout) {
            splitLayout.setOrientation((viewWidth > viewHeight) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            splitLayout.setSplitterSize((int) (splitterSize * mDisplayDensity));
            splitLayout.setSplitterPositionPercent(splitPercent);
        }
    }

//================ ================ ================ ================

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // contextMenu 0 builds the version-info menu, with each line's index as its item id and
        // order.
        if (contextMenu == 0) {
            // version info popup
            menu.setHeaderTitle("Updates");
            for (int i=0;i<versionInfo.size();i++)
                menu.add(0,i, i, versionInfo.get(i));
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

//================ ================ ================ ================

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // Groups 3 and 4 carry a bookmark index as item id. Returning false leaves the event to
        // other handlers.
        switch (item.getGroupId()) {
        case 3:
        case 4:
            gotoBookmark(item.getItemId());
            break;
        }
        return false;
    }

//================ ================ ================ ================

    void doNavigation(String navDir){
        // Position is saved before anything moves, including the early return below.
        saveCurrentPosn();
        // With no verse file loaded there is nothing to navigate. An update check runs instead,
        // and requestingUpdate stays set until the requestCode 2 result clears it.
        if (BART.mainView.version.verseFile == null) {
            requestingUpdate = true;
            BARTActivity.runOnUiThread(() -> new GetUpdates().execute());
            return;
        }
        MainView mV;
        // Navigation acts on whichever pane was touched last.
        if (bLastTouchedMain)
            mV = mainView;
        else
            mV = mainViewLower;
        int vs = mV.version.getVerseFromRef();
        if (navDir.startsWith("Prev Book") || navDir.startsWith("Next Book")) {
            Verse v = Verse.getVerseFromCache(mV.version, vs);
            // v.bk is 1-based; bk and bookIndex are 0-based from here on.
            int bk = v.bk-1; // Change bk to zero-based index
            boolean bPrevBook;
            bPrevBook = navDir.startsWith("Prev Book");
            if (mV.version.bBook && !bPrevBook) { // Next Book
                requestGoToChapter();
            } else {
                int bookIndex;
                if (bPrevBook) { // Prev Book
                    if (v.firstInBook) {
                        // Only on a book's first verse does Prev Book move to an earlier book.
                        // Otherwise bk is kept and the jump goes to the start of the current book.
                        bookIndex = bk;
                        do {
                            // logic to move to the book before the current book. Check if the prior book is empty and skip.
                            if (bookIndex <= 0)
                                bookIndex = mV.version.nbrBooks;
                            bookIndex--;
                        } while ((mV.version.chapToVerse[mV.version.bookToChap[bookIndex]] == mV.version.chapToVerse[mV.version.bookToChap[bookIndex+1]]) &&
                                (bookIndex != bk));
                        bk = bookIndex;
                    }
                } else { // Next Book
                    bookIndex = bk;
                    // Same empty-book skip going forwards, wrapping from the last book to book 0.
                    do {
                        // logic to move to the next book and check if it is empty and skip.
                        if (bookIndex < mV.version.nbrBooks - 1)
                            bookIndex++;
                        else
                            bookIndex = 0;
                    } while ((mV.version.chapToVerse[mV.version.bookToChap[bookIndex]] == mV.version.chapToVerse[mV.version.bookToChap[bookIndex+1]]) &&
                            (bookIndex != bk));
                    bk = bookIndex;
                }
                // Target is the first verse of the first chapter of book bk.
                vs = mV.version.chapToVerse[mV.version.bookToChap[bk]];
                v = Verse.getVerseFromCache(mV.version, vs);
                debug(BART.class.getName() + " " + "doNavigation", "After vs=" + vs + " " + mV.version.getRefFromVerse(vs), Level.INFO);
                mV.curBookStr = mV.version.book[v.bk-1]; // v.bk is 1-based
                mV.curChap = v.ch;
                mV.curVerse = v.vs;
            }
        } else if (navDir.startsWith("Prev Chap") || navDir.startsWith("Next Chap")) {
            Verse v = Verse.getVerseFromCache(mV.version, vs);
            int ch = vs;
            // ch holds an absolute verse number, not a chapter. When the low five bits of range
            // are non-zero and bit 0x20 is clear, the chapter is looked up from a later verse. For
            // example, range 0x03 at verse 100 looks up the chapter of verse 103.
            if (navDir.startsWith("Next Chap") && (v.range & 0x1f) != 0 && (v.range & 0x20) != 0x20)
                ch = ch + (v.range & 0x1f);
            int chapIndex = mV.version.absVerseToAbsChap(ch);
            if (navDir.startsWith("Prev Chap")) { // Prev Chap
                // As with books, Prev Chap goes to the start of the current chapter unless already
                // on its first verse. Wrapping to chapToVerse.length-2 treats the last chapToVerse
                // entry as an end marker, not a chapter.
                if (v.firstInChap) {
                    if (chapIndex > 0)
                        chapIndex--;
                    else
                        chapIndex = mV.version.chapToVerse.length-2;
                }
            } else { // Next Chap
                // Next Chap wraps from the last real chapter back to chapter 0.
                if (chapIndex < mV.version.chapToVerse.length-2)
                    chapIndex++;
                else
                    chapIndex = 0;
            }
            vs = mV.version.chapToVerse[chapIndex];
            v = Verse.getVerseFromCache(mV.version, vs);
            debug(BART.class.getName() + " " + "doNavigation", "After vs=" + vs + " " + mV.version.getRefFromVerse(vs), Level.INFO);
            mV.curBookStr = mV.version.book[v.bk-1];
            mV.curChap = v.ch;
            mV.curVerse = v.vs;
        } else if (navDir.startsWith("Prev Verse") || navDir.startsWith("Next Verse")) {
            if (navDir.startsWith("Prev Verse"))
                vs = vs - 1;
            else
                vs = vs + 1;
            Verse v = Verse.getVerseFromCache(mV.version, vs);
            mV.curBookStr = mV.version.book[v.bk-1];
            mV.curChap = v.ch;
            mV.curVerse = v.vs;
        } else if (navDir.startsWith("Prev in List") || navDir.startsWith("Next in List")) {
            ArrayList<String> list = tagList.get(currentList);
            if ((list == null) || list.isEmpty())
                return;
            // Re-aligns listIndex to the first entry at or after the current verse so the step
            // below lands on the right neighbour. With list verses 10, 20, 30 and vs 15, entry 1
            // is found: Prev sets listIndex 1 and steps to 0 (verse 10), and Next sets 0 and steps
            // to 1 (verse 20). On an exact match, listIndex is set to that entry and the step
            // moves one away from it. If no entry is at or past vs, listIndex is left as it was.
            if (navDir.endsWith("from Here")) {
                // Locate the first entry in the list that is either equal to the current verse or past it.
                for (int i = 0; i < list.size(); i++) {
                    String verse = list.get(i);
                    int vv = mV.version.getVerseFromRef(verse);
                    if (vv >= vs) { 
                        if (vv > vs) {
                            if (navDir.startsWith("Prev in List"))
                                listIndex = i;
                            else
                                listIndex = i-1;
                        } else {
                            listIndex = i;
                        }
                        break;
                    }
                }
            }
            if (navDir.startsWith("Prev in List")) {
                // Wraps in both directions, so Prev from entry 0 lands on the last entry and Next
                // from the last lands on entry 0.
                if (listIndex <= 0)
                    listIndex = list.size();
                listIndex--;
            } else {
                listIndex++;
                if (listIndex >= list.size())
                    listIndex = 0;
            }
            msg(Strings.getString("list_entry", (listIndex + 1) + "", tagList.get(currentList).size() + ""));
            String verse = "";
            if (listIndex < list.size())
                verse = list.get(listIndex);
            // An entry whose first three characters are not a book abbreviation is read as
            // starting with a version code. The version is switched first, so the reference is
            // resolved against that version's books.
            if (!BARTData.isBibleBookAbbreviation(verse.substring(0, 3)))
            {
                mV.version.version = verse.substring(0, 3);
                mV.version.setVersion();
                navigationBar.setIcons(mV.version.bBook);
            }
            vs = mV.version.getVerseFromRef(verse);
            // A reference that does not resolve falls back to the first book, chapter 1, verse 1.
            if (vs < 0) {
                mV.curBookStr = mV.version.book[0];
                mV.curChap = 1;
                mV.curVerse = 1;
            } else {
                Verse v = Verse.getVerseFromCache(mV.version, vs);
                mV.curBookStr = mV.version.book[v.bk - 1];
                mV.curChap = v.ch;
                mV.curVerse = v.vs;
            }
        }
        // setVerse makes the next redraw position on curBookStr/curChap/curVerse, and WriteOptions
        // persists the new position before drawing.
        mV.setVerse = true;
        WriteOptions();
        mV.reDraw();
        // In split layout the other pane is redrawn as well.
        if (bSplitLayout) {
            if (bLastTouchedMain)
                mainViewLower.reDraw();
            else
                mainView.reDraw();
        }
    }

}
