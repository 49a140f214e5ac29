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

public class BART extends Activity
{

    public static BART BARTActivity;
    public static boolean bDontCallFinishOnCreate = false;
    public static boolean bNeedToFinishOnCreate = false;
    public static boolean bBackToPreviousPosition = true;

    public static final int PICK_IMAGE = 123;

    public static TitleBar titleBar;
    public static NavigationBar navigationBar;
    public static PlayerBar playerBar;
    public static MainView mainView;

    public static RelativeLayout mainDrawerView;
    public static boolean requestingUpdate = false;
    public static boolean bCloseViewDrawerAutomatically = false;

    public static final int maxHistory = 20;


    public static String appName;
    public static String lastUpdateDate;

    public static File root;

    public static boolean bTrace = false;

    public static boolean updateFromWeb = true;
    public static boolean bUpdateAllExistingVersions = true;
    public static String updateVersionList = "";
    public static final int DO_UPDATES = 2;
    public static final int TUTORIAL = 33;

    public static final int REQUEST_PERMISSION = 25;
    public static final int REQUEST_WRITE_MEDIA_SHARE = 300;
    public static final int REQUEST_WRITE_MEDIA_SAVE = 301;
    public static final int REQUEST_WRITE_FILE_SAVE = 302;
    public static final int REQUEST_OPEN_DOCUMENT_TREE = 304;
    public static final int REQUEST_MANAGE_APP_ALL_FILES_ACCESS = 305;

    public static int viewHeight;
    public static int viewWidth;

    public static boolean bNoSearch;

    public static boolean bBookApp;

    public static AssetManager assets;

    public static boolean bEnableCompareView = true;
    public static boolean bEnablePictureSharing = true;
    public static boolean bJoinHEBGNT = true;

    public static boolean bNotes = true;

    public static final int OPEN_DOCUMENT_TREE = 42;
    public static ArrayList<String> secStgeAryList = new ArrayList();
    public static ArrayList<String> folderList = new ArrayList();

    public static String secure = "";

    public static String appVersionName = null;
    public static int appVersionCode = 0;

    public static boolean bReducedMenu = false;

    public static boolean bGlossaryInMenu;

    public static Activity currentActivity = null;

    public static boolean bLongBackToHistoryList;

    public static boolean bFootnoteMarkerBefore;

    public static File audioFileRoot = null;

    public static boolean bMoveDownloadsToPermanentStorageOnSDCard;

    public static boolean bPlayTwoWindowsAlternating = true;

    public static long startActTime;

    public static boolean bUsingManageExternalStoragePermission = false;

    public static boolean bAskingPermissionForAllFiles = false, bWeHaveAskedForAllFilesAccess = false;
    public static boolean bManageExternalStorageAccessGiven;

    private static final int REQUEST_ID_READ_PERMISSION = 100;

    public static boolean bAskingPermissionToReadFile, bAskingPermissionToWriteFile;
    public static boolean bExternalFileReadAccessGiven, bExternalFileWriteAccessGiven;
    public static boolean bAskPermissionForSDCard;

    private static final int REQUEST_ID_WRITE_PERMISSION = 200;

    public static float minScaleFactor = 0.5f, maxScaleFactor = 15.0f;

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
    public static int ShareImageRefXPosn = -1, ShareImageRefYPosn = -1;

    public static boolean bShareImageUseBorder = true;

    public static int ShareImageBkgdColor = Color.BLACK;

    public static int ShareImageTargetWidth = 1024;

    public static String ShareImageBkgdImagePath = "";

    public static boolean bLastWasBook = false;

    public static boolean bDisplayEnglishBookNames = false;

    public static boolean bFixedVerseListHeights = true;

    public static boolean bPlayOne = false, bSyncVerse = true, bKeepPlayingInBackground = false, bKeepAwakeWhilePlaying = false;

    public static String playerHighlightMode = "verse";

    public static boolean bHighlightNextVerseWhenPlayingSilentSpace = true;

    public String apkName;
    public String appUrl;
    public boolean storeFilesInApp = false;
    public String rootFolderName;
    File fileRoot = null;

    public static Map<String, InterDisplay> interDisplayMap = new HashMap<String, InterDisplay>();
    public static boolean bFullScreen = false, bAllVersions = false, bAltAudio = true, bDisplayNavigation = false, bDisplayPlayer = false;
    public static boolean bPlayerBarIsBeingDisplayed = false;
    public static boolean bSettingPositions = false, bEnableSettingPositionsSetting = false;

    public static boolean bJustifyText = false;

    public static String additionalVersions = "";
    public static boolean bUsePlaybackSpeedBar = true;

    public static float mDisplayDensity = 1.0f;
    public static boolean bEditingText = false;

    public static boolean bPlayNextChapterAutomatically = true;

    public static boolean BlueToothAvailable = true;

    public static boolean bFirstRun = false;

    public static int footnoteRaiseAmt = 5;

    public static float verseListScaleFactor = 1.0f;

    public static boolean bScaleVerseListInProgress = false;

    public static int flingVersionChangeSpeed = 500;

    public static boolean bDownloading = false;
    public static DownloadFile downloadFile = null;
    public static boolean downloadingFont = false;
    public static ArrayList<String> fontDownloadQueue = new ArrayList<String>();

    public static boolean bDownloadAlternateAudioIfNeeded;


    public static boolean downloadingGloss = false;
    public static String currentHebrewGlossLanguage = "English";

    public static Map<String, Float> mScaleFactorArray = new HashMap<String, Float>();

    /**
     * The three bookmark arrays are parallel and share the same 10 slots.
     */
    public static String bookmarkBook[] = new String[10],
            versionName[] = new String[0];
    public static int bookmarkChap[] = new int[10];
    public static int bookmarkVerse[] = new int[10];

    public static boolean bSplitLayout = true, bSyncWindows = true, bLastTouchedMain = true;

    public static int splitterSize = 8;

    public static int navigationBarHeight = 45;
    public static int playerBarHeight = 45;
    public static int playerSpeed = 3;
    /**
     * playerSpeed is an index into this array. The default of 3 selects 1.0, and indexes 0 to 6
     * cover 0.7 to 1.3.
     */
    public static float speed[] = new float[]{0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f};

    /**
     * A value of 0.5 splits the space equally between the two panes.
     */
    public static float splitPercent = .5f;

    public static float titleBarTextSize = 16;
    final float hdTitleBarTextSize = 20;

    public static float spinnerTextSize = 20;

    public static boolean bAllowSearchSelectionOverVerseBoundary = true, bDebugLog = true, bDebugInfo = true, bDebugFile = true;

    public static boolean bDebugWords = false;
    public static boolean bDrawBoxesAroundWords = false;

    public static PrintStream debugStream;
    public int listIndex = 0;
    public static Map<String, String> currRefArray = new HashMap();

    public static String lastSearchArg = "";
    public static boolean bIgnoreDiacritics = true;

    public static int contextMenu = 0;

    public static Map<Integer, Boolean> wordHiliteMap = new HashMap<Integer, Boolean>();

    public static int searchNbrWordsInPhrase = 1;

    public static Map<String, ArrayList> tagList = new HashMap<String, ArrayList>();
    public static String currentList = "";

    public String prevTagList = "";

    /**
     * The pattern matches three characters, a space, then chapter:verse with optional dash
     * suffixes, for example "Gen 1:1" or "Gen 1:1-3". Because the group repeats, "Gen 1:1-3-5"
     * also matches.
     */
    public static Pattern refPattern = Pattern.compile("^(...) ([0-9][0-9]*):([0-9][0-9]*)(-[0-9][0-9]*)*$");

    public static String lastSearchVersion = "";

    public static String searchRange = "All";

    public static boolean bUsingVersionFileManagement = false;
    public ArrayList<String> versionInfo = new ArrayList<>(), versionUpdName = new ArrayList<>();

    public static Map<String, Boolean> versionOpenedMap = new HashMap<String, Boolean>();

    public int nbrMenuItems = 0;

    public String appStatus = "";
    public boolean appCrashed = false;

    public static boolean TutorialRunning = false;
    public String displayedTutorial = "";

    public static Map<String, String> beforeSearchArray = new HashMap<String, String>();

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

    static ArrayList<BackArrayEntry> backArray = new ArrayList();

    public boolean bOpenViewMenu = false;

    public final int MAIN_DRAWER = 0, VIEW_DRAWER = 1, VERSIONS_DRAWER = 2;
    public int currentDrawer = MAIN_DRAWER;

    public boolean bSetVersionListDrawerNeeded = false;
    public boolean bSetVerseListDrawerNeeded = false;

    public View currView = null;

    public static TextBorder borderLayout;
    public static TextBorder borderLayoutLower;
    public static MainView mainViewLower;

    public static LinearLayout drawerCustomHeadersLeft, drawerCustomFootersLeft;

    public static SplitPaneLayout splitLayout;

    public static LinearLayout splitLayoutContainer;

    public static LinearLayout mainViewWithNavigation;

    public static boolean bUseWebViewInContextMenu = false;

    TextView footerEditList = null, footerCopyList = null, footerRemoveList = null, footerSortList = null;

    public DrawerLayout mDrawerLayout;
    public ListView mDrawerListLeft;
    public ListView mDrawerListRight;
    public ListView mDrawerVerseListList;
    public RelativeLayout mMainLayout;
    public boolean bFirstBackPressed = true;
    boolean bIgnoreBackBtnRelease = false, bStringWrite = true;
    public int currentView = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        Log.i("onCreate", "BART entering onCreate");
        super.onCreate(savedInstanceState);
        BARTActivity = this;

        currentActivity = this;
        // Static fields outlive the activity within one process, so the map is rebuilt here. That
        // stops versions opened by an earlier instance from carrying over.
        versionOpenedMap = new HashMap<String, Boolean>();
        if (savedInstanceState != null) {
            try {
                // If "openedVersionsTag" is absent, the loop fails and the catch swallows it,
                // leaving the map empty.
                ArrayList<String> sList = savedInstanceState.getStringArrayList("openedVersionsTag");
                for (String item : sList)
                    versionOpenedMap.put(item, true);
            } catch (Throwable e) {
            }
        }
        // The font download state is static and would otherwise survive a recreated activity, so
        // it is reset here.
        downloadingFont = false;
        fontDownloadQueue = new ArrayList<String>();

        try {
            appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getLogger(BART.class.getName()).log(Level.SEVERE, null, e);
        }
        SharedPreferences settings = getPreferences(0);
        appStatus = settings.getString("AppStatus", "");
        // An empty status on the very first start and "Shutdown successfully" both leave
        // appCrashed false. Only a leftover "Running" sets it.
        if (!"".equals(appStatus) && !"Shutdown successfully".equals(appStatus)) {
            // "Running" left over from the previous start means the app did not shut down cleanly
            if ("Running".equals(appStatus)) {
                appCrashed = true;
            }
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("AppStatus", "Running");
        // commit() writes synchronously, so the "Running" marker is stored before the rest of
        // startup runs.
        editor.commit();

        assets = getAssets();

        // strings.txt has to be loaded before any Strings.getString call below.
        Strings.readStrings(this, "strings.txt");

        appName = Strings.getString("app_name");
        Log.i("BART", "app_name=" + appName + "\n");
        // Only the exact text "true" turns these flags on. Any other value, including an empty
        // one, leaves them false.
        bBookApp = Strings.getString("book_app").equals("true");
        bReducedMenu = Strings.getString("ReducedMenu").equals("true");

        // The playback speed bar needs API 23 or later, and it is off for the app named
        // "HltsakhmaShoqbung".
        bUsePlaybackSpeedBar = Build.VERSION.SDK_INT >= 23 && "HltsakhmaShoqbung".equals(appName) == false;
        // Web updates apply only to the app named "BART" and only when it is not a store install.
        updateFromWeb = !isStoreVersion(BART.BARTActivity) && "BART".equals(appName);

        appUrl = Strings.getString("app_url");
        // On API 21 and later the app URL is forced to https, and secure is set to "s". Older
        // devices get http.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appUrl = appUrl.replaceAll("^http:", "https:");
            secure = "s";
        } else {
            appUrl = appUrl.replaceAll("^https:", "http:");
            secure = "";
            // On older devices the security provider is updated asynchronously. A TLSv1.2 context
            // is created only after it installs, and a failed install is ignored.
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

        // BARTData runs before the scale factors and themes are set up.
        BARTData.BARTData();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        titleBarTextSize = 20;
        float density = metrics.density;
        mDisplayDensity = density;
        // The scale bounds follow the screen density. For example, density 2.0 gives 1.0 to 10.0.
        // These values replace the static defaults 0.5 and 15.0.
        minScaleFactor = density * 0.5f;
        maxScaleFactor = density * 5.0f;
        Theme.readThemes();
        Display display = getWindowManager().getDefaultDisplay();
        viewWidth = display.getWidth();
        viewHeight = display.getHeight();


        // A size of 45sp is converted to pixels, and the int cast truncates. At a scaled density
        // of 2.0 this gives 90 px, and the player bar's 40sp gives 80 px.
        navigationBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 45, getResources().getDisplayMetrics());
        playerBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics());

        // The layout must be set before findViewById on the next line, or that lookup finds
        // nothing.
        setContentView(mainDrawerView = (RelativeLayout) getLayoutInflater().inflate(R.layout.main, null, false));

        mainViewWithNavigation = (LinearLayout) findViewById(R.id.main_layout_with_toolbars);

        titleBar = new TitleBar(mainDrawerView.getContext());
        navigationBar = new NavigationBar(mainDrawerView.getContext());
        playerBar = new PlayerBar(mainDrawerView.getContext());
        mainView = new MainView(mainDrawerView.getContext());
        // Both panes start at 1.5 times the density. With density 3.0 that is 4.5, inside the 1.5
        // to 15.0 range set above.
        mainView.mScaleFactor = 1.5f * mDisplayDensity;
        mainViewLower = new MainView(mainDrawerView.getContext());
        mainViewLower.mScaleFactor = 1.5f * mDisplayDensity;
        // The lower pane is flagged as not being the main window.
        mainViewLower.bMainWindow = false;

        splitLayout = new SplitPaneLayout(BARTActivity);
        splitLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        splitLayoutContainer = new LinearLayout(BARTActivity);
        splitLayoutContainer.setOrientation(LinearLayout.HORIZONTAL);
        // A weight of 100 lets the split container take the free space in its parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 100);
        splitLayoutContainer.setLayoutParams(params);

        borderLayout = new TextBorder(BARTActivity);
        // With equal 0.5 weights, each border gives its whole width to its view.
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
        borderLayout.addView(mainView, params);

        borderLayoutLower = new TextBorder(BARTActivity);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
        borderLayoutLower.addView(mainViewLower, params);

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        String rootFolder = prefs.getString("RootFolder", "");
        // An empty RootFolder counts as a first run. The root folder is placed under the external
        // storage directory, and audio shares that same folder.
        if ("".equals(rootFolder)) {
            bFirstRun = true;
            fileRoot = Environment.getExternalStorageDirectory();
            audioFileRoot = root = new File(fileRoot, rootFolderName);
            if (BluetoothAdapter.getDefaultAdapter() == null) BlueToothAvailable = false;
        } else {
            bFirstRun = false;
            root = new File(rootFolder);
            // fileRoot is derived as the parent of the saved root folder.
            fileRoot = root.getParentFile();
            String audioFolder = prefs.getString("AudioFolder", "");
            // A missing or empty AudioFolder falls back to the root folder.
            if (audioFolder == null || "".equals(audioFolder)) audioFileRoot = root;
            else audioFileRoot = new File(audioFolder);
        }

        String app_status = prefs.getString("AppAskedForAllFilesAccess", "");
        if ("true".equals(app_status)) bWeHaveAskedForAllFilesAccess = true;

        // On API 30 and later no legacy storage request is made here, and all three access flags
        // start false.
        if (Build.VERSION.SDK_INT >= 30) {
            bAskingPermissionToReadFile = false;
            bExternalFileReadAccessGiven = false;
            bManageExternalStorageAccessGiven = false;
        } else {

            if (!havePermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // The request is repeated only if the user has not refused it before. bFirstRun is
                // forced true either way, even when a root folder is saved.
                if (!prefs.getBoolean("RefusedReadExternalStorage", false)) {
                    bAskingPermissionToReadFile = true;
                    askPermissionToReadFile();
                }
                bFirstRun = true;
            } else {
                bExternalFileReadAccessGiven = true;

                // Write permission is only checked once read permission is held.
                if (havePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    bExternalFileWriteAccessGiven = true;
            }
            if (havePermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE))
                bManageExternalStorageAccessGiven = true;
        }

        // When a read permission request is pending, finishOnCreate is left to the permission result
        if (!bAskingPermissionToReadFile) finishOnCreate();
    }

}
