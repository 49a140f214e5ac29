/*
 * Runs the main screen of a scripture reader, keeping most app state in static fields that other
 * classes reach through this activity. onCreate reads strings.txt, builds the bars and the two
 * text panes and picks the root folder, asking for storage permission before Android R.
 * finishOnCreate then runs either directly or from a permission or activity result. It finds or
 * creates the root folder, opens the log, calls ReadOptions, lays out the panes, fills the drawers
 * and checks for updates. WriteOptions and writeVerseList save through temporary files that
 * replace appName.opt and appName.list, and handlers act on the pane bLastTouchedMain marks
 * active.
 */
package lksd.BART;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.security.ProviderInstaller;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.AdapterView;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import android.text.TextUtils;
import java.util.Collections;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.WindowManager;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import java.io.OutputStream;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.ArrayAdapter;
import java.util.Set;
import java.util.Calendar;
import java.io.InputStream;
import java.util.Arrays;
import java.io.FileWriter;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import java.io.RandomAccessFile;
import java.util.Iterator;
import android.provider.Settings;
import androidx.annotation.NonNull;

/** This is the main application for BART.  It extends from Activity.
 *
 * Main activity. Most state is static so other classes can reach it through BARTActivity, and
 * finishOnCreate finds the root folder and builds the drawers.
 * The activity and its views are held in static fields so other classes can reach them without
 * passing references around.
 * The main activity. Both panes, bookmarks, zoom and the split flag live in static fields shared
 * across activity instances.
 * Activity whose static fields hold app-wide settings and view state. ReadOptions resets most of
 * them and then fills them from the file appName + ".opt" under root.
 * Activity whose static fields hold the app-wide settings; WriteOptions saves most of them as
 * key=value lines to appName + ".opt" under root.
 */
@SuppressWarnings("deprecation")
public class BART extends Activity
{

    /**
     * The live activity, set at the start of onCreate. Static helpers such as WriteOptions,
     * refreshVersions and the dialog builders reach instance methods and the context through it.
     */
    public static BART BARTActivity;
    /**
     * Becomes true once finishOnCreate gets past its getFolders check. From then on, permission
     * and activity results only refresh the storage folders instead of running finishOnCreate a
     * second time.
     */
    public static boolean bDontCallFinishOnCreate = false;
    /**
     * Set true on entry to finishOnCreate and back to false only after getFolders returns false,
     * so it stays true while startup waits for the all-files access screen.
     */
    public static boolean bNeedToFinishOnCreate = false;
    /**
     * When true, Back on the main text pops the last saved position from backArray; when false it
     * opens the History list. Read from the BackToPreviousPosition option.
     */
    public static boolean bBackToPreviousPosition = true;

    /**
     * Request code for picking a background image; onActivityResult hands the returned Uri to the
     * ShareImageView held in currView.
     */
    public static final int PICK_IMAGE = 123;

    public static TitleBar titleBar;
    public static NavigationBar navigationBar;
    public static PlayerBar playerBar;
    public static MainView mainView;

    public static RelativeLayout mainDrawerView;
    /**
     * True while an update fetch or the update list is in progress. askForUpdatesIfNeeded and
     * displayTutorialIfFirstTime do nothing while it is set, and the DO_UPDATES result clears it.
     */
    public static boolean requestingUpdate = false;
    public static boolean bCloseViewDrawerAutomatically = false;

    /**
     * appendHistory keeps at most this many History entries, dropping the oldest first.
     */
    public static final int maxHistory = 20;


    public static String appName;
    /**
     * Time of the last update check in milliseconds, kept as a string for the LastUpdate option.
     * While versions are installed, askForUpdatesIfNeeded waits 30 days after it.
     */
    public static String lastUpdateDate;

    /**
     * Folder holding appName.opt, appName.list and the log file. onCreate sets it from the
     * RootFolder preference and finishOnCreate searches for or creates a usable one.
     */
    public static File root;

    public static boolean bTrace = false;

    public static boolean updateFromWeb = true;
    public static boolean bUpdateAllExistingVersions = true;
    public static String updateVersionList = "";
    /**
     * Request codes for startActivityForResult: DO_UPDATES for the update list and TUTORIAL for
     * the tutorial. onActivityResult reacts only to DO_UPDATES.
     */
    public static final int DO_UPDATES = 2;
    public static final int TUTORIAL = 33;

    /**
     * Request codes handled in onActivityResult and onRequestPermissionsResult. REQUEST_PERMISSION
     * is the folder picker for downloads, the REQUEST_WRITE_MEDIA codes continue an image share or
     * save once permission is granted, and REQUEST_MANAGE_APP_ALL_FILES_ACCESS is the settings
     * screen opened by checkAllFilesAccess.
     */
    public static final int REQUEST_PERMISSION = 25;
    public static final int REQUEST_WRITE_MEDIA_SHARE = 300;
    public static final int REQUEST_WRITE_MEDIA_SAVE = 301;
    public static final int REQUEST_WRITE_FILE_SAVE = 302;
    public static final int REQUEST_OPEN_DOCUMENT_TREE = 304;
    public static final int REQUEST_MANAGE_APP_ALL_FILES_ACCESS = 305;

    /**
     * Display size in pixels, refreshed in onCreate, SetMainViewWithToolBars and
     * onConfigurationChanged. The split layout goes side by side when viewWidth is the larger
     * value.
     */
    public static int viewHeight;
    public static int viewWidth;

    /**
     * From the NoSearch entry of strings.txt; when true the Search item is left out of the main
     * drawer.
     */
    public static boolean bNoSearch;

    /**
     * From book_app in strings.txt. It changes drawer labels to books and reference lists, and
     * makes the default book an empty string instead of "Mat".
     */
    public static boolean bBookApp;

    public static AssetManager assets;

    public static boolean bEnableCompareView = true;
    public static boolean bEnablePictureSharing = true;
    public static boolean bJoinHEBGNT = true;

    public static boolean bNotes = true;

    public static final int OPEN_DOCUMENT_TREE = 42;
    /**
     * Candidate storage folders gathered by getFolders and checkStorageAndAddPaths, searched in
     * order by getVersionFolder and verifyVersions. folderList holds those that also passed a
     * write test or lie under primary storage.
     */
    public static ArrayList<String> secStgeAryList = new ArrayList();
    public static ArrayList<String> folderList = new ArrayList();

    /**
     * Set to "s" when onCreate forces appUrl to https, on Lollipop and later, and left empty when
     * it forces http.
     */
    public static String secure = "";

    public static String appVersionName = null;
    public static int appVersionCode = 0;

    /**
     * From ReducedMenu in strings.txt. It drops several main drawer items and the whole verse list
     * drawer.
     */
    public static boolean bReducedMenu = false;

    public static boolean bGlossaryInMenu;

    /**
     * Activity used as the context for doDialog, alert and msg; onCreate sets it to this activity.
     */
    public static Activity currentActivity = null;

    public static boolean bLongBackToHistoryList;

    public static boolean bFootnoteMarkerBefore;

    /**
     * Folder for audio files: the AudioFolder preference, otherwise root. finishOnCreate falls
     * back to root when it is missing or not writable.
     */
    public static File audioFileRoot = null;

    /**
     * When true, downloads go to a folder chosen through the document tree picker. It is cleared
     * whenever storage permission is refused or the picked folder fails its test.
     */
    public static boolean bMoveDownloadsToPermanentStorageOnSDCard;

    public static boolean bPlayTwoWindowsAlternating = true;

    public static long startActTime;

    /**
     * Set on Android R and later in onCreate. It makes checkStorageAndAddPaths look for
     * rootFolderName on each storage path and lets checkAllFilesAccess open the all-files settings
     * screen.
     */
    public static boolean bUsingManageExternalStoragePermission = false;

    /**
     * bAskingPermissionForAllFiles is true while that settings screen is open.
     * bWeHaveAskedForAllFilesAccess mirrors the AppAskedForAllFilesAccess preference, so the
     * screen is opened at most once per install.
     */
    public static boolean bAskingPermissionForAllFiles = false, bWeHaveAskedForAllFilesAccess = false;
    public static boolean bManageExternalStorageAccessGiven;

    /**
     * Request codes passed to requestPermissions for read and write access;
     * onRequestPermissionsResult switches on them.
     */
    private static final int REQUEST_ID_READ_PERMISSION = 100;

    /**
     * While either asking flag is set, WriteOptions and onPause skip saving, and the update and
     * tutorial checks wait. onRequestPermissionsResult clears them.
     */
    public static boolean bAskingPermissionToReadFile, bAskingPermissionToWriteFile;
    public static boolean bExternalFileReadAccessGiven, bExternalFileWriteAccessGiven;
    public static boolean bAskPermissionForSDCard;

    private static final int REQUEST_ID_WRITE_PERMISSION = 200;

    /**
     * Zoom limits for the text panes. onCreate replaces these starting values with 0.5 and 5 times
     * the display density, and the zoom keys clamp mScaleFactor to this range.
     */
    public static float minScaleFactor = 0.5f, maxScaleFactor = 15.0f;

    /**
     * Settings for sharing a verse as an image. WriteOptions stores all 19 of them, up to
     * ShareImageBkgdImagePath, as one comma separated ShareImage line in this order, and
     * ReadOptions reads them back by position.
     */
    public static float ShareImageTextScaleFactor = 1.0f;
    public static float ShareImageLineHeightScaleFactor = 0.5f;
    public static int ShareImageTextColor = Color.BLACK;
    public static boolean ShareImageTextShadow = false;
    public static int ShareImageTextShadowColor = Color.BLACK;
    public static boolean ShareImageTextCentered = false;
    public static int ShareImageTextLeftMargin = 0;
    public static int ShareImageTextRightMargin = 0;
    public static int ShareImageTextVerticalOfst = 0;
    public static float ShareImageRefScaleFactor = 1.0f;
    public static int ShareImageRefTextColor = Color.BLACK;
    public static boolean ShareImageRefShadow = false;
    public static int ShareImageRefShadowColor = Color.BLACK;
    /**
     * -1 in either position is the starting value, which ReadOptions restores before reading the
     * options file.
     */
    public static int ShareImageRefXPosn = -1, ShareImageRefYPosn = -1;

    public static boolean bShareImageUseBorder = true;

    public static int ShareImageBkgdColor = Color.BLACK;

    public static int ShareImageTargetWidth = 1024;

    /**
     * Path of the background image; onActivityResult also loads it when result codes 200 and 203
     * come back.
     */
    public static String ShareImageBkgdImagePath = "";

    public static boolean bLastWasBook = false;

    public static boolean bDisplayEnglishBookNames = false;

    public static boolean bFixedVerseListHeights = true;

    /**
     * Player options, each saved under its own key: PlayOne, ScrollPosition for bSyncVerse,
     * KeepPlayingInBackground and KeepAwakeWhilePlaying. onPause stops audio unless
     * bKeepPlayingInBackground is set.
     */
    public static boolean bPlayOne = false, bSyncVerse = true, bKeepPlayingInBackground = false, bKeepAwakeWhilePlaying = false;

    public static String playerHighlightMode = "verse";

    public static boolean bHighlightNextVerseWhenPlayingSilentSpace = true;

    /**
     * Values read from strings.txt in onCreate; appUrl is rewritten there to https or http
     * depending on the Android version.
     */
    public String apkName;
    public String appUrl;
    public boolean storeFilesInApp = false;
    /**
     * Folder name looked for under each storage path, and the name of the folder created inside a
     * picked document tree.
     */
    public String rootFolderName;
    /**
     * Parent of root. It comes from the preference or the storage directory in onCreate and is
     * updated whenever finishOnCreate picks a new root.
     */
    File fileRoot = null;

    /**
     * Per-version display switches keyed by version code. WriteOptions writes one "Show" line per
     * entry and ReadOptions rebuilds the map from those lines.
     */
    public static Map<String, InterDisplay> interDisplayMap = new HashMap<String, InterDisplay>();
    /**
     * Layout switches saved as options: full screen, all versions, navigation bar and player bar.
     * bAltAudio picks the alternate audio in getAudioVersion and getAudioPositionFileName.
     */
    public static boolean bFullScreen = false, bAllVersions = false, bAltAudio = true, bDisplayNavigation = false, bDisplayPlayer = false;
    /**
     * Set by SetMainViewWithToolBars: true only when the player bar was actually added to the
     * layout.
     */
    public static boolean bPlayerBarIsBeingDisplayed = false;
    /**
     * bEnableSettingPositionsSetting becomes true only when the options file has a SetPositions
     * line, and only then does WriteOptions write that line back.
     */
    public static boolean bSettingPositions = false, bEnableSettingPositionsSetting = false;

    public static boolean bJustifyText = false;

    public static String additionalVersions = "";
    public static boolean bUsePlaybackSpeedBar = true;

    /**
     * Display density from onCreate, used to scale zoom, splitter size and drawer padding.
     */
    public static float mDisplayDensity = 1.0f;
    public static boolean bEditingText = false;

    public static boolean bPlayNextChapterAutomatically = true;

    /**
     * Set false in onCreate on a first run when there is no Bluetooth adapter, and later read from
     * the BluetoothAvailable option. It controls the Bluetooth Transfer drawer item.
     */
    public static boolean BlueToothAvailable = true;

    /**
     * True when no root folder was saved yet, or, before Android R, when read permission is
     * missing.
     */
    public static boolean bFirstRun = false;

    public static int footnoteRaiseAmt = 5;

    /**
     * Scale of the verse list text. ReadOptions resets it to the main pane's starting scale and it
     * is saved as VerseListScaleFactor.
     */
    public static float verseListScaleFactor = 1.0f;

    public static boolean bScaleVerseListInProgress = false;

    /**
     * Saved as FlingVersionChangeSpeed; ReadOptions resets it to 500 before reading the file.
     */
    public static int flingVersionChangeSpeed = 500;

    /**
     * When true, the Download items and the D key open UpdateListActivity instead of starting a
     * new GetUpdates fetch.
     */
    public static boolean bDownloading = false;
    public static DownloadFile downloadFile = null;
    public static boolean downloadingFont = false;
    /**
     * Reset in onCreate so no font download is left queued from an earlier activity instance.
     */
    public static ArrayList<String> fontDownloadQueue = new ArrayList<String>();

    public static boolean bDownloadAlternateAudioIfNeeded;


    public static boolean downloadingGloss = false;
    public static String currentHebrewGlossLanguage = "English";

    /**
     * Zoom per version code. The zoom keys store each new value here, and WriteOptions saves the
     * map as ScaleFactors pairs.
     */
    public static Map<String, Float> mScaleFactorArray = new HashMap<String, Float>();

    /**
     * Ten bookmark slots held in three parallel arrays, saved as the lines Bookmark1 to
     * Bookmark10. versionName lists the installed version codes; it starts empty and ReadOptions
     * and verifyVersions fill it.
     */
    public static String bookmarkBook[] = new String[10],
            versionName[] = new String[0];
    public static int bookmarkChap[] = new int[10];
    public static int bookmarkVerse[] = new int[10];

    /**
     * bLastTouchedMain picks the active pane: true means the upper mainView, false the lower
     * mainViewLower. Most handlers choose the pane from it, some only when bSplitLayout is also
     * set.
     */
    public static boolean bSplitLayout = true, bSyncWindows = true, bLastTouchedMain = true;

    /**
     * Splitter width in dp, multiplied by mDisplayDensity before use, so 8 at density 2 gives 16
     * pixels.
     */
    public static int splitterSize = 8;

    /**
     * Starting values only; onCreate recomputes both heights from sp units.
     */
    public static int navigationBarHeight = 45;
    public static int playerBarHeight = 45;
    /**
     * Index into speed; the default 3 selects 1.0, normal speed. WriteOptions saves it only on
     * Android M and later.
     */
    public static int playerSpeed = 3;
    public static float speed[] = new float[]{0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f};

    /**
     * Share of the split given to the first pane; 0.5 gives each pane half.
     */
    public static float splitPercent = .5f;

    public static float titleBarTextSize = 16;
    final float hdTitleBarTextSize = 20;

    public static float spinnerTextSize = 20;

    /**
     * bDebugInfo gates debug output, bDebugLog chooses how levels map to logcat, and bDebugFile
     * copies messages to debugStream. ReadOptions sets bDebugInfo false unless the DebugInfo
     * option says true.
     */
    public static boolean bAllowSearchSelectionOverVerseBoundary = true, bDebugLog = true, bDebugInfo = true, bDebugFile = true;

    public static boolean bDebugWords = false;
    public static boolean bDrawBoxesAroundWords = false;

    /**
     * Log file root/appNameLog.txt, opened in finishOnCreate. debug prints each message to it and
     * flushes at once.
     */
    public static PrintStream debugStream;
    /**
     * Position in the current verse list used by Prev and Next in List navigation. It persists
     * between calls so repeated steps walk through the list.
     */
    public int listIndex = 0;
    /**
     * Saved as the CurrentRef option, with keys and values alternating in one comma separated
     * line.
     */
    public static Map<String, String> currRefArray = new HashMap();

    public static String lastSearchArg = "";
    public static boolean bIgnoreDiacritics = true;

    /**
     * When 0, onCreateContextMenu shows the updates list from versionInfo.
     */
    public static int contextMenu = 0;

    /**
     * Word numbers highlighted by the last search, saved in appName.list as the SearchWordList
     * line.
     */
    public static Map<Integer, Boolean> wordHiliteMap = new HashMap<Integer, Boolean>();

    public static int searchNbrWordsInPhrase = 1;

    /**
     * Named verse lists, each a list of reference strings such as "Gen 3:16". History, Search,
     * Highlights and Notes are filled by the app. currentList names the list shown in the title
     * bar and the drawer.
     */
    public static Map<String, ArrayList> tagList = new HashMap<String, ArrayList>();
    public static String currentList = "";

    /**
     * List that was current before goToHistoryTaglist switched to History; Back restores it when
     * leaving the list screen.
     */
    public String prevTagList = "";

    /**
     * Reference pattern used by sortList. Group 1 is the three character book, group 2 the
     * chapter, group 3 the verse and group 4 an optional "-N" range end: for "Gen 3:16-18", group
     * 4 is "-18".
     */
    public static Pattern refPattern = Pattern.compile("^(...) ([0-9][0-9]*):([0-9][0-9]*)(-[0-9][0-9]*)*$");

    public static String lastSearchVersion = "";

    /**
     * Saved as SearchRange; ReadOptions resets it to "All" before reading the file.
     */
    public static String searchRange = "All";

    /**
     * When true, WriteOptions also saves this flag and bMoveDownloadsToPermanentStorageOnSDCard.
     */
    public static boolean bUsingVersionFileManagement = false;
    /**
     * versionInfo supplies the items of the updates context menu.
     */
    public ArrayList<String> versionInfo = new ArrayList<>(), versionUpdName = new ArrayList<>();

    public static Map<String, Boolean> versionOpenedMap = new HashMap<String, Boolean>();

    public int nbrMenuItems = 0;

    /**
     * Value of the AppStatus preference found at start. appCrashed is true when that value was
     * still "Running", meaning the previous run never reached onPause or onDestroy.
     */
    public String appStatus = "";
    public boolean appCrashed = false;

    /**
     * While true, onConfigurationChanged tells the tutorial about the change.
     */
    public static boolean TutorialRunning = false;
    public String displayedTutorial = "";

    /**
     * Reference in "Bbb c:v" form saved per version code by saveReferenceBeforeSearch.
     * goToBeforeSearch reads it, and chooseBookmark lists it first.
     */
    public static Map<String, String> beforeSearchArray = new HashMap<String, String>();

    /**
     * One saved position: version code, book, chapter and verse. saveCurrentPosn pushes these and
     * goToPrevPosn pops them.
     */
    public static class BackArrayEntry
    {
        String version;
        String bk;
        int ch;
        int vs;

        public BackArrayEntry(String version, String bk, int ch, int vs)
        {
            this.version = version;
            this.bk = bk;
            this.ch = ch;
            this.vs = vs;
        }
    }

    /**
     * Stack of positions for Back; the last element is the most recent.
     */
    static ArrayList<BackArrayEntry> backArray = new ArrayList();

    /**
     * Set when View is chosen in the main drawer. The drawer close listener opens the View menu
     * once the drawer has closed, then clears it.
     */
    public boolean bOpenViewMenu = false;

    /**
     * Values of currentDrawer, telling which menu the left drawer holds right now.
     */
    public final int MAIN_DRAWER = 0, VIEW_DRAWER = 1, VERSIONS_DRAWER = 2;
    public int currentDrawer = MAIN_DRAWER;

    /**
     * Set when a drawer could not be rebuilt because its list view was not found; returnToMainView
     * rebuilds that drawer and clears the flag.
     */
    public boolean bSetVersionListDrawerNeeded = false;
    public boolean bSetVerseListDrawerNeeded = false;

    /**
     * Screen shown in place of the main text, or null when the main text is showing.
     */
    public View currView = null;

    /**
     * TextBorder wrappers: borderLayout holds mainView and borderLayoutLower holds mainViewLower.
     */
    public static TextBorder borderLayout;
    public static TextBorder borderLayoutLower;
    public static MainView mainViewLower;

    /**
     * Header and footer containers added once to the left drawer list. Each drawer builder empties
     * and refills them.
     */
    public static LinearLayout drawerCustomHeadersLeft, drawerCustomFootersLeft;

    /**
     * Holds both bordered panes when the screen is split; SetMainViewWithToolBars places it inside
     * splitLayoutContainer.
     */
    public static SplitPaneLayout splitLayout;

    public static LinearLayout splitLayoutContainer;

    /**
     * Vertical container that SetMainViewWithToolBars refills with the title bar, optional
     * navigation bar, the text and optional player bar.
     */
    public static LinearLayout mainViewWithNavigation;

    public static boolean bUseWebViewInContextMenu = false;

    /**
     * Footers of the verse list drawer whose labels include the current list name; kept so
     * setVerseListDrawer can relabel them.
     */
    TextView footerEditList = null, footerCopyList = null, footerRemoveList = null, footerSortList = null;

    public DrawerLayout mDrawerLayout;
    public ListView mDrawerListLeft;
    public ListView mDrawerListRight;
    public ListView mDrawerVerseListList;
    public RelativeLayout mMainLayout;
    /**
     * The exit instructions are shown only on the first Back that opens the History list.
     */
    public boolean bFirstBackPressed = true;
    /**
     * bIgnoreBackBtnRelease is set after a long Back opens the History list, so the release that
     * follows is not handled again; onKeyUp clears it. bStringWrite makes writeVerseList format
     * lists with toString instead of an iterator.
     */
    boolean bIgnoreBackBtnRelease = false, bStringWrite;
    /**
     * Number of the screen shown over the main text, 0 meaning the text itself. From the handlers:
     * 1 book picker, 2 chapter, 3 verse, 4 search, 6 settings, 7 verse list, 8 help, 9 search
     * range, 10 daily reading, 12 outline, 13 note editor, 14 verse compare, 15 glossary, 16 first
     * letter, 20 image share.
     */
    public int currentView = 0;

    /**
     * First half of startup: stores the crash marker, reads the strings, builds the views and
     * picks the root folder, then runs finishOnCreate unless a read permission request is pending.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        Log.i("onCreate", "BART entering onCreate");
        super.onCreate(savedInstanceState);
        // Set first, because later steps such as isStoreVersion and the SplitPaneLayout
        // constructor read BARTActivity.
        BARTActivity = this;

        currentActivity = this;
        // Rebuilt from the bundle that onSaveInstanceState wrote. A bundle without the key makes
        // the loop throw, which is caught and leaves the map empty.
        versionOpenedMap = new HashMap<String, Boolean>();
        if (savedInstanceState != null) {
            try {
                ArrayList<String> sList = savedInstanceState.getStringArrayList("openedVersionsTag");
                for (String item : sList)
                    versionOpenedMap.put(item, true);
            } catch (Throwable e) {
            }
        }
        downloadingFont = false;
        fontDownloadQueue = new ArrayList<String>();

        try {
            appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getLogger(BART.class.getName()).log(Level.SEVERE, null, e);
        }
        // "Paused" and "Shutdown successfully" come from onPause and onDestroy. Only "Running",
        // written below and by onRestart, marks an unclean end; ReadOptions acts on appCrashed.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        appStatus = settings.getString("AppStatus", "");
        if (!"".equals(appStatus) && !"Shutdown successfully".equals(appStatus)) {
            // "Running" left over from the previous start means the app did not shut down cleanly
            if ("Running".equals(appStatus)) {
                appCrashed = true;
            }
        }
        // commit writes synchronously, so the "Running" marker is stored before any later step of
        // startup can fail.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("AppStatus", "Running");
        editor.commit();

        assets = getAssets();

        // Has to come first: every following setting is read with Strings.getString.
        Strings.readStrings(this, "strings.txt");

        appName = Strings.getString("app_name");
        Log.i("BART", "app_name=" + appName + "\n");
        // Each of these flags is true only for the exact text "true".
        bBookApp = Strings.getString("book_app").equals("true");
        bReducedMenu = Strings.getString("ReducedMenu").equals("true");

        // The speed bar needs Android M or later and is turned off for one named app.
        bUsePlaybackSpeedBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && "HltsakhmaShoqbung".equals(appName) == false;
        // Updates come straight from the web only for builds with no recorded installer and the
        // app named "BART".
        updateFromWeb = !isStoreVersion(BART.BARTActivity) && "BART".equals(appName);

        appUrl = Strings.getString("app_url");
        // From Lollipop on, appUrl is forced to https. Older versions get http and the security
        // provider is updated in the background; when that succeeds, a TLSv1.2 context is created
        // and initialized.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appUrl = appUrl.replaceAll("^http:", "https:");
            secure = "s";
        } else {
            appUrl = appUrl.replaceAll("^https:", "http:");
            secure = "";
            ProviderInstaller.installIfNeededAsync(getApplicationContext(), new ProviderInstaller.ProviderInstallListener() {
                @Override
                public void onProviderInstalled() {
                    try {
                        SSLContext sslContext;
                        sslContext = SSLContext.getInstance("TLSv1.2");
                        sslContext.init(null, null, null);
                        sslContext.createSSLEngine();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onProviderInstallFailed(int i, Intent intent) {
                }
            });
        }
        apkName = Strings.getString("apk_name");
        storeFilesInApp = "true".equals(Strings.getString("StoreFilesInApp"));

        rootFolderName = Strings.getString("FolderName");
        bNoSearch = Strings.getString("NoSearch").equals("true");
        bGlossaryInMenu = Strings.getString("GlossaryInMenu").equals("true");

        BARTData.initBookInx();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        titleBarTextSize = 20;
        float density = metrics.density;
        mDisplayDensity = density;
        // Zoom limits follow density: at density 2 they become 1.0 and 10.0.
        minScaleFactor = density * 0.5f;
        maxScaleFactor = density * 5.0f;
        Theme.readThemes();
        Display display = getWindowManager().getDefaultDisplay();
        viewWidth = display.getWidth();
        viewHeight = display.getHeight();


        // Bar heights in pixels from sp: with a scaled density of 2, 45 sp gives 90 and 40 sp
        // gives 80, and the cast drops any fraction.
        navigationBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 45, getResources().getDisplayMetrics());
        playerBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics());

        // mainDrawerView is the root that returnToMainView and onKeyUp put back after other
        // screens.
        setContentView(mainDrawerView = (RelativeLayout) getLayoutInflater().inflate(R.layout.main, null, false));

        mainViewWithNavigation = findViewById(R.id.main_layout_with_toolbars);

        titleBar = new TitleBar(mainDrawerView.getContext());
        navigationBar = new NavigationBar(mainDrawerView.getContext());
        playerBar = new PlayerBar(mainDrawerView.getContext());
        mainView = new MainView(mainDrawerView.getContext());
        // Both panes start at 1.5 times density, and ReadOptions later resets the upper one. The
        // lower pane is marked as not the main window.
        mainView.mScaleFactor = 1.5f * mDisplayDensity;
        mainViewLower = new MainView(mainDrawerView.getContext());
        mainViewLower.mScaleFactor = 1.5f * mDisplayDensity;
        mainViewLower.bMainWindow = false;

        // Created here but attached only when SetMainViewWithToolBars shows the split layout.
        splitLayout = new SplitPaneLayout(BARTActivity);
        splitLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        splitLayoutContainer = new LinearLayout(BARTActivity);
        splitLayoutContainer.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 100);
        splitLayoutContainer.setLayoutParams(params);

        // Each pane sits in its own TextBorder; SetMainViewWithToolBars replaces these weights
        // later.
        borderLayout = new TextBorder(BARTActivity);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
        borderLayout.addView(mainView, params);

        borderLayoutLower = new TextBorder(BARTActivity);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
        borderLayoutLower.addView(mainViewLower, params);

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        // An empty RootFolder preference means a first run: root is guessed as rootFolderName
        // under primary storage and audio uses the same folder. Bluetooth is probed only here;
        // later runs use the saved option.
        String rootFolder = prefs.getString("RootFolder", "");
        if ("".equals(rootFolder)) {
            bFirstRun = true;
            fileRoot = Environment.getExternalStorageDirectory();
            audioFileRoot = root = new File(fileRoot, rootFolderName);
            if (BluetoothAdapter.getDefaultAdapter() == null) BlueToothAvailable = false;
        } else {
            // A saved root is used as is; finishOnCreate then checks that it still exists and is
            // usable.
            bFirstRun = false;
            root = new File(rootFolder);
            fileRoot = root.getParentFile();
            String audioFolder = prefs.getString("AudioFolder", "");
            if (audioFolder == null || "".equals(audioFolder)) audioFileRoot = root;
            else audioFileRoot = new File(audioFolder);
        }

        // Remembers across runs that the all-files settings screen was already shown, so
        // checkAllFilesAccess does not open it again.
        String askedForAllFilesAccess = prefs.getString("AppAskedForAllFilesAccess", "");
        if ("true".equals(askedForAllFilesAccess)) bWeHaveAskedForAllFilesAccess = true;

        // From Android R on, no runtime read permission is asked and rootFolderName is reached
        // through all-files access. Before R, read permission is requested unless it was refused
        // earlier, and a missing permission also counts as a first run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            bAskingPermissionToReadFile = false;
            bExternalFileReadAccessGiven = false;
            bManageExternalStorageAccessGiven = false;
            // The manifest asks for MANAGE_EXTERNAL_STORAGE: the rootFolderName folder on shared storage
            // is reached through all-files access (checkStorageAndAddPaths, checkAllFilesAccess)
            bUsingManageExternalStoragePermission = true;
        } else {

            if (!havePermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (!prefs.getBoolean("RefusedReadExternalStorage", false)) {
                    bAskingPermissionToReadFile = true;
                    askPermissionToReadFile();
                }
                bFirstRun = true;
            } else {
                bExternalFileReadAccessGiven = true;

                if (havePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    bExternalFileWriteAccessGiven = true;
            }
            if (havePermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE))
                bManageExternalStorageAccessGiven = true;
        }

        // When a read permission request is pending, finishOnCreate is left to the permission result
        if (!bAskingPermissionToReadFile) finishOnCreate();
    }

   /**
    * Creates an empty .nomedia file in the folder. A file that already exists is left alone, and
    * an IOException is only logged as a warning.
    */
   public static void addNoMediaFile(File rootToSearch) {
        try {
            new File(rootToSearch, ".nomedia").createNewFile();
        } catch (IOException ex) {
            debug("addNoMediaFile", "Error while creating empty .nomedia file: " + ex, Level.WARNING);
        }
    }

     /**
      * True only when storage is mounted read-only; finishOnCreate uses it to explain a failed
      * root folder creation.
      */
     private static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
    }

    //Returns true if the external storage media is mounted
    private static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Second half of startup, run from onCreate or later from a permission or activity result.
     * getFolders returns true after opening the all-files access screen; startup stops here and
     * resumes from the REQUEST_MANAGE_APP_ALL_FILES_ACCESS result.
     */
    public void finishOnCreate() {
        bNeedToFinishOnCreate = true; // If don't want to do finish on create here, continue here later
        if (getFolders())
            return;

        // From here on, later permission and activity results only refresh the folders.
        bNeedToFinishOnCreate = false;
        bDontCallFinishOnCreate = true;
    
        // See if root folder exist
        if (!root.exists()) {  // No, try to find it
            msg("Searching for existing installation of " + rootFolderName);

            // First, try to find root in primary external storage
            debug(BART.class.getName(), "Searching Primary Storage " + System.getenv("EXTERNAL_STORAGE") + " for " + rootFolderName, Level.INFO);
            root = new File(System.getenv("EXTERNAL_STORAGE"), rootFolderName);
            if (!root.exists()) {  // Not found
                // Not in external storage, try local storage
                root = new File(System.getenv("EXTERNAL_STORAGE"), "Android/data/" + getPackageName());
                if (!root.exists())  // Not found, look in secondary external storage
                    for (String SecStg : secStgeAryList) {
                        debug(BART.class.getName(), "Searching Secondary Storage " + SecStg + " for " + rootFolderName, Level.INFO);
                        root = new File(SecStg, rootFolderName);
                        if (root.exists()) {  // Found on Secondary Storage
                            root = new File(SecStg, "Android/data/" + BART.BARTActivity.getPackageName());
                            break;
                        }
                    }
            }
        }

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

        // make sure root folder is authorized for reading and writing
        if (root == null || !root.exists() || !root.canRead() || !root.canWrite()) {
            debug(BART.class.getName(), "Creating " + rootFolderName + " folder", Level.INFO);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                fileRoot = BARTActivity.getFilesDir();
                root = fileRoot.getParentFile();    // Set rootFolder to the parent of the app's files folder
            }
            else {
                fileRoot = Environment.getExternalStorageDirectory();
                root = new File(fileRoot, "/Android/data/" + getPackageName());
            }
            try {
                boolean rootCreated = root.mkdir();
                if (!rootCreated) {
                    if (!isExternalStorageAvailable()) {
                        debug(BART.class.getName(), "Failed to create " + root.getAbsolutePath() + " folder. External storage is not available.", Level.SEVERE);
                    }
                    if (isExternalStorageReadOnly()) {
                        debug(BART.class.getName(), "Failed to create " + root.getAbsolutePath() + " folder. External storage is read-only.", Level.SEVERE);
                    }
                    // Asking for getExternalFilesDir makes the system create the app's external
                    // folder, which can make root exist for the retry below. The test file and the
                    // "files" subfolder it adds are removed afterwards.
                    File temp = new File(getExternalFilesDir(null), "Test.jpg");
                    temp.createNewFile();
                    if (!temp.exists()) {
                        debug(BART.class.getName() + " finishOnCreate", "***** Unable to create root folder", Level.SEVERE);
                        msg("***** Unable to create root folder");
                    } else {
                        temp.delete();
                        new File(root, "files").delete();  // Added by getExternalFilesDir.
                    }

                    if (!root.exists()) {
                        rootCreated = root.mkdir();
                        if (!rootCreated) {
                            debug(BART.class.getName() + " finishOnCreate", "***** Unable to create root folder", Level.SEVERE);
                            msg("***** Unable to create root folder");
                        } else {
                            addNoMediaFile(root);  // Keep images from showing up in galleries
                            getFolders();

                            msg(Strings.getString("created_root_dir", root.getAbsolutePath()));
                        }
                    } else {
                        getFolders();
                        msg(Strings.getString("created_root_dir", root.getAbsolutePath()));
                    }
                } else {
                    addNoMediaFile(root);  // Keep images from showing up in galleries
                    getFolders();

                    msg(Strings.getString("created_root_dir", root.getAbsolutePath()));
                }
            } catch (Throwable e) {
                debug(BART.class.getName() + " finishOnCreate", "***** Error: exception creating root folder", Level.SEVERE);
                msg("***** Error: exception creating root folder " + e);
            }

            // Set whenever root had to be created or replaced.
            mainView.rebuildingFiles = true;

            // Without a root, startup stops after the alert: no log, options, layout or drawers
            // are set up.
            if (root == null || !root.exists()) {
                alert(appName, Strings.getString("unable_to_create_root_dir", root.getAbsolutePath()));
                return;
            }
            else {
                fileRoot = root.getParentFile();

                // Save root folder
                SharedPreferences.Editor ed = pref.edit();
                ed.putString("RootFolder", root.getAbsolutePath());
                ed.apply();
            }
        }
        else {
            // root already usable: its path is saved only when it differs from the stored one, so
            // the next start skips the search.
            String savedRootFolderName = pref.getString("RootFolder", "");
            if ("".equals(savedRootFolderName) || !savedRootFolderName.equals(root.getAbsolutePath())) {
                // Save root folder
                SharedPreferences.Editor ed = pref.edit();
                ed.putString("RootFolder", root.getAbsolutePath());
                ed.apply();
            }
        }

        if (!audioFileRoot.exists() || !audioFileRoot.canWrite())
            audioFileRoot = root;

        // Create log file immediately
        try {
            if (!root.canRead()) msg ("Can't read root folder");
            if (!root.canWrite()) msg ("Can't write root folder");
            if (!root.exists()) msg ("Root folder doesn't exist");
            FileOutputStream fLogger = new FileOutputStream(root + "/" + appName + "Log.txt");
            debugStream = new PrintStream(fLogger);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(BART.class.getName()).log(Level.SEVERE, null, ex);
            alert("BARTAndroid Error", "Unable to create log file");
        } catch (Exception ex) {
            Logger.getLogger(BART.class.getName()).log(Level.SEVERE, null, ex);
            alert("BARTAndroid Error", "Unable to create log file");
        }
 
        // Read user settings
        ReadOptions();
        // On a first run with downloads moved to the SD card, the folder picker is opened.
        if (bFirstRun && bMoveDownloadsToPermanentStorageOnSDCard)
            VersionFileManagement.getTreeUri(BARTActivity.rootFolderName, "finishOnCreate", null);
 
        if (bNotes)
            Notes.ReadNotes();

        // The layout depends on the options just read.
        SetMainViewWithToolBars();

        // Set app's icons based on app's content
        MainView mv = bSplitLayout && !bLastTouchedMain ? mainViewLower: mainView;

        if (mv != null && mv.version != null)
            navigationBar.setIcons(mv.version.bBook);

        ArrayList <String> tagged;
        // Make sure a history list exists
        tagged = tagList.get("History");
        if (tagged == null) {
            tagged = new ArrayList <>();
            tagList.put("History", tagged);
            writeVerseList("History");
        }

        // Get current selection, if any
        titleBar.setListSelection();
 
        // *** Set up mDrawer ***
        mMainLayout = findViewById(R.id.main);
        mDrawerLayout = findViewById(R.id.drawer);
        mDrawerListLeft = findViewById(R.id.left_drawer_list);
        mDrawerListRight = findViewById(R.id.right_drawer_list);

        drawerCustomHeadersLeft = new LinearLayout(this);
        drawerCustomFootersLeft = new LinearLayout(this);
 
        // The DrawerLayout's third child is removed; setVerseListDrawer also returns early for a
        // reduced menu.
        if (bReducedMenu)
            mDrawerLayout.removeViewAt(2);
 
        DrawerLayout.DrawerListener drawerListener;
        drawerListener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                    // A currentDrawer other than MAIN_DRAWER means the View menu was showing, so the
                    // main menu is restored on close. Otherwise a pending View menu request is opened
                    // only after the main drawer has closed.
                    if (currentDrawer != MAIN_DRAWER)
                    setUpMainDrawer();
                else
                    if (bOpenViewMenu) {
                        setViewMenu();
                        bOpenViewMenu = false;
                    }
            }
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        };

        mDrawerLayout.addDrawerListener(drawerListener);

        // create a new Handler to post
        Handler handler = new Handler(Looper.getMainLooper());
        // Delay this so main screen gets to front first
        handler.postDelayed(() -> {
            try {
                drawerCustomHeadersLeft.setOrientation(LinearLayout.VERTICAL);
                mDrawerListLeft.addHeaderView(drawerCustomHeadersLeft);
                drawerCustomFootersLeft.setOrientation(LinearLayout.VERTICAL);
                mDrawerListLeft.addFooterView(drawerCustomFootersLeft);

                setUpMainDrawer();
                if (!bReducedMenu)
                    setVerseListDrawer();
            } catch (Exception e) {
                debugExceptionWithStackTrace("BART Setup drawers", e);
            }
        }, 1000);
 
        mainDrawerView.setOnFocusChangeListener((view, b) -> Log.i("BART onFocusChange", "onFocusChange " + b));

        // Lay out the main view again when system UI visibility changes
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                SetMainViewWithToolBars ();
            }
        });

        // Check for updates, or show the tutorial on first run
        askForUpdatesIfNeeded();

        Log.i("finishOnCreate", "Done");
    }
    
    // Check if we'll be asking for program updates, new versions, or stopping to check for new versions
    void askForUpdatesIfNeeded () {
        // Skips the check while a permission, all-files or update request is pending, or when
        // versions are installed and the last check is under 30 days old. 24*60*60*30*1000 is
        // 2,592,000,000 ms, so a check at time T waits until T plus that. With no versions
        // installed the check always runs unless a request is pending.
        if (bAskingPermissionToReadFile || bAskingPermissionToWriteFile  || bAskingPermissionForAllFiles || requestingUpdate ||
                (versionName.length != 0 &&
                        !"".equals(lastUpdateDate) &&
                        !"null".equals(lastUpdateDate) &&
                        Long.parseLong(lastUpdateDate) + (24L * 60 * 60 * 30 * 1000) >= System.currentTimeMillis())) {
            displayTutorialIfFirstTime();
            return;
        }

        // bJustUpdates is true when versions are installed. The check time is stored and saved at
        // once, before the fetch finishes.
        requestingUpdate = true;
        GetUpdates g = new GetUpdates ();
        g.bJustUpdates = versionName.length != 0;
        g.execute();

        lastUpdateDate = System.currentTimeMillis() + "";
        WriteOptions();
    }

    /**
     * Shows the tutorial once per install, because the DisplayedTutorial preference is written
     * before it starts. It waits while permission or update requests are pending, and the
     * DO_UPDATES result calls it again.
     */
    void displayTutorialIfFirstTime () {
        if (bAskingPermissionToReadFile || bAskingPermissionToWriteFile || bAskingPermissionForAllFiles || requestingUpdate)
            return;

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        displayedTutorial = pref.getString("DisplayedTutorial", "");

        if (!"".equals(displayedTutorial))
            return;

        SharedPreferences.Editor ed = pref.edit();
        ed.putString("DisplayedTutorial", "Displayed");
        ed.commit();

        // The tutorial always starts from its first panel. Request code TUTORIAL identifies its result.
        Tutorial.panelNbr = 0;
        Intent intent = new Intent(BART.BARTActivity, Tutorial.class);
        startActivityForResult(intent, TUTORIAL);
    }

    /**
     * Fills the left drawer with the main menu for the active pane. Titles must match those tested
     * by DrawerItemClickListenerLeft, which compares them by prefix or exact text.
     */
    public void setUpMainDrawer() {
        debug("setUpMainDrawer", "setUpMainDrawer Enter", Level.INFO);
 
        // Records whether the upper pane shows a book-type version.
        bLastWasBook = mainView.version.bBook;

        // The drawer list is found only in finishOnCreate, so earlier calls do nothing.
        if (mDrawerListLeft == null)
            return;

        ArrayList <ObjectDrawerItem> drawerItem = new ArrayList <>();
        MainView mv = bSplitLayout && !bLastTouchedMain ? mainViewLower : mainView;

        // Reading features are offered only when the active version has a verse file.
        if (mv.version.verseFile != null) {
            if (mv.version.bHasSplashScreen)
                drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_details, mv.version.bBook ? "About Book" : "About Version"));

            if (!mv.version.bBook && !bReducedMenu)
                drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_reference, "Go to Reference"));

            if (!bNoSearch)
                drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_search, "Search"));
            if (!bReducedMenu)
                drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_verse_list, bBookApp ? "Reference List" : "Verse List"));
            drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_outline_nav, "Outline Navigation"));
            if (!mv.version.bBook && !bReducedMenu)
                drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_reading, "Daily Reading"));
            if (!bReducedMenu)
                drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_bookmark, "Go to Bookmark"));
            drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_view, "View"));
        }
        if (!bReducedMenu && bGlossaryInMenu && mv.version.glossary.hasGlossary())
            drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_glossary, "Glossary"));
        drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_settings, "Settings"));
        drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_updates, bBookApp ? "Download New Books" : "Download New Translations"));
        if (BlueToothAvailable)
            drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_bluetooth, "Bluetooth Transfer"));
        drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_help, "Help"));
        drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_tutorial, "Tutorial"));
        drawerItem.add(new ObjectDrawerItem(R.drawable.ic_action_exit, "Exit"));

        drawerCustomHeadersLeft.removeAllViews();
        drawerCustomFootersLeft.removeAllViews();

        DrawerItemCustomAdapter adapter;
        adapter = new DrawerItemCustomAdapter(this, R.layout.listview_item_row_icon, 
                drawerItem.toArray(new ObjectDrawerItem[drawerItem.size()]));
        mDrawerListLeft.setAdapter(adapter);
        mDrawerListLeft.setOnItemClickListener(new DrawerItemClickListenerLeft ());

        // MAIN_DRAWER marks the main menu in the left drawer; setViewMenu sets VIEW_DRAWER.
        currentDrawer = MAIN_DRAWER;

        debug("setUpMainDrawer", "setUpMainDrawer Exit", Level.INFO);
    }

    /**
     * Replaces the left drawer with the View menu of checkboxes for the active pane and opens it.
     * The SetChecked calls must follow the same order and conditions as the items added, because
     * cnt is the running item index.
     */
    public void setViewMenu() {
        Log.i("setViewMenu", "setViewMenu Enter");
        int cnt;

        // Get menu entries for this screen
        ArrayList<ObjectDrawerItem> drawerItem = new ArrayList <>();

        MainView mv = bSplitLayout && !bLastTouchedMain ? mainViewLower : mainView;

        drawerItem.add(new ObjectDrawerItem(0, "Full Screen"));
        drawerItem.add(new ObjectDrawerItem(0, "Navigation Bar"));

        // Player Bar appears when the active pane, or the lower pane in split mode, has audio; the
        // same test is repeated for its checkbox.
        if (mv.version.bVersionHasAudio || (bSplitLayout && mainViewLower.version.bVersionHasAudio))
            drawerItem.add(new ObjectDrawerItem(0, "Player Bar"));

        drawerItem.add(new ObjectDrawerItem(0, "Split Screen"));

        drawerItem.add(new ObjectDrawerItem(0, "Paragraph Mode"));

        File borderFile = borderLayout.getBorderFile(mv.version);
        if (borderFile.exists())
            drawerItem.add(new ObjectDrawerItem(0, "Border"));

        drawerItem.add(new ObjectDrawerItem(0, "Introductions"));

        if (mv.version.bHasGloss) {
            if (mv.version.bFullParsing)
                drawerItem.add(new ObjectDrawerItem(0, "Interlinear"));

            drawerItem.add(new ObjectDrawerItem(0, "Gloss"));
            if (mv.version.bFullParsing) {
                drawerItem.add(new ObjectDrawerItem(0, "Transliteration"));
                drawerItem.add(new ObjectDrawerItem(0, "Strongs Number"));
                drawerItem.add(new ObjectDrawerItem(0, "Grammatical Parsing"));
                drawerItem.add(new ObjectDrawerItem(0, "Word Root"));
            }
        }

        DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(BARTActivity, R.layout.listview_item_row_checkbox,
                drawerItem.toArray(new ObjectDrawerItem[drawerItem.size()]));

        // Example: no audio, no border file and a gloss without full parsing give Full Screen 0,
        // Navigation Bar 1, Split Screen 2, Paragraph Mode 3, Introductions 4 and Gloss 5. The
        // Gloss box then shows bDisplayInterlinear.
        adapter.SetChecked(0, bFullScreen);
        adapter.SetChecked(1, bDisplayNavigation);
        cnt = 2;
        if (mv.version.bVersionHasAudio || (bSplitLayout && mainViewLower.version.bVersionHasAudio))
            adapter.SetChecked(cnt++, bDisplayPlayer);

        InterDisplay id = InterDisplay.getInterDisplay(mv.version.version);

        adapter.SetChecked(cnt++, bSplitLayout);
        adapter.SetChecked(cnt++, id.bDisplayParagraphs);

        if (borderFile.exists())
            adapter.SetChecked(cnt++, id.bDisplayBorder);

        adapter.SetChecked(cnt++, id.bDisplayIntroductions);

        if (mv.version.bHasGloss) {
            if (mv.version.bFullParsing)
                adapter.SetChecked(cnt++, id.bDisplayInterlinear);
            adapter.SetChecked(cnt++, mv.version.bFullParsing ? id.bDisplayGloss: id.bDisplayInterlinear);
            if (mv.version.bFullParsing) {
                adapter.SetChecked(cnt++, id.bDisplayTranslit);
                adapter.SetChecked(cnt++, id.bDisplayStrongs);
                adapter.SetChecked(cnt++, id.bDisplayParse);
                adapter.SetChecked(cnt++, id.bDisplayWordRoot);
            }
        }

        drawerCustomHeadersLeft.removeAllViews();
        drawerCustomFootersLeft.removeAllViews();

        TextView header;
        header = new TextView(BARTActivity);
        header.setTextSize(20);
        header.setPadding(20, 0, 0, 0);
        header.setTextColor(Color.WHITE);
        header.setText("View");
        header.setClickable(false);
        drawerCustomHeadersLeft.addView(header);

        mDrawerListLeft.setAdapter(adapter);
        mDrawerListLeft.setOnItemClickListener(new DrawerViewItemClickListener ());

        // With currentDrawer set to VIEW_DRAWER, the close listener restores the main menu.
        mDrawerLayout.openDrawer(Gravity.LEFT);    // Left

        currentDrawer = VIEW_DRAWER;

        Log.i("setViewMenu", "setViewMenu Exit");
    }

    private class DrawerViewItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            clickViewMenuItem (position);
        }
    }

  /**
   * Toggles the setting named by the clicked View item's title, matched by prefix, and saves the
   * options. Only the Full Screen item updates its checkbox in place.
   */
  public void clickViewMenuItem(int nPosition) {
    String tTitle;
    MainView theMainView;

    debug(BART.class.getName(), "Selected item "+nPosition, Level.INFO);
    // Close the drawer if requested
    if (bCloseViewDrawerAutomatically) mDrawerLayout.closeDrawer(mDrawerListLeft);
    
    if (bSplitLayout && !bLastTouchedMain)
      theMainView = mainViewLower;
    else
      theMainView = mainView;
        
    tTitle = ((ObjectDrawerItem) mDrawerListLeft.getAdapter().getItem(nPosition)).name;
    if (tTitle.startsWith("Full Screen")) {
      bFullScreen = !bFullScreen;
      SetMainViewWithToolBars();
      WriteOptions();
      ((ObjectDrawerItem) mDrawerListLeft.getAdapter().getItem(nPosition)).checked = bFullScreen;
    }
    else
    if (tTitle.startsWith("Split Screen")) {
      // Turning the split on reloads the lower pane's version; turning it off stops any audio that
      // is playing.
      bSplitLayout = !bSplitLayout;
      if (bSplitLayout) {
        mainViewLower.version.setVersion();
      }
      else 
      if (Player.myMediaPlayer != null && Player.myMediaPlayer.isPlaying()) {
        Player.stopVerse();
      }
      SetMainViewWithToolBars();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Navigation Bar")) {
      bDisplayNavigation = !bDisplayNavigation;
      SetMainViewWithToolBars();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Player Bar")) {
      bDisplayPlayer = !bDisplayPlayer;
      SetMainViewWithToolBars();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Paragraph Mode")) {
      // Display switches live in the InterDisplay of the active pane's version. Each toggle sets
      // changedFontSize and setVerse before reDraw, as the key handlers do.
      InterDisplay.ensureValidInterDisplay(theMainView.version).bDisplayParagraphs ^= true;
      theMainView.changedFontSize = true;      
      theMainView.setVerse = true;
      theMainView.reDraw();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Border")) {
      // Border changes the text gaps as well, so setGaps runs and the active pane's TextBorder is
      // reset.
      InterDisplay.ensureValidInterDisplay(theMainView.version).bDisplayBorder ^= true;
      theMainView.changedFontSize = true;      
      theMainView.setVerse = true;
      theMainView.setGaps();
      if (bSplitLayout && !bLastTouchedMain)
        borderLayoutLower.setBorder(theMainView.version);
      else
        borderLayout.setBorder(theMainView.version);
      theMainView.reDraw();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Introductions")) {
      InterDisplay.ensureValidInterDisplay(theMainView.version).bDisplayIntroductions ^= true;
      theMainView.changedFontSize = true;      
      theMainView.setVerse = true;
      theMainView.reDraw();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Interlinear")) {
      InterDisplay.ensureValidInterDisplay(theMainView.version).bDisplayInterlinear ^= true;
      theMainView.changedFontSize = true;      
      theMainView.setVerse = true;
      theMainView.reDraw();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Gloss")) {
     
      InterDisplay id = InterDisplay.ensureValidInterDisplay(theMainView.version);
      // With full parsing, Gloss toggles only the gloss line. Without it, Gloss switches the
      // interlinear display and keeps the gloss on, which matches the checkbox built in
      // setViewMenu.
      if (theMainView.version.bFullParsing) {
        id.bDisplayGloss = !id.bDisplayGloss;
      }
      else {
        id.bDisplayInterlinear = !id.bDisplayInterlinear;
        id.bDisplayGloss = true;
      }

      theMainView.changedFontSize = true;
      theMainView.setVerse = true;
      theMainView.reDraw();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Strongs Number")) {
      InterDisplay.ensureValidInterDisplay(theMainView.version).bDisplayStrongs ^= true;
      theMainView.changedFontSize = true;
      theMainView.setVerse = true;
      theMainView.reDraw();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Transliteration")) {
      InterDisplay.ensureValidInterDisplay(theMainView.version).bDisplayTranslit ^= true;
      theMainView.changedFontSize = true;      
      theMainView.setVerse = true;
      theMainView.reDraw();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Grammatical Parsing")) {
      InterDisplay.ensureValidInterDisplay(theMainView.version).bDisplayParse ^= true;
      theMainView.changedFontSize = true;
      theMainView.setVerse = true;
      theMainView.reDraw();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Word Root")) {
      InterDisplay.ensureValidInterDisplay(theMainView.version).bDisplayWordRoot ^= true;
      theMainView.changedFontSize = true;      
      theMainView.setVerse = true;
      theMainView.reDraw();
      WriteOptions();
    }
  }
    
  /**
   * Removes the overlay screen and restores the main layout, redraws the panes, runs any drawer
   * rebuild that was put off, saves the options and clears VerseListRow.otherVersion. Exceptions
   * are logged with their stack trace.
   */
  public static void returnToMainView() {
    try {
      // The main layout itself, currentView 0, is never hidden.
      if (BARTActivity.currView != null && BARTActivity.currentView != 0) {
        BARTActivity.currView.setVisibility(View.GONE);
        BARTActivity.currView.setEnabled(false);
      }
      BARTActivity.setContentView(BARTActivity.currView = BART.mainDrawerView);
      BARTActivity.currentView = 0;
      if (bSplitLayout) {
        splitLayout.invalidate();
        mainViewLower.reDraw();
      }
      mainView.reDraw();
      if (BARTActivity.bSetVersionListDrawerNeeded) {
        BARTActivity.setVersionListDrawer();
        BARTActivity.bSetVersionListDrawerNeeded = false;
      }        
      if (BARTActivity.bSetVerseListDrawerNeeded) {
        BARTActivity.setVerseListDrawer();
        BARTActivity.bSetVerseListDrawerNeeded = false;
      }
      WriteOptions();
      VerseListRow.otherVersion = null;
    }
    catch (Exception e) {
      debugExceptionWithStackTrace("BART returnToMainView", e);
    }
  }

  // returns true if an installer package is recorded for this app
  public static boolean isStoreVersion(Context context) {
    // Any exception, for example from the package manager, leaves the answer false.
    boolean bStoreVersion = false;
    try {
      bStoreVersion = !TextUtils.isEmpty(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
}
    catch (Throwable e) {}
    return bStoreVersion;
  }

  
  /**
   * Handles a click in the version list drawer. Positions count header views first: with one
   * header and three versions, positions 1 to 3 pick versions 0 to 2, and position 4, the footer,
   * starts the update flow.
   */
  public void clickVersionListMenuItem(int nPosition) {
    debug(BART.class.getName(), "Selected version item "+nPosition, Level.INFO);
              
    mDrawerListLeft.setSelection(nPosition);
    mDrawerLayout.closeDrawer(mDrawerListLeft);
  
    // Position 0 is the header.
    if (nPosition == 0) return;
    if (nPosition < mDrawerListLeft.getHeaderViewsCount()) return;              // clicked on header

    int num = nPosition-mDrawerListLeft.getHeaderViewsCount();
    if (num >= versionName.length) {
      requestingUpdate = true;
      // While a download is running, the update list is opened with request code DO_UPDATES instead of
      // starting a second fetch.
      if (bDownloading) {
        Intent updateIntent = new Intent(BARTActivity, UpdateListActivity.class);
        BARTActivity.startActivityForResult(updateIntent, DO_UPDATES);
      }
      else {
        new GetUpdates().execute();              }
    
      if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
        mDrawerLayout.closeDrawer(mDrawerListLeft);
      }      
      return;
    }
    
    // The old position is pushed before switching so Back can return to it. The pane switched is
    // chosen by bLastTouchedMain alone.
    BART.saveCurrentPosn();
    if (bLastTouchedMain) {
      mainView.version.version = versionName[num];
      debug(BART.class.getName(), "Switching upper version "+mainView.curBookStr+" "+mainView.curChap+":"+mainView.curVerse, Level.INFO);
      mainView.version.setVersion();
      navigationBar.setIcons(mainView.version.bBook);
      TitleBar.titleRef.setText(mainView.ref);
    }
    else {
      mainViewLower.version.version = versionName[num];
      debug(BART.class.getName(), "Switching lower version "+mainViewLower.curBookStr+" "+mainViewLower.curChap+":"+mainViewLower.curVerse, Level.INFO);
      mainViewLower.version.setVersion();
      navigationBar.setIcons(mainViewLower.version.bBook);
      TitleBar.titleRef.setText(mainViewLower.ref);
    }
  }
  
  /**
   * Shows the installed versions in the left drawer and opens it. When the list view is not found,
   * the rebuild is put off until returnToMainView.
   */
  void setVersionListDrawer() {
    Log.i("setVersionListDrawer","setVersionListDrawer Enter");
    mDrawerListLeft = findViewById(R.id.left_drawer_list); 
    if (mDrawerListLeft == null) {
      bSetVersionListDrawerNeeded = true;
      return;
    }
    drawerCustomHeadersLeft.removeAllViews();
    drawerCustomFootersLeft.removeAllViews();
    TextView textDrawerHeader = new TextView(BARTActivity);
    textDrawerHeader.setTextSize(20);
    textDrawerHeader.setPadding(20, 0, 0, 0);
    textDrawerHeader.setTextColor(Color.WHITE);
    textDrawerHeader.setText( bBookApp ? "Choose a Book" : "Choose a Translation");
    textDrawerHeader.setClickable(false);
    drawerCustomHeadersLeft.addView(textDrawerHeader);
        
    // getFullVersionList returns one label per versionName entry in the same order, so drawer
    // index equals version index.
    String[] vl = getFullVersionList();
    ObjectDrawerItem[] drawerItem = new ObjectDrawerItem[versionName.length];
    for (int i=0; i<vl.length; i++) {
      drawerItem[i] = new ObjectDrawerItem(-1, vl[i]);
    }        
      
    TextView textDrawerFooter = new TextView(BARTActivity);
    textDrawerFooter.setTextSize(20);
    textDrawerFooter.setPadding(20, 0, 0, 0);
    textDrawerFooter.setTextColor(Color.WHITE);
    textDrawerFooter.setText( bBookApp ? "Download New Books" : "Download New Translations");
    textDrawerFooter.setClickable(false);
    drawerCustomFootersLeft.addView(textDrawerFooter);

    // Set the adapter for the list view
    DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(this,
      R.layout.listview_item_row_icon, drawerItem); 
     
    mDrawerListLeft.setAdapter(adapter);
    // Set the list's click listener
    mDrawerListLeft.setOnItemClickListener(new DrawerVersionListItemClickListener());
    
    mDrawerLayout.openDrawer(mDrawerListLeft);
    currentDrawer = VERSIONS_DRAWER;
    Log.i("setVersionListDrawer","setVersionListDrawer Exit");
  }
  
    
  /**
   * Builds the right drawer of verse lists, sorted by name, with fixed action footers. If no list
   * is current, the first by name becomes current.
   */
  void setVerseListDrawer() {
    mDrawerVerseListList = findViewById(R.id.right_drawer_list); 
    TextView textDrawerHeader, textDrawerFooter;
    if (BART.bReducedMenu) return;
    
    if (mDrawerVerseListList == null) {
      bSetVerseListDrawerNeeded = true;
      return;
    }
    
    // The header is added only once; later calls keep it.
    if (mDrawerVerseListList.getHeaderViewsCount() <= 0) {
      textDrawerHeader = new TextView(BARTActivity);
      textDrawerHeader.setTextSize(20);
      textDrawerHeader.setPadding(20, 0, 0, 0);
      textDrawerHeader.setTextColor(Color.WHITE);
      textDrawerHeader.setText(BART.bBookApp ? "Reference Lists" : "Verse Lists");
      textDrawerHeader.setClickable(false);
      mDrawerVerseListList.addHeaderView(textDrawerHeader);
        
    }
    
    int selected = 0;
    int num;
    ObjectDrawerItem[] drawerItem = new ObjectDrawerItem[tagList.size()];
    
    ArrayList<String> list = new ArrayList<String>(tagList.keySet());
    Collections.sort(list);
    
    num = 0;
    for (String tag: list) {
      if (BART.currentList.equals("") && num == 0) {
        BART.currentList = tag;
        BART.titleBar.setListSelection();
      }
      if (BART.currentList.equals(tag)) selected = num;
      drawerItem[num++] = new ObjectDrawerItem(-1, tag);
    }

    // 10 dp of vertical padding, which is 20 pixels at density 2.
    int textPadding = (int) (10.0F * mDisplayDensity);
    // Footers are added on the first call only, each test seeing one more footer than the one
    // before, so later calls just relabel the ones naming currentList. Their order, 0 to 6, must
    // match the cases in clickVerseListMenuItem.
    if (mDrawerVerseListList.getFooterViewsCount() <= 0) {
      footerEditList = new TextView(BARTActivity);
      footerEditList.setTextSize(20);
      footerEditList.setPadding(20, textPadding, 0, textPadding);
      footerEditList.setTextColor(Color.WHITE);
      footerEditList.setText("Edit list "+currentList);
      footerEditList.setClickable(false);
      mDrawerVerseListList.addFooterView(footerEditList);
    }
    else {
      if (footerEditList != null)
        footerEditList.setText("Edit list "+currentList);
    }
    if (mDrawerVerseListList.getFooterViewsCount() <= 1) {
      textDrawerFooter = new TextView(BARTActivity);
      textDrawerFooter.setTextSize(20);
      textDrawerFooter.setPadding(20, textPadding, 0, textPadding);
      textDrawerFooter.setTextColor(Color.WHITE);
      textDrawerFooter.setText("New list");
      textDrawerFooter.setClickable(false);
      mDrawerVerseListList.addFooterView(textDrawerFooter);
    }
    if (mDrawerVerseListList.getFooterViewsCount() <= 2) {
      footerCopyList = new TextView(BARTActivity);
      footerCopyList.setTextSize(20);
      footerCopyList.setPadding(20, textPadding, 0, textPadding);
      footerCopyList.setTextColor(Color.WHITE);
      footerCopyList.setText("Copy list "+currentList);
      footerCopyList.setClickable(false);
      mDrawerVerseListList.addFooterView(footerCopyList);
    }
    else {
      if (footerCopyList != null)
        footerCopyList.setText("Copy list "+currentList);
    }
    if (mDrawerVerseListList.getFooterViewsCount() <= 3) {
      footerRemoveList = new TextView(BARTActivity);
      footerRemoveList.setTextSize(20);
      footerRemoveList.setPadding(20, textPadding, 0, textPadding);
      footerRemoveList.setTextColor(Color.WHITE);
      footerRemoveList.setText("Remove list "+currentList);
      footerRemoveList.setClickable(false);
      mDrawerVerseListList.addFooterView(footerRemoveList);
    }
    else {
      if (footerRemoveList != null)
        footerRemoveList.setText("Remove list "+currentList);
    }
    if (mDrawerVerseListList.getFooterViewsCount() <= 4) {
      footerSortList = new TextView(BARTActivity);
      footerSortList.setTextSize(20);
      footerSortList.setPadding(20, textPadding, 0, textPadding);
      footerSortList.setTextColor(Color.WHITE);
      footerSortList.setText("Sort list "+currentList);
      footerSortList.setClickable(false);
      mDrawerVerseListList.addFooterView(footerSortList);
    }
    else {
      if (footerSortList != null)
        footerSortList.setText("Sort list "+currentList);
    }
    if (mDrawerVerseListList.getFooterViewsCount() <= 5) {
      textDrawerFooter = new TextView(BARTActivity);
      textDrawerFooter.setTextSize(20);
      textDrawerFooter.setPadding(20, textPadding, 0, textPadding);
      textDrawerFooter.setTextColor(Color.WHITE);
      textDrawerFooter.setText("Create highlight list");
      textDrawerFooter.setClickable(false);
      mDrawerVerseListList.addFooterView(textDrawerFooter);
    }

    if (mDrawerVerseListList.getFooterViewsCount() <= 6) {
      textDrawerFooter = new TextView(BARTActivity);
      textDrawerFooter.setTextSize(20);
      textDrawerFooter.setPadding(20, textPadding, 0, textPadding);
      textDrawerFooter.setTextColor(Color.WHITE);
      textDrawerFooter.setText("Create notes list");
      textDrawerFooter.setClickable(false);
      mDrawerVerseListList.addFooterView(textDrawerFooter);
    }

    
    // Set the adapter for the list view
    DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(this,
      R.layout.listview_item_row_icon, drawerItem); 
        
    mDrawerVerseListList.setAdapter(adapter);
    adapter.SetChecked(selected,true);
    
    // Set the list's click listener
    mDrawerVerseListList.setOnItemClickListener(new DrawerVerseListItemClickListener());
  }

  /**
   * After each click the drawer is rebuilt so the highlight and footer labels follow currentList.
   */
  private class DrawerVerseListItemClickListener implements ListView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

      clickVerseListMenuItem(position);              
      setVerseListDrawer();
    }
  }

  private class DrawerVersionListItemClickListener implements ListView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

      clickVersionListMenuItem(position);              
    }
  }

  /**
   * Handles a click in the verse list drawer. Positions past the lists are footers, with num2 the
   * offset past the last list: with one header and three lists, position 4 gives num2 0, "Edit
   * list". Other positions select a list in the same sorted order the drawer shows.
   */
  public void clickVerseListMenuItem(int nPosition) {
    debug(BART.class.getName(), "Selected verse list item "+nPosition, Level.INFO);
    
    mDrawerVerseListList.setSelection(nPosition);
    mDrawerLayout.closeDrawer(mDrawerVerseListList);
    
    if (nPosition < mDrawerVerseListList.getHeaderViewsCount()) return;              // clicked header
    
    String theList = "";
    int num = nPosition-mDrawerVerseListList.getHeaderViewsCount();
    if (num >= tagList.size()) {
      int num2 = num - tagList.size();
      switch (num2) {
      case 0:
        BARTActivity.currView = new TagListView(BARTActivity);
        BARTActivity.currentView = 7;
        break;
      case 1:
        createNewList(null);
        break;
      case 2:
        copyList(null);
        break;
      case 3:
        removeList(null);
        break;
      case 4:
        sortList();
        setVerseListDrawer();
        break;
      case 5:
        createHighlightVerseList();
        setVerseListDrawer();
        break;
      case 6:            // notes
        createNotesVerseList();
        setVerseListDrawer();
        break;
      default:
        break;
      }
      mDrawerLayout.closeDrawer(mDrawerVerseListList);
      return;
    }
    
    int idx = 0;
    ArrayList<String> list = new ArrayList<String>(tagList.keySet());
    Collections.sort(list);
    for (String tag: list) {
      if (idx++ == num) {
        theList = tag;
        break;
      }
    }
    currentList = theList;
      
    setVerseListDrawer();
    mainView.reDraw();
    titleBar.setListSelection();
    WriteOptions();
  }



	/**
	 * Builds and shows a themed dialog from R.layout.dialog and returns it; callers attach their
	 * own OK handler. An empty cancel or neutral text removes that button, and without
	 * brequestFocus the text field is removed.
	 */
	public static Dialog doDialog(String sTitle, String sMessage, String sOkText, String sNeutralText, String sCancelText, boolean brequestFocus)
	{
		final Dialog dialog = new Dialog(currentActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);

		LinearLayout ll = dialog.findViewById(R.id.ll_pc_dialog);
		ll.setBackgroundColor(Theme.colorBackground);

		final EditText et = dialog.findViewById(R.id.et_pc_forDialog);
		// With input, the keyboard for the field is shown after 200 ms, once the dialog is on
		// screen.
		if (brequestFocus)
		{
			et.setTextColor(Color.BLACK);
			et.postDelayed(() -> {
				InputMethodManager imm = (InputMethodManager) BARTActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				et.requestFocus();
				imm.showSoftInput(et, 0);
			}, 200);
		}
		else
		{
			// The text field is the third child of the dialog layout.
			ll.removeViewAt(2);
		}

		LinearLayout tl = dialog.findViewById(R.id.tv_pc_dialogTitleBg);
		tl.setBackground(Theme.makeTitleButtonDrawable());

		TextView tv = dialog.findViewById(R.id.tv_pc_dialogTitle);
		tv.setText(sTitle);
		tv.setTextColor(Theme.colorTitleBarText);

		tv = dialog.findViewById(R.id.tv_pc_message);
		tv.setText(sMessage);
		tv.setBackgroundColor(Theme.colorBackground);
		tv.setTextColor(Theme.colorText);

		LinearLayout buttonLayout = dialog.findViewById(R.id.bt_container);
		buttonLayout.setBackgroundColor(0xffcccccc);

		Button b = dialog.findViewById(R.id.bt_pc_OK_button);
		b.setText(sOkText);

		// Without cancel text, OK just dismisses and the cancel button, the third child, is
		// removed. With cancel text, OK is left for the caller.
		b = dialog.findViewById(R.id.bt_pc_cancel_button);
		if (sCancelText.equals(""))
		{
			b = dialog.findViewById(R.id.bt_pc_OK_button);
			b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});

			buttonLayout.removeViewAt(2);
		}
		else
		{
			b.setText(sCancelText);
			b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
		}

		// Removed after the cancel button, so index 1 still refers to the neutral button. No click
		// handler is set for it here.
		b = dialog.findViewById(R.id.bt_pc_neutral_button);
		if (sNeutralText.equals(""))
			buttonLayout.removeViewAt(1);
		else
			b.setText(sNeutralText);

		dialog.show();
		return dialog;
	}

	/**
	 * Asks for a name and creates an empty verse list under it, refusing empty or existing names
	 * with an alert. The new list becomes current, and the options, list file and drawer are
	 * updated. A given spinner gets the name added last and selected.
	 */
	public void createNewList(final Spinner spinner)
	{
		final Dialog dialog = doDialog("New List", "Enter name of new list...", "New", "", "Cancel", true);

		Button b = dialog.findViewById(R.id.bt_pc_OK_button);
		final EditText et = dialog.findViewById(R.id.et_pc_forDialog);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String newList = et.getText().toString();
				if ("".equals(newList))
				{
					alert("New List", "You must enter a name for the new list.");
					dialog.dismiss();
					return;
				}

				if (tagList.containsKey(newList))
				{
					alert("New List", "List \"" + newList + "\" already exists.");
					dialog.dismiss();
					return;
				}

				debug("Creating list " + newList);
				ArrayList verses = new ArrayList<String>();
				tagList.put(newList, verses);
				currentList = newList;
				titleBar.setListSelection();
				WriteOptions();
				writeVerseList(currentList);

				setVerseListDrawer();

				dialog.dismiss();

				// Now update spinner if present
				if (spinner != null)
				{
					TagListView.listView.invalidate();
					CustomSpinnerAdapter adapter = (CustomSpinnerAdapter) spinner.getAdapter();
					adapter.add(newList);
					spinner.setSelection(spinner.getCount() - 1);
				}
			}
		});
	}

	/**
	 * Asks for a target name and copies the current list to it. Empty names, the current list's
	 * own name and the generated History and Search lists are refused; an existing name needs a
	 * second confirmation before it is overwritten.
	 */
	public void copyList(final Spinner spinner)
	{
		final Dialog dialog = doDialog("Copy List", "Enter name of new list to copy \"" + currentList + "\" to.", "Copy", "", "Cancel", true);

		Button b = dialog.findViewById(R.id.bt_pc_OK_button);
		final EditText et = dialog.findViewById(R.id.et_pc_forDialog);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String newList = et.getText().toString();
				if ("".equals(newList))
				{
					alert("Copy List", "You must enter a name for the new list.");
					dialog.dismiss();
					return;
				}

				if (currentList.equals(newList))
				{
					alert("Copy List", "Copying list \"" + currentList + "\" to itself doesn't do much.");
					dialog.dismiss();
					return;
				}

				if ("Search".equals(newList) || "History".equals(newList))
				{
					alert("Copy List", "Lists \"History\" and \"Search\" are special lists that are generated automatically. You cannot copy to them.");
					dialog.dismiss();
					return;
				}

				if (tagList.containsKey(newList))
				{
					dialog.dismiss();
					final Dialog dialog2 = doDialog("Copy List", "List \"" + newList + "\" already exists. Do you want to overwrite it?", "Yes", "", "Cancel", false);
					Button b2 = dialog2.findViewById(R.id.bt_pc_OK_button);
					b2.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							copyList(newList, spinner);
							dialog2.dismiss();
						}
					});
					return;
				}

				copyList(newList, spinner);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Copies the reference strings into a new list stored under newList, replacing any list of
	 * that name, and makes it current.
	 */
	@SuppressWarnings("unchecked")
	void copyList(String newList, Spinner spinner)
	{
		debug("Copying list " + currentList + " to " + newList);
		ArrayList verses = new ArrayList<String>();
		verses.addAll(tagList.get(currentList));
		tagList.put(newList, verses);
		currentList = newList;
		titleBar.setListSelection();
		WriteOptions();
		writeVerseList(currentList);

		setVerseListDrawer();

		if (spinner != null)
		{
			TagListView.listView.invalidate();
			CustomSpinnerAdapter adapter = (CustomSpinnerAdapter) spinner.getAdapter();
			adapter.add(newList);
			spinner.setSelection(spinner.getCount() - 1);
		}
	}

	/**
	 * Asks before removing the current list. History is only emptied and stays; any other list is
	 * removed, and removing Search also clears the search word highlights.
	 */
	public void removeList(final Spinner spinner)
	{
		final Dialog dialog = doDialog(("History".equals(currentList) ? "Clear" : "Remove") + " list " + currentList,
				"Are you sure you want to " + ("History".equals(currentList) ? "clear" : "remove") + " list \"" + currentList + "\"?", "Remove", "", "Cancel", false);

		Button b = dialog.findViewById(R.id.bt_pc_OK_button);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if ("History".equals(currentList))
				{
					ArrayList<String> al = tagList.get("History");
					al.clear();
					writeVerseList(currentList);
				}
				else
				{
					debug("Removing list " + currentList);
					tagList.remove(currentList);

					// If we're removing Search, also clear wordHilite map
					if ("Search".equals(currentList) && (wordHiliteMap != null) && (wordHiliteMap.size() > 0))
						wordHiliteMap.clear();

					// With the list gone from tagList, writeVerseList drops its line from the
					// file.
					writeVerseList(currentList);
					// The new current list is the first key in the map's iteration order, not the
					// first by name.
					currentList = (String) tagList.keySet().toArray()[0];
					titleBar.setListSelection();
					WriteOptions();
					debug("Setting currentList to " + currentList);

					if (spinner != null)
					{
						// Now update spinner if present
						String toRemove = (String) spinner.getSelectedItem();
						CustomSpinnerAdapter adapter = (CustomSpinnerAdapter) spinner.getAdapter();
						adapter.remove(toRemove);
						spinner.setSelection(0);
					}
					setVerseListDrawer();
				}

				dialog.dismiss();
			}
		});
	}

	/**
	 * Makes the container of the positive button fill the dialog width with weight 1, aligned
	 * right.
	 */
	public static void setDialogButtonLayout(AlertDialog dialog)
	{
		LinearLayout.LayoutParams positiveButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		positiveButtonParams.weight = 1;
		positiveButtonParams.gravity = Gravity.RIGHT;
		View positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		LinearLayout parent = (LinearLayout) positiveButton.getParent();
		parent.setLayoutParams(positiveButtonParams);
	}

	/**
	 * Sorts the current list in place by book, then chapter, then verse, saves it and shows the
	 * entry count.
	 */
	void sortList()
	{
		debug("Sorting list " + currentList);
		ArrayList<String> verseList = tagList.get(currentList);

		// Example: "Gen 3:16-18" against "Gen 3:17" compares verse 18 with 17, so the range sorts
		// after. References the pattern does not match compare as equal and are logged;
		// Collections.sort is stable, so they keep their relative order.
		Collections.sort(verseList, (ref1, ref2) -> {
			// A reference may end in a verse range such as "-3"; group(4) picks that up
			// and the last verse of the range is used.
			Matcher m = refPattern.matcher(ref1);
			if (m.find())
			{
				String book1 = m.group(1); // Three letter book name
				int chap1 = Integer.parseInt(m.group(2));
				int v1 = (m.group(4) != null) && !"".equals(m.group(4)) ? Integer.parseInt(m.group(4).substring(1)) : Integer.parseInt(m.group(3));

				// and the next one
				m = refPattern.matcher(ref2);
				if (m.find())
				{
					String book2 = m.group(1);
					int chap2 = Integer.parseInt(m.group(2));
					int v2 = (m.group(4) != null) && !"".equals(m.group(4)) ? Integer.parseInt(m.group(4).substring(1)) : Integer.parseInt(m.group(3));

					// Get book numbers. If either is unknown, or both are the same, compare chapter and verse
					int book1Inx = BARTData.getAbsBookNameInx(book1);
					int book2Inx = BARTData.getAbsBookNameInx(book2);
					if ((book1Inx < 0) || (book2Inx < 0) || (book1Inx == book2Inx))
					{
						if (chap1 != chap2)
							return Integer.compare(chap1, chap2);
						else
							return Integer.compare(v1, v2);
					}
					else
						return Integer.compare(book1Inx, book2Inx);
				}
				else
				{
					debug(BART.class.getName() + " sortList", "Error: invalid reference " + ref2, Level.SEVERE);
					return (0);
				}
			}
			else
			{
				debug(BART.class.getName() + " sortList", "Error: invalid reference " + ref1, Level.SEVERE);
				return (0);
			}
		});

		// Save modified list
		tagList.put(currentList, verseList);

		writeVerseList(currentList);
		msg(currentList + " list sorted. " + verseList.size() + " entries");
	}

	// Reads a big-endian 32 bit int stored one byte per char
	int readInt(BufferedReader br)
	{
		// At end of stream read returns -1. The first byte is not masked, so (-1 << 8) | 0xff
		// stays -1 through all four steps and the result is -1, which createHighlightVerseList
		// treats as the end. An IOException gives 0.
		int value;

		try
		{
			value = br.read();
			value = (value << 8) | (br.read() & 0xff);
			value = (value << 8) | (br.read() & 0xff);
			value = (value << 8) | (br.read() & 0xff);
		}
		catch (IOException e)
		{
			debug("createHighlightVerseList", "Error: IOException - " + e, Level.SEVERE);
			value = 0;
		}

		return (value);
	}

	/**
	 * Reads a big-endian 16 bit value. Both bytes are masked, so two end-of-stream reads give
	 * 65535, never a negative number; an IOException gives 0.
	 */
	int readShort(BufferedReader br)
	{
		int value;

		try
		{
			value = (br.read() & 0xff);
			value = (value << 8) | (br.read() & 0xff);
		}
		catch (IOException e)
		{
			debug("createHighlightVerseList", "Error: IOException - " + e, Level.SEVERE);
			value = 0;
		}

		return (value);
	}

	/**
	 * Rebuilds the Highlights list from the version's highlighter file, where each char stands for
	 * one word and non-zero means highlighted. The verse file gives, per verse, book, chapter and
	 * verse numbers followed by the word number where the next verse starts, so each word number
	 * maps to a reference. Each verse holding a highlighted word is added once and the list
	 * becomes current; with no highlighter file an empty Highlights list is saved.
	 */
	void createHighlightVerseList()
	{
		ArrayList<String> verses = new ArrayList<>();

		// Save empty verse list
		tagList.put("Highlights", verses);
		writeVerseList("Highlights");

		MainView mv = bLastTouchedMain ? mainView : mainViewLower;

		// The highlighter file is looked for in root first, then in the version folder
		File f = new File(root, mv.version.version + "Highlighter");
		if (!f.exists())
			f = new File(mv.version.versionRoot, mv.version.version + "Highlighter");

		if (f.exists())
		{
			// ISO-8859-1 maps each byte to one char from 0 to 255, so both readers return raw byte
			// values.
			try (BufferedReader brSupport = new BufferedReader(new InputStreamReader(new FileInputStream(f), "ISO-8859-1"));
				BufferedReader brVerse = new BufferedReader(new InputStreamReader(new FileInputStream(new File(mv.version.versionRoot,
						mv.version.version + "Verse")), "ISO-8859-1")))
			{
				try
				{
					int bookNo, chapNo, verseNo;

					// Get the first verse
					int oldLen = readInt(brVerse);
					if (mv.version.bNewVerseFormat)
					{
						bookNo = readShort(brVerse);
						chapNo = readShort(brVerse);
						verseNo = readShort(brVerse);
						readShort(brVerse);            // Discard 2 bytes
					}
					else
					{
						bookNo = brVerse.read() & 0xff;
						chapNo = brVerse.read() & 0xff;
						verseNo = brVerse.read() & 0xff;
						brVerse.read(); // Burn last char for 4 bytes per verse
					}
					int nLen = readInt(brVerse);

					long wordNo = 0;
					int oldCh = 0;

					// One char per word in the highlighter file; look for changes in highlighting,
					// and for a highlight that goes on into the next verse
					while (true)
					{
						int ch = brSupport.read();
						// Stops at every change of highlight value, and at the first word of a new
						// verse while a highlight is on, so a highlight running over several
						// verses adds each of them. Example: verse starts 0, 5 and 12 and a
						// highlight from word 6 put wordNo 6 in the second verse, as its word 6 -
						// 5 + 1 = 2.
						if (ch != oldCh || (ch > 0 && wordNo >= nLen))
						{
							debug("createHighlightVerseList: finding verse containing word " + wordNo);
							// Advances through verse entries until wordNo lies before the next
							// verse start; several verses can be passed when unhighlighted words
							// span them.
							while (wordNo >= nLen)
							{
								// wordNo is in a later verse
								if (mv.version.bNewVerseFormat)
								{
									bookNo = readShort(brVerse);
									chapNo = readShort(brVerse);
									verseNo = readShort(brVerse);
									readShort(brVerse);            // Discard 2 bytes
								}
								else
								{
									bookNo = brVerse.read() & 0xff;
									chapNo = brVerse.read() & 0xff;
									verseNo = brVerse.read() & 0xff;
									brVerse.read(); // Burn last char for 4 bytes per verse
								}
								int nextLen = readInt(brVerse);
								// The verse file ended before the highlighter file: the list is
								// saved and made current here and the method returns.
								if (nextLen < 0)
								{
									// End of verse file
									brSupport.close();
									brVerse.close();
									writeVerseList("Highlights");
									msg("Hightlight verse list created. " + verses.size() + " entries");
									currentList = "Highlights";
									titleBar.setListSelection();
									return;
								}
								oldLen = nLen;
								nLen = nextLen;
							}
							// Book-type versions have one book, so book[0] is used; otherwise
							// bookNo is one based.
							String verseRef = mv.version.book[mv.version.bBook ? 0 : bookNo - 1] + " " + chapNo + ":" + verseNo;

							debug("createHighlightVerseList: change in highlight at word " + (wordNo - oldLen + 1) + " of " + verseRef + " now " + ch);

							if (ch > 0)
							{
								debug("createHighlightVerseList: adding verse " + verseRef);
								if (!verses.contains(verseRef))
									verses.add(verseRef);
							}

							// End of highlighter file
							if (ch < 0)
							{
								brSupport.close();
								brVerse.close();
								break;
							}
							oldCh = ch;
						}
						wordNo++;
					}
				}
				catch (IOException e)
				{
					debug("createHighlightVerseList", "Error: IOException - " + e, Level.SEVERE);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				debug("createHighlightVerseList", "Error: UnsupportedEncodingException - " + e, Level.SEVERE);
			}
			catch (FileNotFoundException e)
			{
				debug("createHighlightVerseList", "Error: FileNotFoundException - " + e, Level.SEVERE);
			}
			catch (IOException e)
			{
				debug("createHighlightVerseList", "Error: IOException - " + e, Level.SEVERE);
			}
		}

		// Save verse list
		writeVerseList("Highlights");
		msg("Hightlight verse list created. " + verses.size() + " entries");
		currentList = "Highlights";
		titleBar.setListSelection();
	}

	/**
	 * Rebuilds the Notes list: saved empty first, filled by Notes.CreateList, then saved again and
	 * made current.
	 */
	void createNotesVerseList()
	{
		ArrayList<String> verses = new ArrayList<>();
		tagList.put("Notes", verses);
		writeVerseList("Notes");

		Notes.CreateList(verses);

		writeVerseList("Notes");
		msg("Notes verse list created. " + verses.size() + " entries");
		currentList = "Notes";
		titleBar.setListSelection();
	}

	/**
	 * Builds drawer labels for versionName: the code alone, or the code, " -" and the full name
	 * from the first line of its Version.txt file. The pattern wants the code, three
	 * slash-separated numbers, hour:minute, a number, an optional dotted version and then a space
	 * and the name. Group 9 keeps the leading space, so a name " Full Name" gives "ABC - Full
	 * Name".
	 */
	String[] getFullVersionList()
	{
		Pattern pattern = Pattern.compile("^(...) ([0-9]+)/([0-9]+)/([0-9]+) ([0-9]+):([0-9]+) ([0-9]+)( [0-9]+\\.[0-9]+\\.[0-9]+)?(\\ .*)$");
		File f;
		FileInputStream fis;
		BufferedReader br;
		Matcher m;
		String[] result = new String[versionName.length];

		for (int i = 0; i < versionName.length; i++)
		{
			// Get version folder
			f = getVersionFolder(versionName[i] + "Version.txt");
			if (f != null)
			{
				// And version file
				f = new File(f, versionName[i] + "Version.txt");
				if (f.exists())
				{
					try
					{
						fis = new FileInputStream(f);
						br = new BufferedReader(new InputStreamReader(fis));

						String read = br.readLine();
						// An empty file, or an IOException, leaves the label null.
						if (read != null)
						{
							m = pattern.matcher(read);
							if (m.find() && (m.group(9) != null)) // Group 9 is the full name
								result[i] = versionName[i] + " -" + m.group(9);
							else
								result[i] = versionName[i];
						}
						br.close();
					}
					catch (IOException e)
					{
						debug(BART.class.getName() + " getFullVersionList", "IOException: in getFullVersionList() " + e.getMessage(), Level.SEVERE);
					}
				}
				else
				{
					debug(BART.class.getName() + " getFullVersionList", "Cannot find version file " + versionName[i], Level.SEVERE);
					result[i] = versionName[i];
				}
			}
			else
			{
				debug(BART.class.getName() + " getFullVersionList", "Cannot find root folder for " + versionName[i], Level.SEVERE);
				result[i] = versionName[i];
			}
		}
		return (result);
	}

    /**
     * Dispatches the results of activities started with startActivityForResult by request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

        case DO_UPDATES:
            // The update list has closed: updates may run again and the first-run tutorial can now
            // show.
            requestingUpdate = false;
            displayTutorialIfFirstTime();
            break;

        case REQUEST_PERMISSION: // Folder picked for the downloads
            // Folder picked for downloads: its tree permission is kept across restarts, and a
            // rootFolderName folder is used or created inside it. A test file written through the
            // picked tree must then show up as a plain file in one of the storage folders; only
            // then are downloads moved there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && resultCode == Activity.RESULT_OK) {
                getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Uri treeUri = data.getData();
                if (!isExternalStorageDocument(treeUri)) {
                    debug("onActivityResult", "Authority: " + treeUri.getAuthority(), Level.INFO);
                }
                DocumentFile folder = DocumentFile.fromTreeUri(this, treeUri);
                debug("onActivityResult", "Picked folder path: " + folder.getUri().getPath(), Level.INFO);
                boolean bFolderOk = true;
                // The tree path ends in ':' and the folder name when the picked folder is that
                // folder directly under a volume root.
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
                    int oldSize = secStgeAryList.size();
                    // getFolders runs again so the lookup below searches the current set of
                    // storage folders.
                    getFolders();
                    if (secStgeAryList.size() > oldSize) {
                        debug("onActivityResult", "New path on secondary stage", Level.INFO);
                    }
                    // Write a test file to check that the folder can be reached as a plain path
                    DocumentFile testFile = folder.createFile("text/plain", "ATest");
                    if (testFile == null) {
                        debug("onActivityResult", "Failed to create folder " + rootFolderName, Level.INFO);
                        VersionFileManagement.releaseAllPersistedPermissions("onActivityResult");
                        bMoveDownloadsToPermanentStorageOnSDCard = false;
                        return;
                    }
                    debug("onActivityResult", "File path: " + testFile.getUri().getPath(), Level.INFO);
                    try (OutputStream stream = getContentResolver().openOutputStream(testFile.getUri())) {
                        stream.write("A long time ago...".getBytes());
                    } catch (Exception e) {
                        debug("onActivityResult", "Exception writing to folder: " + e.toString(), Level.INFO);
                        VersionFileManagement.releaseAllPersistedPermissions("onActivityResult");
                        bMoveDownloadsToPermanentStorageOnSDCard = false;
                        return;
                    }
                    boolean bFound = false;
                    for (String path : secStgeAryList) {
                        // Looks for the test file under its .txt name in each candidate folder.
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
                    if (!testFile.delete()) {
                        debug("onActivityResult", "Failed to delete ATest file", Level.INFO);
                        alert("Settings", "Failed to delete ATest.txt file");
                    }
                    // Any task that was waiting for the folder runs now, whether or not the test
                    // file was found.
                    if (VersionFileManagement.pendingTask != null) {
                        VersionFileManagement.pendingTask.doTaskAfterPermission();
                    }
                    return;
                }
                // Reached only when the folder could not be created: permissions are released and
                // the waiting task is dropped.
                debug("onActivityResult", "Failed to create folder " + rootFolderName, Level.INFO);
                VersionFileManagement.releaseAllPersistedPermissions("onActivityResult");
                VersionFileManagement.pendingTask = null;
            }
            break;

        case OPEN_DOCUMENT_TREE:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && resultCode == Activity.RESULT_OK) {
                getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                debug("onActivityResult", "Returned treeUri " + data.getData().getPath(), Level.INFO);
            }
            break;

        case PICK_IMAGE: // Picked background image
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedImage = data.getData();
                ((ShareImageView) currView).setBackgroundImage(selectedImage);
            }
            break;

        // Result of the background image step: OK loads the image saved at
        // ShareImageBkgdImagePath, result code 204 shows an alert, and a cancel clears the
        // background.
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

        case REQUEST_WRITE_FILE_SAVE:
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri savedImage = data.getData();
                ((ShareImageView) currView).doSaveImage(savedImage);
            }
            break;

        // No break here: control falls through to the next case, so the permission flag is reset and
        // startup finishes after this result as well.
        case REQUEST_OPEN_DOCUMENT_TREE: // Document tree opened
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri treeUri = data.getData();
                alert("Open Document Tree", "Managed to open document tree " + treeUri.getPath());
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.MANAGE_EXTERNAL_STORAGE"}, 1);
                // Logs the files under the returned tree path and under a fixed folder on primary
                // storage.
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

        case REQUEST_MANAGE_APP_ALL_FILES_ACCESS:
            // The all-files screen has closed. If startup was waiting, finishOnCreate runs again,
            // and getFolders will not reopen the screen because bWeHaveAskedForAllFilesAccess is
            // now set. Otherwise only the folders are refreshed.
            bAskingPermissionForAllFiles = false;
            if (!bDontCallFinishOnCreate)
                runOnUiThread(BART.this::finishOnCreate);
            else {
                getFolders();
            }
            break;

        }

    }

    /**
     * True for document Uris from the system's external storage provider; onActivityResult only
     * logs other authorities.
     */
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
        // setFlags with 0 and the fullscreen mask clears the flag.
        if (bFullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(0,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // On KitKat and later, full screen also hides the system navigation bar in sticky
        // immersive mode.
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

        Display display = getWindowManager().getDefaultDisplay();
        viewWidth = display.getWidth();
        viewHeight = display.getHeight();

        // The container is emptied and refilled in order: title bar, navigation bar if shown, text
        // panes, player bar if shown.
        mainViewWithNavigation.removeAllViews();

        mainViewWithNavigation.addView(titleBar);
        if (bDisplayNavigation)
            mainViewWithNavigation.addView(navigationBar);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 100);
        borderLayout.setLayoutParams(params);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 100);
        borderLayoutLower.setLayoutParams(params);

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
        // Refreshes the display size, flushes the upper pane version's word and verse caches,
        // resets text gaps, rebuilds or refreshes the overlay screen and reapplies the split.
        if (newConfig != null) {
            super.onConfigurationChanged(newConfig);
            debug(BART.class.getName() + " " + "onConfigurationChanged", newConfig.keyboardHidden + " " + newConfig.orientation, Level.INFO);
        }

        // Get new display width and height
        Display display = getWindowManager().getDefaultDisplay();
        viewWidth = display.getWidth();
        viewHeight = display.getHeight();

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
                // Picker, range, reading and outline screens are created anew for the new size;
                // search, verse list and compare screens rebuild their lists in place.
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
            // The tutorial is told after 200 ms, so the new layout is in place first.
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
        // With contextMenu 0 the menu lists versionInfo, each item's id and order being its index.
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
        // Items of groups 3 and 4 go to the bookmark numbered by the item id. Returning false lets
        // normal menu handling continue.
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
        saveCurrentPosn();
        if (BART.mainView.version.verseFile == null) {
            requestingUpdate = true;
            BARTActivity.runOnUiThread(() -> new GetUpdates().execute());
            return;
        }
        MainView mV;
        if (bLastTouchedMain)
            mV = mainView;
        else
            mV = mainViewLower;
        // vs is the absolute index of the pane's current verse.
        int vs = mV.version.getVerseFromRef();
        if (navDir.startsWith("Prev Book") || navDir.startsWith("Next Book")) {
            Verse v = Verse.getVerseFromCache(mV.version, vs);
            int bk = v.bk-1; // Change bk to zero-based index
            boolean bPrevBook;
            bPrevBook = navDir.startsWith("Prev Book");
            // A book-type version has no next book, so the go to chapter dialog opens instead.
            if (mV.version.bBook && !bPrevBook) { // Next Book
                requestGoToChapter();
            } else {
                int bookIndex;
                if (bPrevBook) { // Prev Book
                    // From inside a book, Prev Book goes to the start of the current book; only
                    // from its first verse does it move to the previous one.
                    if (v.firstInBook) {
                        bookIndex = bk;
                        // Example with 3 books, at the first verse of book 0: bookIndex becomes 3
                        // and then 2, the last book. A book whose first verse equals the next
                        // book's first verse has no verses and is skipped, and the loop stops if
                        // it comes back to the starting book.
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
                    // Next Book always moves on, wrapping from the last book to book 0 and
                    // skipping empty books the same way.
                    bookIndex = bk;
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
                // The first verse of book bk is chapToVerse at that book's first chapter.
                vs = mV.version.chapToVerse[mV.version.bookToChap[bk]];
                v = Verse.getVerseFromCache(mV.version, vs);
                debug(BART.class.getName() + " " + "doNavigation", "After vs=" + vs + " " + mV.version.getRefFromVerse(vs), Level.INFO);
                mV.curBookStr = mV.version.book[v.bk-1]; // v.bk is 1-based
                mV.curChap = v.ch;
                mV.curVerse = v.vs;
            }
        } else if (navDir.startsWith("Prev Chap") || navDir.startsWith("Next Chap")) {
            Verse v = Verse.getVerseFromCache(mV.version, vs);
            int chapVs = vs;
            // chapVs is the absolute verse whose chapter is looked up. When the low five bits of range
            // are non-zero and bit 0x20 is clear, the chapter is looked up from a later verse. For
            // example, range 0x03 at verse 100 looks up the chapter of verse 103.
            if (navDir.startsWith("Next Chap") && (v.range & 0x1f) != 0 && (v.range & 0x20) != 0x20)
                chapVs = chapVs + (v.range & 0x1f);
            int chapIndex = mV.version.absVerseToAbsChap(chapVs);
            // Prev Chap goes back a chapter only from the first verse of a chapter; otherwise it
            // goes to the start of the current chapter. chapToVerse.length - 2 is the last
            // chapter, so going back from chapter 0 wraps to it.
            if (navDir.startsWith("Prev Chap")) { // Prev Chap
                if (v.firstInChap) {
                    if (chapIndex > 0)
                        chapIndex--;
                    else
                        chapIndex = mV.version.chapToVerse.length-2;
                }
            } else { // Next Chap
                // Next Chap wraps from the last chapter to chapter 0.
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
            // Verse steps add or subtract one from the absolute verse index.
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
            // Example: entries at verses 10, 20 and 30 with the current verse 25: the first entry
            // at or after 25 is index 2. Next sets listIndex 1 and the step below makes it 2; Prev
            // sets 2 and steps to 1. At verse 20 exactly listIndex is 1, so Next gives 2 and Prev
            // gives 0. If no entry is at or after the current verse, listIndex keeps its old
            // value.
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
            // Both directions wrap around the ends of the list.
            if (navDir.startsWith("Prev in List")) {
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
            // An entry whose first three characters are not a Bible book abbreviation starts with
            // a version code, and the pane switches to that version.
            if (!BARTData.isBibleBookAbbreviation(verse.substring(0, 3)))
            {
                mV.version.version = verse.substring(0, 3);
                mV.version.setVersion();
                navigationBar.setIcons(mV.version.bBook);
            }
            vs = mV.version.getVerseFromRef(verse);
            // A reference the version can't find sends the pane to chapter 1, verse 1 of its first
            // book.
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
        mV.setVerse = true;
        WriteOptions();
        mV.reDraw();
        // In split mode the other pane is redrawn too.
        if (bSplitLayout) {
            if (bLastTouchedMain)
                mainViewLower.reDraw();
            else
                mainView.reDraw();
        }
    }

    /**
     * Asks for a chapter number, used for book-type versions. The field starts at "0", selected so
     * typing replaces it, and Go or Enter both call handleClickOfGoButton.
     */
    void requestGoToChapter() {
        final Dialog dialog = doDialog("Go to chapter", "Go to chapter...", "Go", "", "Cancel", true);
        final Button buttonOK = dialog.findViewById(R.id.bt_pc_OK_button);

        final EditText input = dialog.findViewById(R.id.et_pc_forDialog);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        input.setText("0");
        input.setSelection(0, 1);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickOfGoButton(input);
                dialog.dismiss();
            }
        });

        input.setOnKeyListener((view, i, keyEvent) -> {
            if (i == KeyEvent.KEYCODE_ENTER) {
                handleClickOfGoButton(input);
                dialog.dismiss();
                return true;
            }
            return false;
        });
    }

    /**
     * Text that isn't an integer gives an alert instead.
     */
    void handleClickOfGoButton(EditText input) {
        try {
            int curChap = Integer.parseInt(input.getText().toString().trim());
            handleGoToBookChap(curChap);
        } catch (Throwable e) {
            alert("Go to chapter", "Invalid chapter number " + input.getText().toString().trim());
            debug(BART.class.getName() + " handleClickOfGoButton", "Error: " + e, Level.INFO);
        }
    }

    /**
     * Moves the active pane to chapter curChap, verse 1. Chapters run from 0 to chapToVerse.length
     * - 2, so a version whose chapToVerse has length 51 accepts 0 to 49.
     */
    void handleGoToBookChap(int curChap) {
        MainView tvMainView;
        if (bLastTouchedMain) {
            tvMainView = BART.mainView;
        } else {
            tvMainView = BART.mainViewLower;
        }
        // Four version codes form two pairs, KSU with KSS and KSE with KSF. Chapters 419 to 1006
        // switch KSU to KSS and KSE to KSF, and chapters below 419 switch them back.
        if ("KSU".equals(tvMainView.version.version) && curChap >= 419 && curChap <= 1006) {
            tvMainView.version.version = "KSS";
            tvMainView.version.setVersion();
        } else if ("KSS".equals(tvMainView.version.version) && curChap < 419) {
            tvMainView.version.version = "KSU";
            tvMainView.version.setVersion();
        } else if ("KSE".equals(tvMainView.version.version) && curChap >= 419 && curChap <= 1006) {
            tvMainView.version.version = "KSF";
            tvMainView.version.setVersion();
        } else if ("KSF".equals(tvMainView.version.version) && curChap < 419) {
            tvMainView.version.version = "KSE";
            tvMainView.version.setVersion();
        }

        if (curChap >= 0 && curChap < tvMainView.version.chapToVerse.length - 1) {
            tvMainView.curChap = curChap;
            tvMainView.curVerse = 1;
            tvMainView.setVerse = true;
            // The new position is added to History.
            this.appendHistory();
            tvMainView.reDraw();
            if (bSplitLayout) {
                MainView tvOtherMainView;
                if (bLastTouchedMain) {
                    tvOtherMainView = BART.mainViewLower;
                } else {
                    tvOtherMainView = BART.mainView;
                }
                // In split mode the other pane follows when it shows the same version or the other
                // member of the same pair.
                if (tvMainView.version.version.equals(tvOtherMainView.version.version)
                        || (("KSU".equals(tvMainView.version.version) || "KSS".equals(tvMainView.version.version))
                            && ("KSU".equals(tvOtherMainView.version.version) || "KSS".equals(tvOtherMainView.version.version)))
                        || (("KSE".equals(tvMainView.version.version) || "KSF".equals(tvMainView.version.version))
                            && ("KSE".equals(tvOtherMainView.version.version) || "KSF".equals(tvOtherMainView.version.version)))) {
                    tvOtherMainView.version.version = tvMainView.version.version;
                    tvOtherMainView.version.setVersion();
                    tvOtherMainView.curChap = curChap;
                    tvOtherMainView.curVerse = 1;
                    tvOtherMainView.setVerse = true;
                    tvOtherMainView.reDraw();
                }
            }
            WriteOptions();
        } else {
            msg("Invalid chapter " + curChap);
            alert("Go to chapter", "Chapter number must be between 0 and " + (tvMainView.version.chapToVerse.length - 2));
        }
    }

    /**
     * Marks a clean shutdown for the crash check in onCreate, stops the player and clears the
     * opened versions map.
     */
    @Override
    public void onDestroy() {
        debug(BART.class.getName() + " onDestroy", "destroying", Level.INFO);
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("AppStatus", "Shutdown successfully");
        editor.commit();

        Player.stop();
        versionOpenedMap = new HashMap<String, Boolean>();

        debug(BART.class.getName() + " onDestroy", "calling super.onDestroy", Level.INFO);
        super.onDestroy();
    }

    /**
     * Writes "Paused" so a later start does not count as a crash. Audio stops unless background
     * play is on, and options are saved unless a permission request is pending.
     */
    @Override
    public void onPause() {
        debug(BART.class.getName() + " onPause", "pausing", Level.INFO);
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("AppStatus", "Paused");
        editor.commit();

        if (Player.myMediaPlayer != null && !bKeepPlayingInBackground) {
            Player.stopVerse();
        }

        if (!bAskingPermissionToReadFile && !bAskingPermissionToWriteFile && !bAskingPermissionForAllFiles) {
            WriteOptions();
        }
        super.onPause();
    }

    /**
     * Back to "Running", so a crash after the restart is noticed.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        debug(BART.class.getName() + " onRestart", "restarting", Level.INFO);
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("AppStatus", "Running");
        editor.commit();
    }

    /**
     * Saves the keys of versionOpenedMap under "openedVersionsTag", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        debug(BART.class.getName() + " onSaveInstanceState", "saveInstanceState", Level.INFO);
        super.onSaveInstanceState(savedInstanceState);
        ArrayList<String> arrayListKeys;
        try {
            Set<String> keys = versionOpenedMap.keySet();
            arrayListKeys = new ArrayList<>(keys);
        } catch (Throwable e) {
            debug(BART.class.getName() + " onSaveInstanceState", "Error: " + e, Level.WARNING);
            arrayListKeys = new ArrayList<>();
        }
        savedInstanceState.putStringArrayList("openedVersionsTag", arrayListKeys);
    }

    /**
     * Nothing is restored here; onCreate reads the bundle instead.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        debug(BART.class.getName() + " onRestoreInstanceState", "restoreInstanceState", Level.INFO);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * On the main text the menu key toggles the left drawer. Returning false keeps the options
     * menu from showing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (currentView == 0) {
            if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
                mDrawerLayout.closeDrawer(mDrawerListLeft);
            } else {
                mDrawerLayout.openDrawer(mDrawerListLeft);
            }
        }
        return false;
    }

    /**
     * Offers bookmarks in a dialog: slots 1 to 9 of the ten, each as "Go to bookmark n - ref",
     * with a "Before search" entry first when one is saved for the active version. In that case
     * the chosen index is shifted back by one.
     */
    public void chooseBookmark() {
        AlertDialog.Builder ab = new AlertDialog.Builder(mainView.getContext());

        MainView tvMainView;
        if (bLastTouchedMain) {
            tvMainView = mainView;
        } else {
            tvMainView = mainViewLower;
        }
        boolean bBeforeSearch = beforeSearchArray.containsKey(tvMainView.version.version);

        String[] items = new String[9 + (bBeforeSearch ? 1 : 0)];
        if (bBeforeSearch) {
            items[0] = "Before search - " + beforeSearchArray.get(tvMainView.version.version);
        }
        for (int i = 0; i < 9; i++) {
            items[i + (bBeforeSearch ? 1 : 0)] = "Go to bookmark " + (i + 1) + " - "
                    + (bookmarkBook[i].equals("null") ? "" : bookmarkBook[i] + " " + bookmarkChap[i] + ":" + bookmarkVerse[i]);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(BART.mainView.getContext(), R.layout.context_menu_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setTextSize(18);
                textView.setPadding(5, 15, 5, 15);
                textView.setTextColor(Theme.colorText);
                textView.setBackgroundColor(Theme.colorBackground);

                return view;
            }
        };
        ab.setAdapter(adapter, (dialogInterface, i) -> {
            if (bBeforeSearch && i == 0) {
                goToBeforeSearch();
            } else {
                BARTActivity.gotoBookmark(i - (bBeforeSearch ? 1 : 0));
            }
        });
        setDialogTitleAndShow("Go to bookmark", ab);
    }

    /**
     * Goes to a bookmark after saving the current position. A Bible book abbreviation moves the
     * upper pane, and the lower one in split mode. Anything else is taken as a book-type version
     * code, which setBookmark stores for such versions, and the active pane switches to it only if
     * it is installed.
     */
    void gotoBookmark(int bookmarkNumber) {
        saveCurrentPosn();

        MainView tvMainView;
        if (bLastTouchedMain) {
            tvMainView = mainView;
        } else {
            tvMainView = mainViewLower;
        }
        if (!BARTData.isBibleBookAbbreviation(bookmarkBook[bookmarkNumber])) {
            for (String aVersionName : versionName) {
                if (bookmarkBook[bookmarkNumber].equals(aVersionName)) {
                    tvMainView.version.version = bookmarkBook[bookmarkNumber];
                    tvMainView.version.setVersion();

                    navigationBar.setIcons(tvMainView.version.bBook);
                    tvMainView.tryGoToRef(bookmarkBook[bookmarkNumber], bookmarkChap[bookmarkNumber], bookmarkVerse[bookmarkNumber]);
                    break;
                }
            }
        } else {
            BART.mainView.tryGoToRef(bookmarkBook[bookmarkNumber], bookmarkChap[bookmarkNumber], bookmarkVerse[bookmarkNumber]);
            BART.mainView.reDraw();
            if (bSplitLayout) {
                mainViewLower.tryGoToRef(bookmarkBook[bookmarkNumber], bookmarkChap[bookmarkNumber], bookmarkVerse[bookmarkNumber]);
                mainViewLower.reDraw();
            }
        }
        WriteOptions();
    }

    void setBookmark(int bookmarkNumber, String ref) {
        MainView tvMainView;
        if (bLastTouchedMain) {
            tvMainView = mainView;
        } else {
            tvMainView = mainViewLower;
        }
        // ref must look like "Gen 3:16", which stores chap 3 and verse 16. Any other shape throws
        // here. For bBook versions the version name is stored instead of the first word.
        String[] elements = ref.split(" ");
        if (tvMainView.version.bBook) {
            bookmarkBook[bookmarkNumber] = tvMainView.version.version;
        } else {
            bookmarkBook[bookmarkNumber] = elements[0];
        }

        elements = elements[1].split(":");
        bookmarkChap[bookmarkNumber] = Integer.parseInt(elements[0]);
        bookmarkVerse[bookmarkNumber] = Integer.parseInt(elements[1]);

        // Saved at once; the toast shows the one-based bookmark number.
        WriteOptions();
        msg(Strings.getString("bmsaved", "" + (bookmarkNumber + 1)));
    }

    /**
     * Back and Escape are only tracked here, so onKeyUp and onKeyLongPress handle them. Arrow and
     * page keys scroll, or navigate when Shift is held, and minus and equals zoom the active pane.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent events) {
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && events.getRepeatCount() == 0) {
            events.startTracking();
            return true;
        }

        boolean bShiftDown = events.isShiftPressed();

        MainView tvMainView;
        if (bSplitLayout && !bLastTouchedMain) {
            tvMainView = BART.mainViewLower;
        } else {
            tvMainView = BART.mainView;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (bShiftDown) {
                    doNavigation("Prev Chap");
                } else {
                    // Unshifted up and down move the text by 50 over 250 ms.
                    tvMainView.onAnimateMove(0f, 50f, 250);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (bShiftDown) {
                    doNavigation("Next Chap");
                } else {
                    tvMainView.onAnimateMove(0f, -50f, 250);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (bShiftDown) {
                    doNavigation("Prev Verse");
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (bShiftDown) {
                    doNavigation("Next Verse");
                }
                return true;

            case KeyEvent.KEYCODE_PAGE_UP:
                if (bShiftDown) {
                    doNavigation("Prev Book");
                } else {
                    // A page is the view height less 100, and less another 50 when the navigation
                    // bar shows.
                    tvMainView.onAnimateMove(0f, viewHeight - 100 - (bDisplayNavigation ? 50 : 0), 500);
                }
                return true;

            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (bShiftDown) {
                    doNavigation("Next Book");
                } else {
                    tvMainView.onAnimateMove(0f, -viewHeight + 100 + (bDisplayNavigation ? 50 : 0), 500);
                }
                return true;

            case KeyEvent.KEYCODE_MINUS:
                // Zoom is off in the search and verse list screens, 4 and 7. Each press divides by
                // 1.1, clamps to the zoom limits and stores the result for the version: 3.0
                // becomes about 2.73.
                if (currentView != 4 && currentView != 7) {
                    tvMainView.mScaleFactor /= 1.1;
                    tvMainView.mScaleFactor = Math.max(BART.minScaleFactor, Math.min(tvMainView.mScaleFactor, BART.maxScaleFactor));
                    BART.mScaleFactorArray.put(tvMainView.version.version, tvMainView.mScaleFactor);

                    tvMainView.setGaps();
                    tvMainView.setVerse = true;
                    // lastPercentExtraHeight is saved before the first redraw and put back as
                    // percentExtraHeight before the second.
                    float saveExtraHeight = tvMainView.lastPercentExtraHeight;
                    WriteOptions();
                    tvMainView.changedFontSize = true;
                    tvMainView.reDraw();
                    tvMainView.percentExtraHeight = saveExtraHeight;
                    tvMainView.reDraw();
                }
                return true;

            case KeyEvent.KEYCODE_EQUALS:
                if (currentView != 4 && currentView != 7) {
                    // Each press multiplies by 1.1, so 3.0 becomes 3.3, up to maxScaleFactor.
                    tvMainView.mScaleFactor *= 1.1;
                    tvMainView.mScaleFactor = Math.max(BART.minScaleFactor, Math.min(tvMainView.mScaleFactor, BART.maxScaleFactor));
                    BART.mScaleFactorArray.put(tvMainView.version.version, tvMainView.mScaleFactor);

                    tvMainView.setGaps();
                    tvMainView.setVerse = true;
                    float saveExtraHeight = tvMainView.lastPercentExtraHeight;
                    WriteOptions();
                    tvMainView.changedFontSize = true;
                    tvMainView.reDraw();
                    tvMainView.percentExtraHeight = saveExtraHeight;
                    tvMainView.reDraw();
                }
                return true;
        }

        // fall thru
        return super.onKeyDown(keyCode, events);
    }



	/**
	 * Handles key releases. A tracked Back or Escape that is not cancelled and does not follow a
	 * long press first closes an open drawer, otherwise leaves the current screen. On the main
	 * text, letter and other keys act as shortcuts.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {  //NOSONAR complex method
		if (((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE)) && event.isTracking() && !event.isCanceled() && !bIgnoreBackBtnRelease) {
			if ((mDrawerListLeft != null) && mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
				mDrawerLayout.closeDrawer(mDrawerListLeft);
			}
			else if ((mDrawerVerseListList != null) && mDrawerLayout.isDrawerOpen(mDrawerVerseListList)) {
				mDrawerLayout.closeDrawer(mDrawerVerseListList);
			}
			else {
				switch (currentView) {
					case 0:
						// On the main text Back either returns to the last saved position, asking
						// to exit when there is none, or opens the History list. With an empty
						// History or no version it finishes the activity.
						if (bBackToPreviousPosition) {
							if(backArray.size() == 0){
								askDoYouWantToExit();
							}
							else{
								goToPrevPosn();
							}
						}
						else{ // Back displays History list
							ArrayList<String> historyList = tagList.get("History");
							if ((historyList == null) || historyList.isEmpty() || "".equals(mainView.version.version)) {
								BART.debug(BART.class.getName() + " onKeyUp", "Exiting normally", Level.INFO);
								finish();
								break;
							}
							if (bFirstBackPressed) {
								msg (Strings.getString("exit_instructions"));
								bFirstBackPressed = false;
							}
							goToHistoryTaglist();
						}
						break;

					// These screens return straight to the main layout.
					case 1:
					case 5:
					case 8:
					case 10:
					case 12:
					case 15:
					case 20:
						if(currView == null){
							BART.debug(BART.class.getName() + " onKeyUp", "Called with currView=null", Level.SEVERE);
							return true;
						}
						setContentView(mainDrawerView);
						currView.setVisibility(View.GONE);
						currView = null;
						currentView = 0;
						break;
					// The book, chapter and verse pickers step back one level: verse to chapter,
					// chapter to book.
					case 2:
						currView = new GetBookView(this);
						currentView = 1;
						break;
					case 3:
						currView = new GetChapterView(this);
						currentView = 2;
						break;
					case 4:
						// Leaving search saves its text as lastSearchArg and closes its files.
						try {
							lastSearchArg = ((SearchView) currView).textView.getText().toString();
						} catch (Exception e){
							lastSearchArg = "";
						}
						WriteOptions();
						setContentView(mainDrawerView);
						mainView.reDraw();
						if(currView != null){
							((SearchView) currView).closeFiles();
							currView = null;
						}
						currentView = 0;
						break;
					// Settings and verse lists return through returnToMainView, which also
					// rebuilds the verse list drawer. Leaving a History list opened by Back
					// restores the previous list.
					case 6:
						bSetVerseListDrawerNeeded = true;
						returnToMainView();
						break;
					case 7:
						if (! "".equals(prevTagList)) {
							currentList = prevTagList;
							prevTagList = "";
							titleBar.setListSelection();
						}
						bSetVerseListDrawerNeeded = true;
						returnToMainView();
						break;
					// The search range screen returns to search, the first letter screen to screen
					// 16, and screens 18 and 19 to settings.
					case 9:
						mainView.loadInterfaceFont();
						currView = new SearchView(this, true, 0);
						currentView = 4;
						break;
					case 13:
						if(currView == null){
							BART.debug(BART.class.getName() + " onKeyUp", "Called with currView=null", Level.SEVERE);
							return true;
						}
						NoteEditorView.doCancel("Back Button Pressed");
						break;
					case 14:
						((VerseCompareView) currView).closeDown();
						returnToMainView();
						break;
					case 16:
						returnToMainView();
						break;
					case 17:
						currView = new GetFirstLetterView(BARTActivity);
						currentView = 16;
						break;
					case 18:
					case 19:
						mainView.loadInterfaceFont();
						currView = new SettingView(this);
						currentView = 6; // Goto Options view
						break;
				}
				return true;
			}
		}
		else if (currentView == 0) {

			boolean bIsShiftPressed = event.isShiftPressed(); // true - isShiftPressed, false =  !isShiftpresed
			final MainView currntView = (bSplitLayout && !bLastTouchedMain) ? mainViewLower : mainView;

			// Search opens only when the version's concordance exists; otherwise the concordance
			// is downloaded.
			if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_F)) { // Search in Main Display View
				if (SearchView.concordanceExists(currntView.version)) {
					currntView.loadInterfaceFont();
					currView = new SearchView(this, false, 0);
					currentView = 4;
				}
				else {
					SearchView.downloadConcordance(BARTActivity, currntView.version);
				}
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_B) {
				TextBorder currntBorderLayout = (bSplitLayout && !bLastTouchedMain) ? borderLayoutLower : borderLayout;
				// A version without a border file ignores B. Both panes' borders are refreshed
				// after the toggle.
				if (currntBorderLayout.borderFile == null){
					return true;
				}
				InterDisplay interDisplay = InterDisplay.ensureValidInterDisplay(currntView.version);
				interDisplay.bDisplayBorder ^= true;
				currntView.changedFontSize = true;
				currntView.setVerse = true;
				currntView.setGaps();
				borderLayout.setBorder(mainView.version);
				borderLayoutLower.setBorder(mainViewLower.version);
				currntView.reDraw();
				WriteOptions();
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_Q) { // Exit the app
				BART.debug(BART.class.getName() + " onKeyUp", "Exiting normally", Level.INFO);
				finish(); // Quit immediately
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_V) {
				// V toggles the View menu: with it open, V only closes the drawer; with the main
				// menu open, the drawer closes and the View menu opens.
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)){
					mDrawerLayout.closeDrawer(mDrawerListLeft);
					// With the View drawer showing, V only closes the drawer, so the key works as a
					// toggle.
					if (currentDrawer == VIEW_DRAWER){
						return true;
					}
				}
				setViewMenu();
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_S) {
				currentView = 6; // setup view
				currView = new SettingView(this);
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_G) {
				toggleGlossDisplay();
				currntView.changedFontSize = true;
				currntView.setVerse = true; // Change to current verse
				WriteOptions();
				currntView.reDraw();
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_L) {
				currentView = 7;
				currView = new TagListView(BARTActivity);
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_M) { // Toggle the left drawer
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
					mDrawerLayout.closeDrawer(mDrawerListLeft);
				}
				else {
					mDrawerLayout.openDrawer(mDrawerListLeft);
				}
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_T) {
				currentView = 7;
				new TagListView(BARTActivity);
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
				if (!bIsShiftPressed) {
					currntView.changeVersion(false);
				}
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
				if (!bIsShiftPressed) {
					currntView.changeVersion(true);
				}
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_SPACE) { // Stop playing audio, or start playing the verse if not playing
				if ((Player.myMediaPlayer != null) && Player.myMediaPlayer.isPlaying()) {
					Player.stopVerse();
				}
				else {
					Player.startPlayingVerse (currntView.version, Player.playingVerse, 0);
				}
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_R){
				// A book-type version has no book picker.
				if ((!bLastTouchedMain ? mainViewLower : currntView).version.bBook) {
					// Can't expand a book display
				}
				else {
					currView = new GetBookView(this);
					currentView = 1;
				}
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_O) { // Show Outline screen
				currView = new OutlineNavigation(this);
				currentView = 12;
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_N){
				bDisplayNavigation ^= true;
				SetMainViewWithToolBars();
				WriteOptions();
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_P){
				bDisplayPlayer ^= true;
				WriteOptions();
				SetMainViewWithToolBars();
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_W) {
				// W toggles the split in the same way as the View menu item.
				bSplitLayout = !bSplitLayout;
				if (bSplitLayout) {
					mainViewLower.version.setVersion();
				}
				else if ((Player.myMediaPlayer != null) && (Player.myMediaPlayer.isPlaying())){
					Player.stopVerse();
				}
				SetMainViewWithToolBars();
				WriteOptions();
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_0) {
				goToBeforeSearch();
			}
			else if ((keyCode >= KeyEvent.KEYCODE_1) && (keyCode <= KeyEvent.KEYCODE_9)) { // go to bookmark
				gotoBookmark(keyCode - KeyEvent.KEYCODE_1); // Keys 1..9 select bookmarks 0..8
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_COMMA){
				doNavigation("Prev in List");
			}
			else if (keyCode == KeyEvent.KEYCODE_PERIOD){
				doNavigation("Next in List");
			}
			else if (keyCode == KeyEvent.KEYCODE_D) {
				requestingUpdate = true;
				if (bDownloading) {
					Intent updateListIntent = new Intent(BARTActivity, UpdateListActivity.class);
					BARTActivity.startActivityForResult(updateListIntent, DO_UPDATES);
				}
				else {
					new GetUpdates().execute();
				}
				return true;
			}
			else if(keyCode == KeyEvent.KEYCODE_H){
				currView = new HelpView(this);
				currentView = 8;
				return true;
			}
		}
		else {
			BART.debug(BART.class.getName() + " onKeyUp", "key=" + keyCode, Level.INFO);
		}
		// Any release that reaches this point clears the long-press flag.
		bIgnoreBackBtnRelease = false;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long Back on the main text opens the History list and ignores the release that
		// follows, or asks to exit, as bLongBackToHistoryList selects.
		if (keyCode == KeyEvent.KEYCODE_BACK && currentView == 0) { // Back button was held down for some time
			if (bLongBackToHistoryList) {
				goToHistoryTaglist();
				bIgnoreBackBtnRelease = true;
			}
			else {
				askDoYouWantToExit();
			}
		}
		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * Yes finishes the activity; No only dismisses the dialog.
	 */
	void askDoYouWantToExit() {
		try {
			final Dialog dialog = doDialog("Back Button Pressed",
					"Would you like to exit the " + BART.appName + " app?",
					"Yes", "", "No", false);
			Button okBtn = dialog.findViewById(R.id.bt_pc_OK_button);
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					BART.debug(BART.class.getName() + " askDoYouWantToExit", "Exiting normally", Level.INFO);
					finish(); // Quit immediately
				}
			});
		}
		catch (Exception e){
			BART.debug(BART.class.getName() + " askDoYouWantToExit", "Exception: " + e, Level.SEVERE);
		}
	}

	/**
	 * Returns the active pane to the reference saved before the last search in its version. The
	 * saved "Bbb c:v" splits into book, chapter and verse: "Mat 5:3" gives Mat, 5 and 3.
	 */
	public static void goToBeforeSearch() {
		final MainView mainDisp = (bLastTouchedMain ? mainView : mainViewLower);

		if(beforeSearchArray.containsKey(mainDisp.version.version)){
			String refString = beforeSearchArray.get(mainDisp.version.version);
			String bk = refString.substring(0,3);
			String[] chapVs = refString.substring(4).split(":");
			try {
				mainDisp.tryGoToRef(bk, Integer.parseInt(chapVs[0]), Integer.parseInt(chapVs[1]));
				mainDisp.reDraw();
			}
			catch (NumberFormatException e){
				msg ("Go to reference before search failed to go to " + beforeSearchArray.get(mainDisp.version.version));
			}
		}
		else{
			msg ("No search was done for " + mainDisp.version.version);
		}
	}

	/**
	 * Saves the reference shown in the active view, keyed by its version,
	 * so that it can be returned to after a search.
	 */
	public static void saveReferenceBeforeSearch() {
		final MainView mainDisp = (bLastTouchedMain ? mainView : mainViewLower);
		beforeSearchArray.put(mainDisp.version.version, mainDisp.curBookStr + " " + mainDisp.curChap + ":" + mainDisp.curVerse);
	}

	/**
	 * Pushes the active pane's position. doNavigation, gotoBookmark and version switches call this
	 * before they move the pane.
	 */
	static public void saveCurrentPosn(){
		final MainView mainDisp = (bLastTouchedMain ? mainView : mainViewLower);
		BackArrayEntry currPos = new BackArrayEntry(mainDisp.version.version, mainDisp.curBookStr, mainDisp.curChap, mainDisp.curVerse);
		backArray.add (currPos);
	}

	/**
	 * Pops the last saved position, so callers must make sure backArray is not empty. Without a
	 * split the upper pane switches back to the saved version first; both panes then go to the
	 * saved reference.
	 */
	void goToPrevPosn(){
		final int lastEntry = backArray.size()-1;
		BackArrayEntry bPos = backArray.remove(lastEntry); // Must change version if the last position was in a different Bible version than in the main display
		if(!bSplitLayout && !mainView.version.version.equals(bPos.version)){
			mainView.version.version = bPos.version;
			BART.debug(BART.class.getName(), "Switching version " + mainView.curBookStr + " " + mainView.curChap + ":" + mainView.curVerse, Level.INFO);
			mainView.version.setVersion();
			navigationBar.setIcons(mainView.version.bBook);
		}
		mainView.tryGoToRef (bPos.bk, bPos.ch, bPos.vs);
		mainView.reDraw();
		if(bSplitLayout){
			mainViewLower.tryGoToRef (bPos.bk, bPos.ch, bPos.vs);
			mainViewLower.reDraw();
		}
	}

	/**
	 * Moves the active pane's reference to the end of History, removing any older copy, and drops
	 * the oldest once it holds more than maxHistory: adding a 21st entry removes entry 0.
	 */
	void appendHistory() {
		final MainView mainDisp = (bLastTouchedMain ? mainView : mainViewLower);
		ArrayList<String> historyList = tagList.get("History");
		if (historyList == null) {
			BART.debug(BART.class.getName() + " appendHistory", "Error: History taglist doesn't exist", Level.SEVERE);
			return;
		}
		String ref = mainDisp.version.getCurrentRef();
		historyList.remove(ref);
		historyList.add(ref);
		if (historyList.size() > maxHistory) {
			historyList.remove(0);
		}
		writeVerseList("History");
	}

	/**
	 * Opens the History list in the verse list screen, remembering the previous list so Back can
	 * restore it. An empty or missing History does nothing.
	 */
	void goToHistoryTaglist() {
		ArrayList<String> historyList = tagList.get("History");
		if ((historyList == null) || historyList.isEmpty()) {
			return;
		}
		prevTagList = currentList;
		currentList = "History";
		Calendar calendar = Calendar.getInstance();
		startActTime = calendar.getTimeInMillis();
		BART.debug(BART.class.getName() + " goToHistoryTaglist", "start time=" + calendar.getTimeInMillis(), Level.INFO);
		currView = new TagListView(BARTActivity);
		currentView = 7;
	}

	/**
	 * Toggles interlinear for the active pane; versions without a gloss are left unchanged.
	 * Callers do the redraw.
	 */
	void toggleGlossDisplay() {
		final MainView mainDisp = (bSplitLayout && !bLastTouchedMain)  ? mainViewLower : mainView; // Toggle interlinear gloss display
		if (!mainDisp.version.bHasGloss) {
			return;
		}

		InterDisplay interDisplay = InterDisplay.ensureValidInterDisplay(mainDisp.version);
		interDisplay.bDisplayInterlinear = !interDisplay.bDisplayInterlinear;
	}

	/**
	 * With bDebugInfo off, only SEVERE reaches logcat. With it on and bDebugLog set, INFO goes to
	 * info, WARNING to debug and SEVERE to error; without bDebugLog only SEVERE does. Every
	 * message, of any level, also goes to the log file when bDebugFile is set and the file is
	 * open, flushed at once.
	 */
	static void debug(String tag, String msg, Level errLevel){
		if (bDebugInfo) {
			if (bDebugLog) {
				if (errLevel == Level.INFO)
					Log.i(tag, msg);
				else if (errLevel == Level.WARNING)
					Log.d(tag, msg);
				else if (errLevel == Level.SEVERE)
					Log.e(tag, msg);
			}
			else {
				if (errLevel == Level.SEVERE) {
					Log.e(tag, msg);
				}
			}

			if (bDebugFile && (debugStream != null)){
				debugStream.println(msg);
				debugStream.flush();
			}
		}
		else{
			if (errLevel == Level.SEVERE) {
				Log.e(tag, msg);
			}
		}
	}

	/**
	 * Untagged variant: only when bDebugInfo is on, written at debug level and to the log file.
	 */
	static void debug(String msg){
		if (bDebugInfo) {
			if (bDebugLog) {
				Log.d(BART.class.getName(), msg);
			}

			if (bDebugFile && (debugStream != null)){
				debugStream.println(msg);
				debugStream.flush();
			}
		}
	}

	/**
	 * Logs the exception and each stack frame to logcat as warnings. The frames also go through
	 * debug, so they reach the log file when bDebugInfo is on.
	 */
	static void debugExceptionWithStackTrace(String tag, Exception e){
		Log.w(tag, "Exception: " + e);
		final StackTraceElement[] ste = e.getStackTrace();
		for (int i = 0; i < ste.length; i++){
			Log.w(tag, "\tat " + ste[i].toString());
			BART.debug("", "\tat " + ste[i].toString(), Level.WARNING);
		}
	}

	/**
	 * Writes an info log only when bTrace is on.
	 */
	static void trace(String tag, String msg){
		if (bTrace) {
			Log.i(tag, msg);
		}
	}

	/**
	 * Shows an OK-only dialog on currentActivity's UI thread, so it can be called from any thread.
	 */
	static public void alert (String title, String msg) {
		currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				doDialog (title, msg, "OK", "", "", false);
			}
		});
	}



    // Read options and verse lists in from files:
    void ReadOptions() {
        // Defaults are set first, so any option missing from the file keeps them. Split is off by
        // default here, although the field starts as true.
        BART.mainView.curBookStr = bBookApp ? "" : "Mat";	// default
        BART.mainView.curChap = 1;						// default
        BART.mainView.curVerse = 1;
        bSplitLayout = false;	// default
        splitPercent = 0.5f;	// default
        bPlayOne = false;
        bSyncVerse = true;
        bKeepPlayingInBackground = false;
        bKeepAwakeWhilePlaying = false;
        bDisplayPlayer = false;
        if (Strings.getString("DisplayPlayerBar").equals("true"))
            bDisplayPlayer = true;
        bDisplayNavigation = true;
        bSettingPositions = false;
        bJustifyText = false; 	// default
        Theme.colorTheme = (appName.startsWith("BART")) ?
                "Plain" : "Greens"; // default
        Theme.setColorTheme(Theme.colorTheme);
        lastSearchArg = "";
        bIgnoreDiacritics = true;
        searchRange = "All";
        bDisplayEnglishBookNames = false; 	// default
        bFixedVerseListHeights = true; 	// default
        bDebugInfo = false; 	// default
        bAllVersions = false;
        additionalVersions = "";
        BART.mainView.mScaleFactor = 1.5f*mDisplayDensity;
        verseListScaleFactor = BART.mainView.mScaleFactor;
        flingVersionChangeSpeed = 500;
        BART.mainView.version.version = "";
        bBackToPreviousPosition = true;
        bLongBackToHistoryList = false;
        versionName = new String[0];
        searchNbrWordsInPhrase = 1;
        lastSearchVersion = "";
        bPlayNextChapterAutomatically = true;
        currentHebrewGlossLanguage = "English";
        ShareImageTextScaleFactor = 1; // default scaling of share image text
        ShareImageLineHeightScaleFactor = 0.5f; // default scaling of share image line height
        ShareImageTextColor = Color.BLACK; // default color of text
        ShareImageTextShadow = false; // default whether there's a shadow under text
        ShareImageTextShadowColor = Color.BLACK; // default color of shadow text
        ShareImageTextCentered = false; // default whether text is centered or left justified
        ShareImageTextLeftMargin = 0; // default left margin of text in shared images
        ShareImageTextRightMargin = 0; // default right margin of text in shared images
        ShareImageTextVerticalOfst = 0; // default vertical offset of text in shared images
        ShareImageRefScaleFactor = 1; // default scaling of share image reference text
        ShareImageRefTextColor = Color.BLACK; // default color of text
        ShareImageRefShadow = false; // default whether there's a shadow under reference text
        ShareImageRefShadowColor = Color.BLACK; // default color of shadow reference text
        ShareImageRefXPosn = -1; // default x position of reference text
        ShareImageRefYPosn = -1; // default y position of reference text
        bShareImageUseBorder = true; // default whether there is a border around the share image text
        ShareImageBkgdColor = Color.BLACK; // default share image background color
        ShareImageTargetWidth = 1024; // default share image target width
        ShareImageBkgdImagePath = ""; // default share image background image path
        for (int i = 0; i < 10; i++) {
            bookmarkBook[i] = bBookApp ? "" : "Mat";	// default
            bookmarkChap[i] = 1;
            bookmarkVerse[i] = 1;
        }
        lastUpdateDate = "";

        debug(BART.class.getName() + " ReadOptions",	"ReadOptions", Level.INFO);

        // set when verse lists are found in the options file, so they are not read from the list files
        boolean verseListsReadFromOptions = false;

        // Read options file:
        File optionsFile = new File(root, appName + ".opt");
        // Each line is "Key=value", matched by prefix. A check of the form startsWith("true", n)
        // tests the text right after the key, n being the key's length with its '=':
        // "SplitLayout=true" has the value at 12.
        if(optionsFile.exists())
        {
            InputStream in = null;
            BufferedReader reader;
            String line;
            // push entire file into array
            try{
                in = new FileInputStream(optionsFile);
                reader = new BufferedReader(new InputStreamReader(in));

                // read data into array, one line at a time
                while( ( line = reader.readLine()) != null )
                {
                    if(line.startsWith("VersionNames="))
                    {
                        // The version list is checked against storage at once, before the Version
                        // lines that follow it in the file depend on it.
                        versionName = line.substring(13).split(",");
                        verifyVersions();	// verify all version names have corresponding option settings
                    }
                    else if(line.startsWith("Version="))
                    {
                        // The version is cleared when no versions are known; this relies on
                        // VersionNames coming earlier in the file, as WriteOptions writes it.
                        BART.mainView.version.version = line.substring(8);
                        if(versionName == null || versionName.length == 0)
                            BART.mainView.version.version = "";		// editing file or crashed file?
                    }
                    else if(line.startsWith("VersionLower="))
                    {
                        mainViewLower.version.version = line.substring(13);
                        if(versionName == null || versionName.length == 0)
                            mainViewLower.version.version = "";		// editing file or crashed file?
                    }
                    else if(line.startsWith("AdditionalVersions="))
                        additionalVersions = line.substring(19);
                    else if(line.startsWith("CurrentVerse="))
                    {
                        try{
                            // "Mat 5:3" gives book Mat, chapter 5 from index 4 up to the colon,
                            // and verse 3. Without a colon, chapter and verse become 1.
                            String temp = line.substring(13);
                            if(temp.length() > 3)
                            {
                                BART.mainView.curBookStr = temp.substring(0,3);
                                int colonIndex = temp.indexOf(":");
                                if(colonIndex >= 0)
                                {
                                    BART.mainView.curChap = Integer.parseInt(temp.substring(4,colonIndex));
                                    BART.mainView.curVerse = Integer.parseInt(temp.substring(colonIndex+1));
                                }
                                else
                                {
                                    BART.mainView.curChap = 1;
                                    BART.mainView.curVerse = 1;
                                }
                            }
                            else
                            {
                                BART.mainView.curBookStr = bBookApp ? BART.mainView.version.version : "Mat";
                                BART.mainView.curChap = 1;
                                BART.mainView.curVerse = 1;
                            }
                        }catch(Throwable e){
                            debug(BART.class.getName() + " ReadOptions","Exception: in ReadOptions() " + e.getMessage(), Level.WARNING);
                            BART.mainView.curBookStr = bBookApp ? BART.mainView.version.version : "Mat";
                            BART.mainView.curChap = 1;
                            BART.mainView.curVerse = 1;
                        }
                    }
                    else if(line.startsWith("CurrentRef="))
                    {
                        currRefArray.clear();
                        if(!("".equals(line.substring(11))))
                        {
                            // Items alternate key,value. Example: "a,1,b,2" gives {a=1, b=2}. A last
                            // key without a value is skipped.
                            String[] temp = line.substring(11,line.length()).split(",");
                            for(int ii = 0; ii + 1 < temp.length; ii=ii+2)
                                currRefArray.put(temp[ii], temp[ii+1]);
                        }
                    }
                    else if(line.startsWith("SplitLayout="))
                    {
                        // SplitLayout option
                        bSplitLayout = line.startsWith("true",12);
                    }
                    else if(line.startsWith("SplitPercent="))
                    {
                        // SplitPercent option
                        splitPercent = Float.valueOf(line.substring(13));
                    }
                    else if(line.startsWith("CopyrightPageDisplayed="))
                    {
                        // CopyrightPageDisplayed option
                        String[] versionsDisplayed = line.substring(23).split(",");
                        for (String ver : versionsDisplayed)
                            versionOpenedMap.put(ver,true);
                    }
                    else if(line.startsWith("AllVersions="))
                    {
                        // All versions option
                        bAllVersions = line.substring(12,16).equals("true");
                    }
                    else if(line.startsWith("Show ")) // show gloss, translit, strongs or parse
                    {
                        // interlinear display options
                        String ref = line.substring(5,8);       // version as referenced by InterDisplay map
                        InterDisplay interDisplay = new InterDisplay(false);
                        if(line.length() > 9)
                        {
                            String[] showArgs = line.substring(9).split(" ");
                            for (String st: showArgs) {
                                switch (st) {
                                    case "gloss":
                                        interDisplay.bDisplayGloss = true;
                                        break;
                                    case "translit":
                                        interDisplay.bDisplayTranslit = true;
                                        break;
                                    case "strongs":
                                        interDisplay.bDisplayStrongs = true;
                                        break;
                                    case "parse":
                                        interDisplay.bDisplayParse = true;
                                        break;
                                    case "root":
                                        interDisplay.bDisplayWordRoot = true;
                                        break;
                                    case "inter":
                                        interDisplay.bDisplayInterlinear = true;
                                        break;
                                    case "intro":
                                        interDisplay.bDisplayIntroductions = true;
                                        break;
                                    case "just":
                                        interDisplay.bDisplayJustify = true;
                                        break;
                                    case "para":
                                        interDisplay.bDisplayParagraphs = true;
                                        break;
                                    case "border":
                                        interDisplay.bDisplayBorder = true;
                                        break;
                                }
                            }
                        }
                        interDisplayMap.put(ref,interDisplay);
                    }
                    else if(line.startsWith("DisplayGloss=")
                            ||line.startsWith("DisplayTranslit=")
                            ||line.startsWith("DisplayStrongs=")
                            ||line.startsWith("DisplayParse=")
                            ||line.startsWith("DisplayWordRoot=")
                            ||line.startsWith("DisplayBorder=")
                            ||line.startsWith("DisplayIntroductions=")
                            ||line.startsWith("DisplayParagraphs=")
                            ||line.startsWith("JustifyText="))
                    {
                        // ignored - older options
                    }
                    else if(line.startsWith("DisplayNavigation="))
                    {
                        // Display navigation option
                        bDisplayNavigation = line.startsWith("true",18);
                    }
                    else if(line.startsWith("DisplayPlayer="))
                    {
                        // Display player option
                        bDisplayPlayer = line.startsWith("true",14);
                    }
                    else if(line.startsWith("DisplayEnglishBookNames="))
                    {
                        // English book name option
                        bDisplayEnglishBookNames = line.startsWith("true",24);
                    }
                    else if(line.startsWith("FixedVerseListHeights="))
                    {
                        // Fixed verse list heights (Vs extendable verse list display)
                        // No longer used
                    }
                    else if(line.startsWith("DebugInfo="))
                    {
                        // Debug Info option
                        bDebugInfo = line.startsWith("true",10);
                    }
                    else if(line.startsWith("DebugLog="))
                    {
                        // Debug Log option
                        bDebugLog = line.startsWith("true",9);
                    }
                    else if(line.startsWith("BackToPreviousPosition="))
                    {
                        // BackToPreviousPosition option
                        bBackToPreviousPosition = line.startsWith("true",23);
                    }
                    else if(line.startsWith("LongBackToHistoryList="))
                    {
                        // LongBackToHistoryList option
                        bLongBackToHistoryList = line.startsWith("true",22);
                    }
                    else if(line.startsWith("PlayNextChapterAutomatically="))
                    {
                        // PlayNextChapterAutomatically option
                        bPlayNextChapterAutomatically = line.startsWith("true",29);
                    }
                    else if(line.startsWith("Code="))
                    {
                    }
                    else if(line.startsWith("EditingText="))
                    {
                        bEditingText = line.startsWith("true",12);
                    }
                    else if(line.startsWith("ScaleFactor="))
                    {
                        // Font size option
                        BART.mainView.mScaleFactor = Float.parseFloat(line.substring(12));
                    }
                    else if(line.startsWith("ScaleFactors="))
                    {
                        // Items alternate name,value, for example "verse,1.2,title,0.8". The
                        // values are parsed as floats. A last name without a value is skipped.
                        mScaleFactorArray.clear();
                        if(!("".equals(line.substring(13))))
                        {
                            String[] temp = line.substring(13).split(",");
                            for(int ii = 0; ii + 1 < temp.length; ii=ii+2) {
                                Float scaleFactor = Float.valueOf(temp[ii+1]);
                                mScaleFactorArray.put(temp[ii], scaleFactor);
                            }
                        }
                    }
                    else if(line.startsWith("VerseListScaleFactor="))
                    {
                        // Font size option
                        verseListScaleFactor = Float.parseFloat(line.substring(21));
                    }
                    else if(line.startsWith("SearchArg="))
                    {
                        // last search option
                        lastSearchArg = line.substring(10);
                    }
                    else if(line.startsWith("SearchIgnoreDiacritics="))
                    {
                        // last search ignore diacritics option
                        bIgnoreDiacritics = line.startsWith("true",23);
                    }
                    else if(line.startsWith("SearchRange="))
                    {
                        // last search range option
                        searchRange = line.substring(12);
                    }
                    else if(line.startsWith("SetPositions="))
                    {
                        // Set Positions option
                        bEnableSettingPositionsSetting = true;
                        bSettingPositions = line.startsWith("true",13);
                        // When setting positions is on, the player bar is rebuilt.
                        if(bSettingPositions)
                            playerBar = new PlayerBar(BART.mainDrawerView.getContext());
                    }
                    else if(line.startsWith("PlayOne="))
                    {
                        // Play One option
                        bPlayOne = line.startsWith("true",8);
                    }
                    else if(line.startsWith("KeepPlayingInBackground="))
                    {
                        // Keep playing in background option
                        bKeepPlayingInBackground = line.startsWith("true",24);
                    }
                    else if(line.startsWith("KeepAwakeWhilePlaying="))
                    {
                        // Keep awake while playing option
                        bKeepAwakeWhilePlaying = line.startsWith("true",22);
                    }
                    else if(line.startsWith("AltUrduAudio="))
                    {
                        // Alternate Urdu Audio option
                        bAltAudio = line.startsWith("true",13);
                    }
                    else if(line.startsWith("AlternateAudioBetweenWindows="))
                    {
                        // Alternate Audio between windows option (only between where audio is playing)
                        bPlayTwoWindowsAlternating = line.startsWith("true",29);
                    }
                    else if(line.startsWith("ScrollPosition="))
                    {
                        // Scroll Position option
                        bSyncVerse = line.startsWith("true",15);
                    }
                    else if(line.startsWith("PlayerHighlightMode="))
                    {
                        playerHighlightMode = line.substring(20);
                    }
                    else if(line.startsWith("PlayerSpeed="))
                    {
                        // Player Speed option
                        playerSpeed = Integer.parseInt(line.substring(12));
                        // The speed seek bar is updated when it already exists.
                        if(playerBar != null && PlayerBar.seekBarPlaySpeed != null)
                            PlayerBar.seekBarPlaySpeed.setProgress(playerSpeed);
                    }
                    else if(line.startsWith("FlingVersionChangeSpeed="))
                    {
                        // Fling version change speed option
                        flingVersionChangeSpeed = Integer.parseInt(line.substring(24));
                    }
                    else if(line.startsWith("WindowSplitterSize="))
                    {
                        // Window splitter size option
                        splitterSize = Integer.parseInt(line.substring(19));
                    }
                    else if(line.startsWith("FullScreen="))
                    {
                        // Full Screen option
                        bFullScreen = line.startsWith("true",11);
                    }
                    else if(line.startsWith("BluetoothAvailable="))
                    {
                        // Bluetooth available option
                        BlueToothAvailable = line.endsWith("true");
                    }
                    else if(line.startsWith("LastUpdate="))
                    {
                        // Last update option
                        lastUpdateDate = line.substring(11);
                    }
                    else if(line.startsWith("ShareImage="))
                    {
                        // Share image option
                        String[] temp = line.substring(11).trim().split(",", -1);
                        // Needs at least 19 fields; split with limit -1 keeps a trailing empty
                        // image path. A bad value stops parsing, leaving the fields before it
                        // changed and the rest as they were.
                        try {
                            if (temp.length >= 19) {
                                ShareImageTextScaleFactor = Float.parseFloat(temp[0]);
                                ShareImageLineHeightScaleFactor =Float.parseFloat(temp[1]);
                                ShareImageTextColor = Integer.parseInt(temp[2]);
                                ShareImageTextShadow = temp[3].equals("true");
                                ShareImageTextShadowColor = Integer.parseInt(temp[4]);
                                ShareImageTextCentered = temp[5].equals("true");
                                ShareImageTextLeftMargin = Integer.parseInt(temp[6]);
                                ShareImageTextRightMargin = Integer.parseInt(temp[7]);
                                ShareImageTextVerticalOfst = Integer.parseInt(temp[8]);
                                ShareImageRefScaleFactor = Float.parseFloat(temp[9]);
                                ShareImageRefTextColor = Integer.parseInt(temp[10]);
                                ShareImageRefShadow = temp[11].equals("true");
                                ShareImageRefShadowColor = Integer.parseInt(temp[12]);
                                ShareImageRefXPosn = Integer.parseInt(temp[13]);
                                ShareImageRefYPosn = Integer.parseInt(temp[14]);
                                bShareImageUseBorder = temp[15].equals("true");
                                ShareImageBkgdColor = Integer.parseInt(temp[16]);
                                ShareImageTargetWidth = Integer.parseInt(temp[17]);
                                ShareImageBkgdImagePath = temp[18];
                            }
                        } catch (Throwable ignored) {
                            // error with input line - just use default values
                        }
                    }
                    else if(line.startsWith("Bookmark"))
                    {
                        // Bookmark option
                        int bookmarkIndex = 0;
                        // "Bookmark3=Mat 5:3" fills slot 2, since the number before '=' is one
                        // based. A number that fails to parse resets that slot to chapter 1, verse
                        // 1.
                        String temp = line.substring(8);
                        try {
                            int equalsIndex = temp.indexOf("=");
                            bookmarkIndex = Integer.parseInt(temp.substring(0, equalsIndex)) - 1;
                            temp = temp.substring(equalsIndex+1);
                            int spaceIndex = temp.indexOf(" ");
                            bookmarkBook[bookmarkIndex] = temp.substring(0, spaceIndex);
                            int colonIndex = temp.indexOf(":");
                            bookmarkChap[bookmarkIndex] = Integer.parseInt(temp.substring(spaceIndex+1, colonIndex).trim());
                            bookmarkVerse[bookmarkIndex] = Integer.parseInt(temp.substring(colonIndex+1));
                        } catch (NumberFormatException nfe) {
                            debug(BART.class.getName() + " ReadOptions", "NumberFormatException " + nfe + " reading bookmark " + temp, Level.WARNING);
                            bookmarkBook[bookmarkIndex] = bBookApp ? BART.mainView.version.version : "Mat";	// default
                            bookmarkChap[bookmarkIndex] = 1;
                            bookmarkVerse[bookmarkIndex] = 1;
                        }

                    }
                    else if(line.startsWith("CurrentList="))
                    {
                        // Display list name
                        currentList = line.substring(12);
                    }
                    else if(line.startsWith("TagList "))
                    {
                        // Tag list option
                        String[] temp = line.substring(8).split("=");
                        if(temp.length >= 1)
                        {
                            String tag = temp[0];
                            if(tag != null && !"".equals(tag))
                            {
                                ArrayList versesList = new ArrayList();
                                if(temp.length > 1)
                                {
                                    String[] verses = temp[1].split(",");
                                    versesList.addAll(Arrays.asList(verses));
                                }
                                tagList.put(tag, versesList);
                                writeVerseList(tag);
                            }
                        }
                        verseListsReadFromOptions = true;
                    }
                    else if(line.startsWith("SearchWordList="))
                    {
                        // Last search word list option
                        String[] temp = line.substring(15).split(",");
                        wordHiliteMap.clear();
                        for (String st:temp) {
                            // Only all-digit items are kept as word numbers.
                            if(!"".equals(st) && st.matches("^[0-9][0-9]*$"))
                                wordHiliteMap.put(Integer.parseInt(st),true);
                        }
                        writeVerseList("Search");
                        verseListsReadFromOptions = true;
                    }
                    else if(line.startsWith("SearchNbrWordsInPhrase="))
                    {
                        // Last search option
                        searchNbrWordsInPhrase = Integer.parseInt(line.substring(23));
                    }
                    else if(line.startsWith("LastSearchVersion="))
                    {
                        // Last search version option
                        lastSearchVersion = line.substring(18);
                    }
                    else if(line.startsWith("CurrentHebrewGlossLanguage="))
                    {
                        // Current Hebrew Gloss language option
                        currentHebrewGlossLanguage = line.substring(27);
                    }
                    else if(line.startsWith("colorTheme="))
                    {
                        // Color theme name
                        Theme.colorTheme = line.substring(11);
                        Theme.setColorTheme(Theme.colorTheme);
                    }
                    else if(line.startsWith("WriteToPermanentStorageOnSDCard="))
                    {
                        // bUsingVersionFileManagement
                        bUsingVersionFileManagement = line.endsWith("true");
                    }
                    else if(line.startsWith("MoveDownloadsToPermanentStorageOnSDCard="))
                    {
                        // bMoveDownloadsToPermanentStorageOnSDCard
                        bMoveDownloadsToPermanentStorageOnSDCard = line.endsWith("true");
                    }
                    else
                        debug(BART.class.getName() + " ReadOptions","Unknown option " + line, Level.SEVERE);
                }
                in.close();
                // After a crash the app starts at chapter 1 of the first book, on a different
                // version than the saved one when possible: the second version if the first was
                // saved, else the first. The result is written back at once.
                if(appCrashed)
                {
                    CrashReport.doCrashReport();	// notify user and ask for feedback if appropriate
                    BART.mainView.curBookStr = bBookApp ? BART.mainView.version.version : "Mat";	// use first book (Mat) and Chapter 1 on crash
                    BART.mainView.curChap = 1;
                    BART.mainView.curVerse = 1;
                    verifyVersions();
                    if(versionName.length > 0)
                    {
                        if(versionName.length > 1 && BART.mainView.version.version.equals(versionName[0]))
                            BART.mainView.version.version = versionName[1];			// use second version if possible
                        else
                            BART.mainView.version.version = versionName[0];
                    }
                    else
                        BART.mainView.version.version = "";
                    BART.mainView.version.setVersion();
                    navigationBar.setIcons(BART.mainView.version.bBook);
                    if(bSplitLayout)
                        mainViewLower.version.setVersion();
                    if(BART.mainView.version.book != null)
                        BART.mainView.curBookStr = BART.mainView.version.book[0];	// first book in version
                    else
                        BART.mainView.curBookStr = "";
                    WriteOptions();
                }
                else
                {
                    // Normal start: the saved versions are opened, and the icons are set only when
                    // the upper version opens.
                    if(BART.mainView.version.setVersion()) {
                        navigationBar.setIcons(BART.mainView.version.bBook);
                    }
                    if(bSplitLayout)
                        mainViewLower.version.setVersion();
                }
                debug(BART.class.getName() + " ReadOptions","version=" + BART.mainView.version.version + ", currentVerse=" + BART.mainView.curVerse, Level.INFO);
            }
            catch (IOException e){ 	debug(BART.class.getName() + " ReadOptions","IOException: in ReadOptions() " + e.getMessage(), Level.SEVERE); }
            finally {
                try { if (in != null) in.close(); } catch (IOException e) { /* already read */ }
            }
        }
        else
        {		// first run
            // No options file: logging is turned off, the update time is set to now and a fresh
            // file is written.
            bDebugLog = false;	// no debug log on first run
            debug(BART.class.getName() + " ReadOptions","Options file doesn't exist", Level.INFO);
            Theme.setColorTheme(Theme.colorTheme);
            lastUpdateDate = ""+System.currentTimeMillis();
            BART.mainView.version.setVersion();
            navigationBar.setIcons(BART.mainView.version.bBook);
            if(bSplitLayout)
                mainViewLower.version.setVersion();
            WriteOptions();
        }

        if(!verseListsReadFromOptions)
            readVerseLists();

        // A missing verse file sets the upper pane's rebuildingFiles flag.
        if(BART.mainView.version.verseFile == null)	// verse file doesn't exist, so rebuild files
            BART.mainView.rebuildingFiles = true;
    }

	
	/**
	 * Saves the options as Key=value lines unless a permission request is pending. The lines go to
	 * appName.opt.new, which then replaces appName.opt. VersionNames must come before Version and
	 * VersionLower, because ReadOptions clears those when no versions are known.
	 */
	public static void WriteOptions() {
		if (!bAskingPermissionToReadFile && !bAskingPermissionToWriteFile && !bAskingPermissionForAllFiles) {
			final long tt=System.currentTimeMillis();
			File file;
			FileWriter fw = null;
			if (BART.mainView.version.version.equals(""))
				BART.debug(BART.class.getName()+" WriteOptions", "No versions available", Level.INFO);
	        if (BART.bDebugInfo) BART.debug(BART.class.getName()+" WriteOptions", BART.mainView.version.version+" "+BART.mainView.curBookStr+" "+BART.mainView.curChap+":"+BART.mainView.curVerse, Level.INFO);
	        try {
				// the options are written to a temporary file first, which then replaces the options file
				file = new File(BART.root, BART.appName+".opt.new");
				if (file.exists()) file.delete();
				fw = new FileWriter(file);
				fw.append("VersionNames=");
				for (int i=0; i<versionName.length; i++) {
					if (i > 0) fw.append(",");
					fw.append(versionName[i]);
				}
				fw.append("\n");
				fw.append("Version="+mainView.version.version+"\n");
				fw.append("VersionLower="+mainViewLower.version.version+"\n");
	            fw.append("CurrentVerse="+mainView.curBookStr+" "+mainView.curChap+":"+mainView.curVerse+"\n");
	            String ref="";
	            for (String k : currRefArray.keySet()) {
	            	// Keys and values alternate, so {a=1, b=2} becomes "a,1,b,2" in the map's
	            	// iteration order.
	            	ref += (!"".equals(ref) ? "," : "")+k+","+currRefArray.get(k);
	            }
	            fw.append("CurrentRef="+ref+"\n");
	            
	            if (!"".equals(additionalVersions)) fw.append("AdditionalVersions="+additionalVersions+"\n");
	            
	            for (String s : interDisplayMap.keySet()) {
	            	InterDisplay id = interDisplayMap.get(s);
	            	String s2 = (id.bDisplayBorder ? " border" : "");
	            	s2 += (id.bDisplayIntroductions ? " intro" : "");
	            	s2 += (id.bDisplayParagraphs ? " para" : "");
	            	s2 += (id.bDisplayJustify ? " just" : "");
	            	s2 += (id.bDisplayInterlinear ? " inter" : "");
	            	s2 += (id.bDisplayGloss ? " gloss" : "");
	            	s2 += (id.bDisplayTranslit ? " translit" : "");
	            	s2 += (id.bDisplayStrongs ? " strongs" : "");
	            	s2 += (id.bDisplayParse ? " parse" : "");
	            	s2 += (id.bDisplayWordRoot ? " root" : "");
	            	// The switches are written with the words ReadOptions looks for after the
	            	// version code.
	            	fw.append("Show "+s+s2+"\n"); 
	            }
	            

	            fw.append("DisplayNavigation="+bDisplayNavigation+"\n");
	            fw.append("DisplayPlayer="+bDisplayPlayer+"\n");
	            fw.append("DisplayEnglishBookNames="+bDisplayEnglishBookNames+"\n");
	            fw.append("FixedVerseListHeights="+bFixedVerseListHeights+"\n");
	            fw.append("JustifyText="+bJustifyText+"\n");
	            fw.append("DebugInfo="+bDebugInfo+"\n");
	            fw.append("BackToPreviousPosition="+bBackToPreviousPosition+"\n");
	            fw.append("LongBackToHistoryList="+bLongBackToHistoryList+"\n");
	            fw.append("PlayNextChapterAutomatically="+bPlayNextChapterAutomatically+"\n");
	            // Some settings are written only when set: DebugLog, SetPositions, PlayerSpeed on
	            // Android M and later, AllVersions and the two storage flags. When a line is
	            // absent, ReadOptions keeps its default.
	            if (bDebugLog) fw.append("DebugLog="+bDebugLog+"\n");
	            fw.append("EditingText="+bEditingText+"\n");
	            ref="";
	            for (String k : mScaleFactorArray.keySet()) {
	            	ref += (!"".equals(ref) ? "," : "")+k+","+mScaleFactorArray.get(k);
	            }
	            fw.append("ScaleFactors="+ref+"\n");
	            fw.append("VerseListScaleFactor="+verseListScaleFactor+"\n");
	            if (bEnableSettingPositionsSetting) fw.append("SetPositions="+bSettingPositions+"\n");
	            fw.append("PlayOne="+bPlayOne+"\n");
				fw.append("KeepPlayingInBackground="+bKeepPlayingInBackground+"\n");
				fw.append("KeepAwakeWhilePlaying="+bKeepAwakeWhilePlaying+"\n");
	            fw.append("AltUrduAudio="+bAltAudio+"\n");
	            fw.append("AlternateAudioBetweenWindows="+bPlayTwoWindowsAlternating+"\n");
	            
	            fw.append("SearchArg="+lastSearchArg+"\n");
	            fw.append("SearchIgnoreDiacritics="+bIgnoreDiacritics+"\n");
	            fw.append("SearchRange="+searchRange+"\n");
	            fw.append("ScrollPosition="+bSyncVerse+"\n");
	            fw.append("CurrentHebrewGlossLanguage="+currentHebrewGlossLanguage+"\n");
	            fw.append("PlayerHighlightMode="+playerHighlightMode+"\n");
	            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
	            	fw.append("PlayerSpeed=" +playerSpeed+"\n");
	            fw.append("FlingVersionChangeSpeed="+flingVersionChangeSpeed+"\n");
	            fw.append("WindowSplitterSize="+splitterSize+"\n");
	            fw.append("FullScreen="+bFullScreen+"\n");
	            fw.append("BluetoothAvailable="+BlueToothAvailable+"\n");
	            fw.append("SplitLayout="+bSplitLayout+"\n");
	            fw.append("SplitPercent="+splitPercent+"\n");
	           
	            String result = "";
	    		for (String id : versionOpenedMap.keySet()) {
	    			result += (result.length() > 0 ? "," : "")+id;
	    		}
	    		fw.append("CopyrightPageDisplayed="+result+"\n");
	            // Field order must match the indexes ReadOptions reads; the image path is the last
	            // field, index 18.
	            fw.append("ShareImage="+ShareImageTextScaleFactor+","+ShareImageLineHeightScaleFactor+","+ShareImageTextColor+","+ShareImageTextShadow+","+ShareImageTextShadowColor+","+ShareImageTextCentered+","+ShareImageTextLeftMargin+","+ShareImageTextRightMargin+","+ShareImageTextVerticalOfst+","+ShareImageRefScaleFactor+","+ShareImageRefTextColor+","+ShareImageRefShadow+","+ShareImageRefShadowColor+","+ShareImageRefXPosn+","+ShareImageRefYPosn+","+bShareImageUseBorder+","+ShareImageBkgdColor+","+ShareImageTargetWidth+","+ShareImageBkgdImagePath+"\n");
	            
	            fw.append("LastUpdate="+lastUpdateDate+"\n");

	            fw.append("colorTheme="+Theme.colorTheme+"\n");
	            
	            if (bAllVersions) fw.append("AllVersions="+bAllVersions+"\n");
	            // All ten slots are saved, numbered from 1.
	            for (int i=0; i<10; i++) fw.append("Bookmark"+(i+1)+"="+bookmarkBook[i]+" "+bookmarkChap[i]+":"+bookmarkVerse[i]+"\n");
	            fw.append("CurrentList="+currentList+"\n");
	            if (bDebugInfo) BART.debug(BART.class.getName()+" WriteOptions", "b4 taglists "+(System.currentTimeMillis()-tt), Level.INFO);
	            if (bDebugInfo) BART.debug(BART.class.getName()+" WriteOptions", "b4 wordHiliteMap "+(System.currentTimeMillis()-tt), Level.INFO);
	            fw.append("SearchNbrWordsInPhrase="+searchNbrWordsInPhrase+"\n");
	            fw.append("LastSearchVersion="+lastSearchVersion+"\n");
	            if (bUsingVersionFileManagement) fw.append("WriteToPermanentStorageOnSDCard="+bUsingVersionFileManagement+"\n");
	            if (bUsingVersionFileManagement) fw.append("MoveDownloadsToPermanentStorageOnSDCard="+bMoveDownloadsToPermanentStorageOnSDCard+"\n");
	            fw.flush(); fw.close();
	    		
	            // The old file is deleted before the rename, so the new file takes its name.
	            if (!file.exists()) {
	            	BART.debug(BART.class.getName()+" WriteOptions", "Exception: in WriteOptions() - new options file was not created", Level.SEVERE);
	            	BART.alert(BART.class.getName()+" WriteOptions", "Exception: in WriteOptions() - new options file was not created");
	            	return;
	            }
	            else {
	            	File oldname = file;
					file = new File(BART.root, BART.appName+".opt");
					if (file.exists()) file.delete();
					oldname.renameTo(file);
	            }
	    	} 
	    	catch (java.io.IOException e) {
	    		// An IOException is reported only when root still exists.
	    		if (BART.root.exists()) {
					BART.debug(BART.class.getName()+" WriteOptions", "IOException: in WriteOptions() "+e.getMessage(), Level.SEVERE);
					BART.alert(BART.class.getName()+" WriteOptions", "IOException: in WriteOptions() "+e.getMessage());
	    		}
	    	}
	        catch (Throwable e) {
	       		BART.debug(BART.class.getName()+" WriteOptions", "Exception: in WriteOptions() "+e.getMessage(), Level.SEVERE);
	       		BART.alert(BART.class.getName()+" WriteOptions", "Exception: in WriteOptions() "+e.getMessage());
	        }
	        finally {
	        	try { if (fw != null) fw.close(); } catch (IOException e) { /* already reported */ }
	        }
	        
	        if (bDebugInfo) BART.debug(BART.class.getName()+" WriteOptions", "Finished WriteOptions() "+(System.currentTimeMillis()-tt), Level.INFO);
		}
	}

	/**
	 * Reloads all verse lists and the search highlights from appName.list, clearing both first, so
	 * a missing file leaves them empty. "TagList Fav=Gen 1:1,Exo 2:3" gives list Fav with two
	 * references. Empty lines are skipped silently and other unknown lines are logged.
	 */
	public void readVerseLists() {
		
        String[] sp;
        
		tagList.clear(); wordHiliteMap.clear();
		String verseListFileName = BART.appName+".list";
        File file = new File(root, verseListFileName);
        if (file.exists()) {
	        String line = null;
	        try {
	             FileInputStream fis = new FileInputStream(file); 
		         BufferedReader br = new BufferedReader(new InputStreamReader(fis));
	             while ((line = br.readLine()) != null) {
	            	if (line.startsWith("TagList ")) {
	            		sp = line.substring(8).split("=");
	            		if (sp.length >= 1) {
		            		String tagName = sp[0];
		            		if ((tagName != null) && (!"".equals(tagName))) {
		            			ArrayList<String> tl = new ArrayList<String>();
				            	if (sp.length > 1) tl.addAll(Arrays.asList(sp[1].split(",")));
		            			tagList.put(tagName, tl);
		            		}
	            		}
	            	}
	            	else if (line.startsWith("SearchWordList=")) {
	            		for (String s : line.substring(15).split(",")) {
	            			if (!"".equals(s) && s.matches("^[0-9][0-9]*$")) wordHiliteMap.put(Integer.parseInt(s), true);
	            		}
	            	}
	            	else if (!line.equals("")) 
	            		BART.debug(BART.class.getName()+" readVerseLists", "Error in readVerseLists() unknown line "+line, Level.SEVERE);
	            }
	            br.close();
	        } 
		    catch (IOException e) {
		    	BART.debug(BART.class.getName()+" readVerseLists", "IOException: in readVerseLists() "+e.getMessage(), Level.SEVERE);
		    }
         }
	}



	
	/**
	 * Shows a short toast near the top of the screen on currentActivity's UI thread, so any thread
	 * can call it.
	 */
	public static void msg(String message) {

		currentActivity.runOnUiThread(new Runnable() {
			public void run() {

				Toast t = Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT);

				t.setGravity(Gravity.TOP, -30, 120);

				t.show();
			}
		});
		return;
	}
	public static AlertDialog setDialogTitleAndShow(String title, AlertDialog.Builder builder) {
		// used to add a title to an AlertDialog and then show it

		AlertDialog dialog;

		TextView textView = new TextView(BARTActivity);
		textView.setBackgroundColor(Color.BLACK);
		textView.setBackground(Theme.makeTitleButtonDrawable());
		textView.setText(title);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textView.setTextColor(Theme.colorTitleBarText);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(0, 0, 0, 0);
		builder.setCustomTitle(textView);

		// The title's parent exists only after the dialog is shown, so its minimum height is set
		// afterwards.
		dialog = builder.create();
		dialog.show();

		((LinearLayout) textView.getParent()).setMinimumHeight(5);

		return dialog;

	}



	/**
	 * Builds the whole list file as appName.list.new and swaps it in only after it is closed, so a
	 * failure part way leaves the old .list file in place. An empty list name writes nothing.
	 */
	public void writeVerseList(String listName) {

		if ("".equals(listName)) return;

		long TS_start = System.currentTimeMillis();

		if (bDebugInfo) debug(BART.class.getName() + " writeVerseList","taglist " + listName, Level.INFO);

		// A leftover file from an earlier run is removed first.
		File newList = new File(root,appName + ".list.new");
		if (newList.exists()) newList.delete();


		try (FileWriter fw = new FileWriter(newList)) {
			String str = "";

			boolean bTagListWritten = false;
			boolean bSearchListWritten = false;
			
			// read list lines and write back to file
			File listFile = new File(root, appName + ".list");
			if (listFile.exists()) {

				// file exists, copy over lines BUT NOT FOR USED LIST
				// a read error is logged and passed on, so the old list file is not replaced
				try (FileInputStream fis = new FileInputStream(listFile)) {

					BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
					String TL = "";
					while ((str = reader.readLine()) != null) {
						
						TL = "";
						if (str.startsWith("TagList ")) {
							
							// "TagList " is 8 characters, so substring(8) leaves "NAME=tags". Only
							// the part before the first '=' is compared with listName.
							String[] TLA = str.substring(8).split("=");
							if (TLA.length >= 1) {

								TL = TLA[0];

								// The stored line for this list is never copied. It is replaced
								// by the current tagList contents, or dropped if tagList has no
								// entry, leaving an empty line that a later read skips.
								if (TL != null && !"".equals(TL) && listName.equals(TL)) {

									if (tagList.containsKey(listName)) {

										String wl = "";
										fw.append("TagList " + listName + "=");
										// Iterator writing joins the items with commas. toString
										// writing strips the brackets of "[Gen 1:1, Exo 2:3]" and
										// the spaces after commas to give "Gen 1:1,Exo 2:3".
										if (!bStringWrite) {

											// write using iterator
											Object wrd = null;
											boolean bSpecial = true; // for first record that does not need a comma
											Iterator it = tagList.get(listName).iterator();
											while (it.hasNext()) {
												wrd = it.next();
												if (bSpecial) {
													fw.append(String.valueOf(wrd));
													bSpecial = false;
												}
												else fw.append(",").append(String.valueOf(wrd));
											}

										}
										else {
											// write using toString()
											wl = tagList.get(listName).toString();
											// remove braces and spaces and write
											fw.append(wl.substring(1, wl.length() - 1).replaceAll(", ", ","));
										}
									}

									// Set even when nothing was written, so the append after the
									// loop never adds a second TagList line for this list.
									bTagListWritten = true;
								}
								else {
									// Lines for other lists are copied unchanged, so only
									// listName's line reflects tagList; changes to other lists
									// reach the file when those lists are written themselves.
									fw.append(str);
								}
								fw.append("\n");
							}
						}
						else if (str.startsWith("SearchWordList=")) {
							// Only a "Search" save rewrites SearchWordList. If wordHiliteMap is
							// then empty, the old line is dropped. Any other list copies it
							// unchanged.
							if ("Search".equals(listName)) {
								if (wordHiliteMap != null && wordHiliteMap.size() > 0 ) {

									fw.append("SearchWordList=");
									if (!bStringWrite) {

										// write using iterator
										Integer wrd = null;
										boolean bSpecial = true; // for first record that does not need a comma
										Iterator<Integer> it = wordHiliteMap.keySet().iterator();
										while (it.hasNext()) {
											wrd = it.next();
											if (bSpecial) {
												fw.append(String.valueOf(wrd));
												bSpecial = false;
											}
											else fw.append(",").append(String.valueOf(wrd));
										}

									}
									else {
										// write using toString()
										String wl = wordHiliteMap.keySet().toString();
										// remove braces and spaces and write
										fw.append(wl.substring(1, wl.length() - 1).replaceAll(", ", ","));
									}

									fw.append("\n");
									bSearchListWritten = true;
								}
							}
							else {
								fw.append(str);
								fw.append("\n");
							}

						}
						else if (!str.equals("")) {

							debug(BART.class.getName() + " writeVerseList","Error in writeVerseList() unknown line " + str, Level.SEVERE); 

						}
						
					}
					reader.close();
				}
				catch (IOException ioException) {
					debug(BART.class.getName() + " writeVerseList","IOException: in writeVerseList() " + ioException.getMessage(), Level.SEVERE);
					throw ioException;
				}

			}

			// A list that had no line yet is appended at the end.
			if (!bTagListWritten) {

				String wl = "";

				if (tagList.containsKey(listName)) {

					fw.append("TagList ").append(listName).append("=");
					if (!bStringWrite) {
						// write using iterator
						boolean bSpecial = true; // for first record that does not need a comma
						Iterator it = tagList.get(listName).iterator();
						while(it.hasNext()) {
							if (bSpecial) {
								fw.append((String) it.next());
								bSpecial = false;
							}
							else fw.append("," + (String) it.next());
						}

					}
					else {
						wl = tagList.get(listName).toString();
						// remove braces and spaces and write
						fw.append(wl.substring(1, wl.length() - 1).replaceAll(", ", ","));
					}

					fw.append("\n");
				}

			}
			
			// write search word list if it wasn't added
			if ("Search".equals(listName) && !bSearchListWritten) {

				if (wordHiliteMap != null && wordHiliteMap.size() > 0 ) {

					fw.append("SearchWordList=");
					if (!bStringWrite) {

						// write using iterator
						boolean bSpecial = true; // for first record that does not need a comma
						for (Integer wrd : wordHiliteMap.keySet()) {
							if (bSpecial) {
								fw.append(String.valueOf(wrd));
								bSpecial = false;
							}
							else fw.append(",").append(String.valueOf(wrd));
						}

					}
					else {
						// write using toString()
						String wl = wordHiliteMap.keySet().toString();
						// remove braces and spaces and write
						fw.append(wl.substring(1, wl.length() - 1).replaceAll(", ", ","));
					}

					fw.append("\n");
				}

			}
			
			//Close the output stream
			fw.flush();
			fw.close();

			// replace the list file with the new one

			if (!newList.exists()) {

				debug(BART.class.getName() + " WriteOptions", "Exception: in WriteOptions() - new options file was not created", Level.SEVERE);
				alert(BART.class.getName() + " WriteOptions", "Exception: in WriteOptions() - new options file was not created");
				return;

			}
			else {

				File list = new File(root,appName + ".list");
				if (list.exists()) list.delete();

				newList.renameTo(list);

			}

		}
		catch (IOException ioException) {
			debug(BART.class.getName() + " writeVerseList","IOException: in writeVerseList() " + ioException.getMessage(), Level.SEVERE);
			alert(BART.class.getName() + " writeVerseList","IOException: in writeVerseList() " + ioException.getMessage());
		}
		catch (Throwable t) {
			debug(BART.class.getName() + " writeVerseList","Exception: in writeVerseList() " + t.getMessage(), Level.SEVERE);
			alert(BART.class.getName() + " writeVerseList","Exception: in writeVerseList() " + t.getMessage());
		}

		if (bDebugInfo) debug(BART.class.getName() + " writeVerseList","Finished writeVerseList() " + (System.currentTimeMillis()-TS_start) + "ms", Level.INFO);

		return;
	}
	
	/**
	 * Returns null when the file is missing and the mode is not "rw", or when opening fails.
	 */
	public static RandomAccessFile openRandom(File folder,String filename,String readWriteMode) {
		// a missing file is only created when opened with "rw"

		RandomAccessFile raf = null;
		File file = null;
		
		try {
			file = new File(folder,filename);
			if (!file.exists() && !"rw".equals(readWriteMode)) { 
				debug(BART.class.getName() + " openRandom", "Cannot find file \"" + filename + "\"", Level.INFO);
			}
			else raf = new RandomAccessFile(file,readWriteMode);
			
		}
		catch (IOException ex) {
			debug(BART.class.getName() + " openRandom","IOException: in OpenRandom(" + filename + ") " + ex.getMessage(), Level.SEVERE);
			return null;
		}
		return raf;
		
	}


	/**
	 * Maps version codes that use another code's audio, the returned code naming the audio to use.
	 * URD and UWG pick UR2 or URD by bAltAudio, and any code not listed comes back unchanged.
	 */
	static String getAudioVersion(String versionName) {
		// allows retrieval of an alternative audio version using versionName as the default

		if      ("HIT".equals(versionName)) { versionName   = "HIN";}
		else if ("URD".equals(versionName) || "UWG".equals(versionName)) { 
			if (bAltAudio) versionName   = "UR2";
			else           versionName   = "URD";
		}

		else if ("MWS".equals(versionName)) { versionName   = "MAR";}
		else if ("MWI".equals(versionName)) { versionName   = "MVE";}

		else if ("KSE".equals(versionName)) { versionName   = "KSU";}
		else if ("KSF".equals(versionName) || "KSF".equals(versionName)) { versionName   = "KSS";}

		else if ("RGV".equals(versionName) || "DGV".equals(versionName)) { versionName   = "UGV";}

		return versionName; 

	}
	/**
	 * Gives "<code>.versePosn.bin", or "<code>.versePosn2.bin" for URD and UWG when alternate
	 * audio is on, so "URD" then gives "URD.versePosn2.bin".
	 */
	static String getAudioPositionFileName(String versionName) {

		String audPosnName = versionName;
		if ("URD".equals(versionName) || "UWG".equals(versionName)) { 
			if (bAltAudio) audPosnName = audPosnName + ".versePosn2.bin"; // alternate audio
			else           audPosnName = audPosnName + ".versePosn.bin";
		}
		else           audPosnName = audPosnName + ".versePosn.bin";

		return audPosnName;

	}
	
	/**
	 * Returns the first folder in secStgeAryList that contains Filename, so earlier candidates
	 * win; null when none has it.
	 */
	public File getVersionFolder(String Filename) {
		
		File file = null;

		for (String str:secStgeAryList) {
			
			file = new File(str, Filename) ;
			if (file.exists()) { 
				return new File(str);
			}
		}

		return null;
		
	}
	
	/**
	 * Exact, case-sensitive match against the installed codes.
	 */
	public static boolean versionExists(String version) {
		
		for (int i=0; i<versionName.length; i++) {
			if (versionName[i].equals(version)) return true;
		}
		return false;
	}
	
	/**
	 * Deletes a version's files and drops it from versionName. A pane showing it switches to the
	 * first remaining version, or is closed and marked for rebuilding when none remain; the lower
	 * pane is checked only in split mode. Returns false, with an alert, when the version's
	 * Version.txt can't be found.
	 */
	public boolean removeVersion(String version) {

		debug(BART.class.getName() + " removeVersion","Removing version " + version, Level.INFO);

		File folder = getVersionFolder(version + "Version.txt") ; // finds file folder and just does a file exists
		if (folder == null) {
			alert("Remove Version", "Could not remove version " + version);
			return false;
		}

		VersionFileManagement.deleteVersion(folder, version);

		// rebuild version names array
		String[] newVersionNames = new String[versionName.length-1];
		int newPos = 0;
		for (String str:versionName) {
			if (!str.equals(version)) {
				newVersionNames[newPos] = str;
				newPos++;
			}
		}
		versionName = newVersionNames;
		
		// check lower and upper layouts for the version. if found, set to first in version array or rebuild versionFiles
		if (mainView.version.version.equals(version)) {
			if (versionName.length > 0) {
				mainView.version.version = versionName[0];
				mainView.version.setVersion();
			}
			else {
				mainView.version.version = ""; // no versions
				mainView.version.closeVersion();
				mainView.rebuildingFiles = true;
			}
		}
		// check the lower layout as well
		if (bSplitLayout && mainViewLower.version.version.equals(version)) {
			if (versionName.length > 0) {
				mainViewLower.version.version = versionName[0];
				mainViewLower.version.setVersion();
			}
			else {
				mainViewLower.version.version = "";

				mainViewLower.version.closeVersion();
				mainViewLower.rebuildingFiles = true;
			}
		}

		BARTActivity.setVersionListDrawer();
		
	    titleBar.recreateTitleBar();

		return true;
	}
	
	// keeps the listed versions that exist and adds any version files found in the storage folders
	public void verifyVersions() {

		// verify versions in the .list file
		ArrayList<String> goodVersionList= new ArrayList<>();


		// Listed versions keep their order and lose duplicates; a version whose Version.txt is in
		// no candidate folder is dropped.
		for (String vsn:versionName) {
			File fl = getVersionFolder(vsn + "Version.txt") ; // finds file folder and just does a file exists
			if (fl != null) {
				debug(BART.class.getName() + " verifyVersions", "checking for path " + fl.getAbsolutePath(), Level.INFO);
				File verFileToCheck = new File(fl, vsn + "Version.txt") ;
				debug(BART.class.getName() + " verifyVersions", "checking for file " + verFileToCheck.getAbsolutePath(), Level.INFO);
				if (verFileToCheck.exists()) {
					if (!goodVersionList.contains(vsn)) goodVersionList.add(vsn);
				}
				else {
					debug(BART.class.getName() + " verifyVersions", "version " + vsn + " does not exist", Level.INFO);
				}
			}
			else {
				debug(BART.class.getName() + " verifyVersions", "version " + vsn + " cannot get root folder", Level.INFO);
			}
		}

		// add any versions that can't be verified but exist
		for (String str:secStgeAryList) {
			String vsn;
			File f1 = new File(str);
			if (f1.exists()) {
				File[] files = f1.listFiles() ;
				if (files != null) for (File f2: files) {
					vsn = f2.getName();
					if (vsn.endsWith("Version.txt") && !vsn.startsWith("APP") && !goodVersionList.contains(vsn.substring(0, 3))) {
						goodVersionList.add(vsn.substring(0, 3)); // version code is the first three characters
					}
				}
				
			}
		}


		versionName = new String[goodVersionList.size()];
		for (int i=0; i<versionName.length; i++) {
			versionName[i] = goodVersionList.get(i);
		}

	}
	
	// checks that a file can be written to the folder
	public boolean verifyFolder(File folder) {
		
		// Creates and deletes a file named "test", removing a leftover one first. Any exception
		// counts as not writable.
		boolean bFlag = false;
		try {
			
			File f1 = new File(folder,"test");
			if (f1.exists()) {
				debug(BART.class.getName() + " verifyFolder", "Abnormality when testing for writeable " + folder.getAbsolutePath() + " : file test already exists", Level.INFO);
				f1.delete();
			}
			
			f1.createNewFile();
			if (f1.exists()) {

				if (bDebugInfo) debug(BART.class.getName() + " verifyFolder", "Can write to folder " + folder.getAbsolutePath(), Level.INFO);

				f1.delete();

				bFlag = true;
			}
		}
		catch (Exception e) {
		}
		if (!bFlag) {
			if (bDebugInfo) debug(BART.class.getName() + " verifyFolder", "Cannot write to folder " + folder.getAbsolutePath(), Level.INFO);
		}
		return bFlag;
		
	}

	// tries to determine the folders to use, returns true as soon as a storage path check succeeds
	public boolean getFolders() {

		// Both lists are rebuilt from scratch on every call.
		folderList = new ArrayList<String>();
		secStgeAryList = new ArrayList<String>();
		
		// When Android/data/<package> is missing on primary storage, the parent of the app's
		// private files folder is checked first and added as a candidate.
		if (!new File(Environment.getExternalStorageDirectory(),"/Android/data/" + BARTActivity.getPackageName()).exists()) {

			debug("getFolders","Folder: " + BARTActivity.getFilesDir().getParentFile().getAbsolutePath(), Level.INFO);

			if (checkStorageAndAddPaths(BARTActivity.getFilesDir().getParentFile().getAbsolutePath())) return true;
			else {
				// app folder
				secStgeAryList.add(BARTActivity.getFilesDir().getParentFile().getAbsolutePath());
				if (verifyFolder(BARTActivity.getFilesDir().getParentFile())) folderList.add(BARTActivity.getFilesDir().getParentFile().getAbsolutePath());
			}

		}

		if (checkStorageAndAddPaths(Environment.getExternalStorageDirectory().getAbsolutePath())) return true;
		
		// this section only works if user gives permission
		if (bExternalFileReadAccessGiven) {

			try {

				// With a second storage volume, the fourth parent of each app files folder is that
				// volume's root: /storage/ABCD-1234/Android/data/<package>/files gives
				// /storage/ABCD-1234.
				File[] folders = ContextCompat.getExternalFilesDirs(BARTActivity, null) ;

				if (folders != null && folders.length > 1 && folders[1] != null) {

					for (File fl : folders) {
						
						if (checkStorageAndAddPaths(fl.getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath())) return true;

					}

				}

			}
			catch (Exception ex) {
				msg("Exception in getSecondaryStorage");
				debug(BART.class.getName() + " getSecondaryStorage","Exception: getting folders using ContextCompat.getExternalFilesDirs() : " + ex, Level.WARNING);
			}

			try {

				debug(BART.class.getName() + " getSecondaryStorage","Try getting from System.getenv(\"SECONDARY_STORAGE\")", Level.INFO);

				// SECONDARY_STORAGE is used only when it lists several paths separated by ':'.
				if (System.getenv("SECONDARY_STORAGE") == null) {
					
					debug(BART.class.getName() + " getSecondaryStorage","Secondary storage System.getenv(\"SECONDARY_STORAGE\") is null", Level.INFO);

				} else				if (System.getenv("SECONDARY_STORAGE").contains(":"))
				{
					String[] storeArray = System.getenv("SECONDARY_STORAGE").split(":");
					for (String storePath : storeArray) {

						if (checkStorageAndAddPaths(storePath)) return true;
					}

				}

			}
			catch (Exception ex) {
				msg("Exception in getSecondaryStorage");
				debug(BART.class.getName() + " getSecondaryStorage","Exception: getting folders using System.getenv(\"SECONDARY_STORAGE\") : " + ex, Level.WARNING);
			}

			try {

				debug(BART.class.getName() + " getSecondaryStorage","Try getting from /storage folder", Level.INFO);

				// Then every entry under /storage is tried.
				File storageFolder = new File("/" + "storage");
				if (storageFolder.exists() && storageFolder.isDirectory()) {

					for (File f: storageFolder.listFiles()) {
						
						if (checkStorageAndAddPaths(f.getAbsolutePath())) return true;

					}
				}
				else {
					debug(BART.class.getName() + " getSecondaryStorage","Cannot access /storage folder", Level.INFO);
				}
			}
			catch(Exception ex){
				debug(BART.class.getName() + " getSecondaryStorage","Exception: getting folders working through /storage : " + ex, Level.WARNING);
			}

			try {

				// BlueStacks shared folder
				File f2 = new File(System.getenv("EXTERNAL_STORAGE") + "/windows/BstSharedFolder");

				if (f2.exists()) if (checkStorageAndAddPaths(f2.getAbsolutePath())) return true;

			}
			catch(Exception ex) {
				msg("Exception in getSecondaryStorage");
				debug(BART.class.getName() + " getSecondaryStorage","Exception: getting folder for BlueStacks : " + ex, Level.WARNING);
			}

		}
		else debug(BART.class.getName() + " getFolders","Not able to check for resource folder on external devices. External read access not given", Level.INFO);

		return false;
	}

	/**
	 * Adds candidate folders under thePath: first Android/data/<package>, then, before Android R
	 * or with all-files access in use, rootFolderName. Returns true only when checkAllFilesAccess
	 * has opened the all-files settings screen, which callers treat as a signal to stop.
	 */
	public boolean checkStorageAndAddPaths(String thePath) {

		File testFolder = new File(thePath, "Android/data/" + getPackageName()); // check a standard place
		// Paths already listed are not added twice.
		if(alreadyInArrayList(testFolder.getAbsolutePath(), secStgeAryList)) {
			debug(BART.class.getName() + " checkStorageAndAddPaths", "Secondary storage " + testFolder.getAbsolutePath() + " already found", Level.INFO);
		} else if(testFolder.exists()) {
			debug(BART.class.getName() + " checkStorageAndAddPaths", "Folder " + testFolder.getAbsolutePath() + " exists", Level.INFO);
			secStgeAryList.add(testFolder.getAbsolutePath());
			debug(BART.class.getName() + " checkStorageAndAddPaths","Secondary storage " + testFolder.getAbsolutePath() + " added", Level.INFO);
			if(verifyFolder(testFolder)) {
				folderList.add(testFolder.getAbsolutePath());
			}
		} else {
			debug(BART.class.getName() + " checkStorageAndAddPaths", "Folder " + testFolder.getAbsolutePath() + " doesn't exist", Level.INFO);
		}

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R || bUsingManageExternalStoragePermission) {
			testFolder = new File(thePath, rootFolderName);
			if(alreadyInArrayList(testFolder.getAbsolutePath(), secStgeAryList)) {
				debug(BART.class.getName() + " checkStorageAndAddPaths", "Secondary storage " + testFolder.getAbsolutePath() + " already found", Level.INFO);
			} else {
				if (bUsingManageExternalStoragePermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					if(checkAllFilesAccess(testFolder)) {
						return true;
					}
				}

				// A rootFolderName folder under primary storage is listed, and counted writable,
				// even if it doesn't exist or fails the write test.
				if(testFolder.exists() || testFolder.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) { // check a standard place
					debug(BART.class.getName() + " checkStorageAndAddPaths", "Folder " + testFolder.getAbsolutePath() + " exists", Level.INFO);
					secStgeAryList.add(testFolder.getAbsolutePath());
					debug(BART.class.getName() + " checkStorageAndAddPaths", "Secondary storage " + testFolder.getAbsolutePath() + " added", Level.INFO);
					if (verifyFolder(testFolder) || testFolder.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
						folderList.add(testFolder.getAbsolutePath());
					}
				} else {
					debug(BART.class.getName() + " checkStorageAndAddPaths", "Folder " + testFolder.getAbsolutePath() + " doesn't exist", Level.INFO);
				}
			}
		}
		return false;
	}

	/**
	 * Linear search using equals.
	 */
	public boolean alreadyInArrayList(String _item, ArrayList<String> _list) {
		for(int i = 0; i < _list.size(); i++) {
			if (_list.get(i).equals(_item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the all-files access settings screen at most once per install. It does so when the
	 * folder exists but the File API shows no entries in it, or only subfolders. Returns true
	 * after opening it, and the answer comes back through onActivityResult.
	 */
	public boolean checkAllFilesAccess(File _gideonsLibraryFolder) {
		if (!bWeHaveAskedForAllFilesAccess) {
			Log.i(appName, "Folder: " + _gideonsLibraryFolder.getPath() + (_gideonsLibraryFolder.exists() ? " exists" : " does not exist"));
			if (_gideonsLibraryFolder.exists()) {
				Log.i(appName, "Folder: " + _gideonsLibraryFolder.getPath() + " has " + (_gideonsLibraryFolder.listFiles() == null ? 0 : _gideonsLibraryFolder.listFiles().length) + " files visible");
				Log.i(appName, "Folder: " + _gideonsLibraryFolder.getPath() + (_gideonsLibraryFolder.canRead() ? " can read" : " cannot read"));
				boolean bHasVisibleFiles = false;
				if (_gideonsLibraryFolder.listFiles() != null && _gideonsLibraryFolder.listFiles().length != 0) {
					for(File f : _gideonsLibraryFolder.listFiles()) {
						if(f.isFile()) {
							bHasVisibleFiles = true;
							break;
						}
					}
				}
				if (_gideonsLibraryFolder.listFiles() == null || _gideonsLibraryFolder.listFiles().length == 0 || bHasVisibleFiles == false) {
					bAskingPermissionForAllFiles = true;
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
					Uri uri = Uri.fromParts("package", getPackageName(), null);
					intent.setData(uri);
					// Request code REQUEST_MANAGE_APP_ALL_FILES_ACCESS is only issued here; its answer
					// comes back through the activity result, not through onRequestPermissionsResult.
					startActivityForResult(intent, REQUEST_MANAGE_APP_ALL_FILES_ACCESS);

					bWeHaveAskedForAllFilesAccess = true;

					SharedPreferences.Editor settings = getPreferences(Activity.MODE_PRIVATE).edit();
					settings.putString("AppAskedForAllFilesAccess", "true");
					settings.commit();
					return true;
				}
			}
		}
		return false;
	}

	public void askPermissionToWriteFile() {
		askPermission(REQUEST_ID_WRITE_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public void askPermissionToReadFile() {
		askPermission(REQUEST_ID_READ_PERMISSION, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/**
	 * Before Android M permissions are granted at install time, so the check always passes there.
	 */
	public boolean havePermission(String permission) {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Returns true when the permission is already held. Otherwise the request starts and false is
	 * returned; the answer arrives in onRequestPermissionsResult.
	 */
	public boolean askPermission(int requestCode, String permission) { // request permission to read or write
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)) {
			BARTActivity.requestPermissions(new String[]{permission}, requestCode);
			return false;
		}
		else {
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) { // Handle permission request response code numbers: 100=Read external storage, 200=write external storage
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// A cancelled request has no results and only shows a toast.
		if (grantResults.length > 0) {
			switch (requestCode) {
			case REQUEST_ID_READ_PERMISSION:
				// A refusal is stored in RefusedReadExternalStorage so onCreate does not ask
				// again.
				bAskingPermissionToReadFile = false;
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					bExternalFileReadAccessGiven = true;
					if (!bDontCallFinishOnCreate) {
						refreshVersions();
					}
				} else {
					bExternalFileReadAccessGiven = false;
					bMoveDownloadsToPermanentStorageOnSDCard = false;
				}
				SharedPreferences.Editor settings = getPreferences(Activity.MODE_PRIVATE).edit();
				settings.putBoolean("RefusedReadExternalStorage", !bExternalFileReadAccessGiven);
				settings.commit();

				// Once read is granted, write is asked for next when missing, and startup waits
				// for that answer. If read was refused, finishOnCreate runs without waiting.
				if (!havePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					bExternalFileWriteAccessGiven = false;
					if (bExternalFileReadAccessGiven) {
						bAskingPermissionToWriteFile = true;
						askPermissionToWriteFile();
					} else {
						runOnUiThread(this::finishOnCreate);
					}
				} else if (!bDontCallFinishOnCreate) {
					runOnUiThread(this::finishOnCreate);
				}
				break;
			case REQUEST_ID_WRITE_PERMISSION:
				bAskingPermissionToWriteFile = false;
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					bExternalFileWriteAccessGiven = true;
					if (!bDontCallFinishOnCreate) {
						refreshVersions();
					}
				} else {
					bExternalFileWriteAccessGiven = false;
					bMoveDownloadsToPermanentStorageOnSDCard = false;
				}
				// Startup continues if it has not finished yet; otherwise an open settings screen
				// is told that the write request is done.
				if (!bDontCallFinishOnCreate) {
					runOnUiThread(this::finishOnCreate);
				} else {
					if (currView != null && currView instanceof SettingView && currentView == 6) {
						((SettingView) currView).finishRequestWriteAccess();
					}
				}
				break;
			case REQUEST_WRITE_MEDIA_SHARE:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (currView != null && currView instanceof ShareImageView && currentView == 20) {
						((ShareImageView) currView).doShare();
					}
				}
				break;
			case REQUEST_WRITE_MEDIA_SAVE:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					((ShareImageView) currView).doSave();
				}
				break;
			}
		} else {
			Toast.makeText(getApplicationContext(), "Permission Cancelled!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reruns getFolders on the UI thread, reopens both panes' versions, redraws them, then updates
	 * the title bar button and the main drawer for the active pane.
	 */
	public static void refreshVersions() { // reload all the active versions after we have refreshed the storage locations
		BARTActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BART.BARTActivity.getFolders();
				if (mainView != null && mainView.version != null) {
					mainView.version.setVersion();
					mainView.setVerse = true;
					mainView.reDraw();
				}

				if (BART.bSplitLayout) {
					mainViewLower.version.setVersion();
					mainViewLower.setVerse = true;
					mainViewLower.reDraw();
				}

				if (bLastTouchedMain) {
					titleBar.setVersionSelectButton(mainView.version.version);
				} else {
					titleBar.setVersionSelectButton(mainViewLower.version.version);
				}
				BART.BARTActivity.setUpMainDrawer();
			}
		});
	}

	/**
	 * Runs the main drawer command whose title was clicked. Titles come from setUpMainDrawer, and
	 * "Go to Reference" is tested before the "Reference" prefix so it doesn't open the reference
	 * list.
	 */
	private class DrawerItemClickListenerLeft implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			debug(BART.class.getName(), "Selected item " + position, Level.INFO);

			mDrawerListLeft.setSelection(position);
			mDrawerLayout.closeDrawer(mDrawerListLeft);
			ObjectDrawerItem t = (ObjectDrawerItem) (mDrawerListLeft.getAdapter().getItem(position));
			String drawerText = t.name;
			MainView mainViewTemp = (!bSplitLayout || bLastTouchedMain) ? mainView : mainViewLower;

			// The prefix "About" matches both "About Book" and "About Version".
			if (drawerText.startsWith("About")) {
				mainViewTemp.version.showSplashScreen();
			} else if (drawerText.equals("Go to Reference")) {
				currView = new GetBookView(BARTActivity);
					currentView = 1;
					if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
						mDrawerLayout.closeDrawer(mDrawerListLeft);
					}
			} else if (drawerText.equals("Search")) {
				if (SearchView.concordanceExists(mainViewTemp.version)) {
					mainViewTemp.loadInterfaceFont();
					currView = new SearchView(BARTActivity, false, 0);
					currentView = 4;
				} else {
					SearchView.downloadConcordance(BARTActivity, mainViewTemp.version);
				}
					if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
						mDrawerLayout.closeDrawer(mDrawerListLeft);
					}
					} else if (drawerText.startsWith("Verse") || drawerText.startsWith("Reference")) {
				currentView = 7;
				currView = new TagListView(BARTActivity);
					if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
						mDrawerLayout.closeDrawer(mDrawerListLeft);
					}
					} else if(drawerText.startsWith("Outline")) {
					currentView = 12;
					currView = new OutlineNavigation(BARTActivity);
					if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
						mDrawerLayout.closeDrawer(mDrawerListLeft);
					}
					} else if (drawerText.startsWith("Daily Reading")) {
				currentView = 10;
				currView = new ReadingListView(BARTActivity);
					if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
						mDrawerLayout.closeDrawer(mDrawerListLeft);
					}
					} else if (drawerText.startsWith("Go to Bookmark")) {
				chooseBookmark();
					if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
						mDrawerLayout.closeDrawer(mDrawerListLeft);
					}
					} else if (drawerText.startsWith("View")) {
				// View is only flagged here; the drawer close listener opens the View menu once
				// the main drawer has closed.
				bOpenViewMenu = true;
					if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
						mDrawerLayout.closeDrawer(mDrawerListLeft);
					}
					} else if (drawerText.startsWith("Glossary")) {
				currentView = 15;
				currView = new GlossaryListView(BARTActivity);
					if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
						mDrawerLayout.closeDrawer(mDrawerListLeft);
					}
					} else if (drawerText.startsWith("Settings")) {
				currentView = 6;
				currView = new SettingView(BARTActivity);
					if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
						mDrawerLayout.closeDrawer(mDrawerListLeft);
					}
					} else if (drawerText.startsWith("Download")) {
				requestingUpdate = true;
				if(bDownloading) {
					Intent intent = new Intent(BARTActivity ,UpdateListActivity.class);
					BARTActivity.startActivityForResult(intent, DO_UPDATES);
				} else {
					new GetUpdates().execute();
				}
					if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
						mDrawerLayout.closeDrawer(mDrawerListLeft);
					}
					} else if (drawerText.startsWith("Bluetooth")) {
				Intent i = new Intent(BARTActivity , BlueTooth.class);
				BART.this.startActivity(i);
					if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
						mDrawerLayout.closeDrawer(mDrawerListLeft);
					}
					} else if (drawerText.startsWith("Tutorial")) {
					Tutorial.panelNbr = 0;
					Intent newIntent = new Intent(BARTActivity, Tutorial.class);
					startActivityForResult(newIntent, TUTORIAL);
					} else if (drawerText.startsWith("Help")) {
				currentView = 8;
				currView = new HelpView(BARTActivity);
					if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
						mDrawerLayout.closeDrawer(mDrawerListLeft);
					}
				} else if (drawerText.startsWith("Exit")) {
					debug(BART.class.getName() + " onItemClick", "Exiting normally", Level.INFO);
					finish();
					}
		}
	}

	/**
	 * Back is handled through key tracking in onKeyDown, onKeyUp and onKeyLongPress, so the
	 * default finish never runs.
	 */
	@Override
	public void onBackPressed() { // the back button is intentionally ignored
	}
}
