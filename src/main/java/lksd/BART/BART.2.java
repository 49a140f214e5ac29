package lksd.BART;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Main activity. Most state is static so other classes can reach it through BARTActivity, and
 * finishOnCreate finds the root folder and builds the drawers.
 */
public class BART extends Activity {

    public DrawerLayout mDrawerLayout;
    public ListView mDrawerListLeft;
    public ListView mDrawerListRight;
    public RelativeLayout mMainLayout;
    public String rootFolderName;
    public static BART BARTActivity;
    File fileRoot = null;
    public static File root;
    public static File audioFileRoot = null;
    public static String appName;
    public static boolean bAskingPermissionToReadFile;
    public static boolean bAskingPermissionToWriteFile;
    public static boolean bBookApp;
    public static boolean bDontCallFinishOnCreate;
    public static boolean bGlossaryInMenu;
    public static boolean bMoveDownloadsToPermanentStorageOnSDCard;
    public static boolean bNeedToFinishOnCreate;
    public static boolean bNoSearch;
    public static boolean bNotes = true;
    public static boolean bReducedMenu;
    public static TextBorder borderLayout;
    public static PrintStream debugStream;
    public static LinearLayout drawerCustomFootersLeft;
    public static LinearLayout drawerCustomHeadersLeft;
    public static String lastUpdateDate;
    public static RelativeLayout mainDrawerView;
    public static MainView mainView;
    public static MainView mainViewLower;
    public static NavigationBar navigationBar;
    public static boolean requestingUpdate;
    public static TitleBar titleBar;
    public static ArrayList<String> secStgeAryList = new ArrayList<>();
    public static boolean bAskingPermissionForAllFiles = false;
    public static boolean bLastWasBook = false;
    public static boolean bFullScreen = false;
    public static boolean bDisplayNavigation = false;
    public static boolean bDisplayPlayer = false;
    public static boolean BlueToothAvailable = true;
    public static boolean bFirstRun = false;
    public static String[] versionName = new String[0];
    public static boolean bSplitLayout = true;
    public static boolean bLastTouchedMain = true;
    public static Map<String, ArrayList> tagList = new HashMap<>();

   /**
    * createNewFile returns false without error when .nomedia already exists. Only an IOException
    * is logged.
    */
   public static void addNoMediaFile(File rootToSearch) {
        try {
            new File(rootToSearch, ".nomedia").createNewFile();
        } catch (IOException ex) {
            debug("addNoMediaFile", "Error while creating empty .nomedia file: " + ex, Level.WARNING);
        }
    }

     /**
      * True only when storage is mounted read-only. The plain mounted state returns false here.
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

    public void finishOnCreate() {
        // If getFolders returns true, the method returns with this flag still set so the rest can
        // run later. It is cleared only once getFolders lets setup go on.
        bNeedToFinishOnCreate = true; // If don't want to do finish on create here, continue here later
        if (getFolders())
            return;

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
                        if (root.exists())  // Found on Secondary Storage
                            root = new File(SecStg, "Android/data/" + BART.BARTActivity.getPackageName());
                    }
            }
        }

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

        // make sure root folder is authorized for reading and writing
        if (root == null || !root.exists() || !root.canRead() || !root.canWrite()) {
            debug(BART.class.getName(), "Creating " + rootFolderName + " folder", Level.INFO);
            // On API 19 and below the root is the parent of the app's internal files folder. Newer
            // releases use Android/data/<package> on primary external storage.
            if (Build.VERSION.SDK_INT <= 19) {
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
                    // Asking for the external files folder has Android create
                    // Android/data/<package>/files, which can bring root into being as a side
                    // effect. Writing a probe file checks that this storage can be written.
                    File temp = new File(getExternalFilesDir(null), "Test.jpg");
                    temp.createNewFile();
                    if (!temp.exists()) {
                        debug(BART.class.getName() + " finishOnCreate", "***** Unable to create root folder", Level.SEVERE);
                        msg("***** Unable to create root folder");
                    } else {
                        temp.delete();
                        new File(root, "files").delete();  // Added by getExternalFilesDir.
                    }

                    // root may now exist because of the getExternalFilesDir call above, so mkdir
                    // is tried again only if it still does not.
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

            // Set after any attempt to create the root folder, whether or not it succeeded.
            mainView.rebuildingFiles = true;

            if (root == null || !root.exists()) {
                alert(appName, Strings.getString("unable_to_create_root_dir", root.getAbsolutePath()));
                return;
            }
            else {
                // fileRoot becomes the folder that holds root, replacing whichever value was set
                // above.
                fileRoot = root.getParentFile();

                // Save root folder
                String rootFolderName = root.getAbsolutePath();

                SharedPreferences.Editor ed = pref.edit();
                ed.putString("RootFolder", rootFolderName);
                ed.apply();
            }
        }
        else {
            String savedRootFolderName = pref.getString("RootFolder", "");
            // The root path is written only when no path is saved or the saved one differs from
            // the current root.
            if ("".equals(savedRootFolderName) || !savedRootFolderName.equals(root.getAbsolutePath())) {
                // Save root folder
                String rootFolderName = root.getAbsolutePath();

                SharedPreferences.Editor ed = pref.edit();
                ed.putString("RootFolder", rootFolderName);
                ed.apply();
            }
        }

        // Audio files fall back to the root folder when their own folder is missing or not
        // writable.
        if (!audioFileRoot.exists() || !audioFileRoot.canWrite())
            audioFileRoot = root;

        // Create log file immediately
        try {
            if (!root.canRead()) msg ("Can't read root folder");
            if (!root.canWrite()) msg ("Can't write root folder");
            if (!root.exists()) msg ("Root folder doesn't exist");
            // FileOutputStream without append truncates the file, so each run replaces the
            // previous <appName>Log.txt in root.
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
        // On the first run, when downloads go to SD card storage, a tree URI is requested for the
        // root folder.
        if (bFirstRun && bMoveDownloadsToPermanentStorageOnSDCard)
            VersionFileManagement.getTreeUri(BARTActivity.rootFolderName, "finishOnCreate", null);
 
        if (bNotes)
            Notes.ReadNotes();

        SetMainViewWithToolBars();

        // Set app's icons based on app's content
        MainView mv = bSplitLayout && !bLastTouchedMain ? mainViewLower: mainView;

        if (mv != null && mv.version != null)
            navigationBar.setIcons(mv.version.bBook);

        ArrayList <String> tagged;
        // Make sure a history list exists
        tagged = tagList.get("History");
        // A "History" list always exists after this point. It is created and written only when
        // absent.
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
 
        // Index 2 depends on the child order in the drawer layout, so reordering that layout
        // changes which view is removed.
        if (bReducedMenu)
            mDrawerLayout.removeViewAt(2);
 
        DrawerLayout.DrawerListener drawerListener;
        drawerListener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                    // A currentDrawer other than 0 means the View menu was showing, so the main
                    // menu is restored on close. Otherwise a pending View menu request is opened
                    // only after the main drawer has closed.
                    if (currentDrawer != 0)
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
        // No update check while a permission request or another update is pending, or when
        // versions are installed and the last check is under 30 days old. With no versions
        // installed the check always runs.
        if (bAskingPermissionToReadFile || bAskingPermissionToWriteFile  || bAskingPermissionForAllFiles || requestingUpdate ||
                (versionName.length != 0 &&
                        !"".equals(lastUpdateDate) &&
                        !"null".equals(lastUpdateDate) &&
                        Long.parseLong(lastUpdateDate) + (24L * 60 * 60 * 30 * 1000) >= System.currentTimeMillis())) {
            displayTutorialIfFirstTime();
            return;
        }

        requestingUpdate = true;
        GetUpdates g = new GetUpdates ();
        // With no versions installed the full list is fetched, not just updates.
        g.bJustUpdates = versionName.length != 0;
        g.execute();

        // The timestamp is stored when the request starts, not when it succeeds, so a failed check
        // still waits 30 days.
        lastUpdateDate = System.currentTimeMillis() + "";
        WriteOptions();
    }

    public String displayedTutorial;

    /**
     * Does nothing while permission requests or an update are pending. It is also reached as the
     * fallback when no update check runs.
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
        // commit writes synchronously, so the flag is stored before the tutorial starts and the
        // tutorial shows only once.
        ed.commit();

        // The tutorial always starts from its first panel. Request code 33 identifies its result.
        Tutorial.panelNbr = 0;
        Intent intent = new Intent(BART.BARTActivity, Tutorial.class);
        startActivityForResult(intent, 33);
    }

    public void setUpMainDrawer() {
        debug("setUpMainDrawer", "setUpMainDrawer Enter", Level.INFO);
 
        // bLastWasBook always comes from mainView, even when the menu below is built for the lower
        // view.
        bLastWasBook = mainView.version.bBook;

        // The drawer list is null until its views are set up, so nothing is built before then.
        if (mDrawerListLeft == null)
            return;

        ArrayList <ObjectDrawerItem> drawerItem = new ArrayList <>();
        MainView mv = bSplitLayout && !bLastTouchedMain ? mainViewLower : mainView;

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

        // 0 marks the main menu in the left drawer; setViewMenu sets 1.
        currentDrawer = 0;

        debug("setUpMainDrawer", "setUpMainDrawer Exit", Level.INFO);
    }

    public boolean bOpenViewMenu;
    public int currentDrawer;

    /**
     * Replaces the left drawer's items with View checkboxes under a "View" header and opens the
     * drawer.
     */
    public void setViewMenu() {
        Log.i("setViewMenu", "setViewMenu Enter");
        int cnt;

        // Get menu entries for this screen
        ArrayList<ObjectDrawerItem> drawerItem = new ArrayList <>();

        MainView mv = bSplitLayout && !bLastTouchedMain ? mainViewLower : mainView;

        drawerItem.add(new ObjectDrawerItem(0, "Full Screen"));
        drawerItem.add(new ObjectDrawerItem(0, "Navigation Bar"));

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

        // Checkbox positions must follow the items added above in the same order and under the
        // same conditions. cnt advances once per conditional item.
        adapter.SetChecked(0, bFullScreen);
        adapter.SetChecked(1, bDisplayNavigation);
        cnt = 2;
        if (mv.version.bVersionHasAudio)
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
            // Without full parsing, the single "Gloss" entry shows and reflects
            // bDisplayInterlinear.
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

        mDrawerLayout.openDrawer(Gravity.LEFT);    // Left

        currentDrawer = 1;

        Log.i("setViewMenu", "setViewMenu Exit");
    }

    /**
     * Routes View menu taps by list position to clickViewMenuItem.
     */
    private class DrawerViewItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            clickViewMenuItem (position);
        }
    }
}
