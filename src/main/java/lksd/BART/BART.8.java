package lksd.BART;

import android.app.Activity;
import android.graphics.Color;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Activity whose static fields hold app-wide settings and view state. ReadOptions resets most of
 * them and then fills them from the file appName + ".opt" under root.
 */
public class BART extends Activity {

    public static File root;		// main file directory

    public static MainView mainView;	// view of book of Bible
    public static MainView mainViewLower;	// lower view of book of Bible

    public static RelativeLayout mainDrawerView;	// drawer above verse list

    public static NavigationBar navigationBar;
    public static PlayerBar playerBar;

    public static String appName;	// name of this Bible program (BART etc)
    public static String lastUpdateDate; // last update date of versions in .opt file
    public static boolean bDebugInfo = true;	// initially true until the preference is read
    /**
     * ReadOptions leaves this true on a normal start unless the file has a DebugLog= line. Only
     * the first-run branch clears it.
     */
    public static boolean bDebugLog = true;	// initially true until the preference is read
    public static boolean bBackToPreviousPosition = true; // whether or not back button moves to place from which back was pressed
    public boolean appCrashed;

    public static boolean bLongBackToHistoryList = false; // whether or not to display history list on long press of back button

    public static boolean bUsingVersionFileManagement = false; // whether or not files can be written to secondary storage (SDCARD etc)
    public static boolean bMoveDownloadsToPermanentStorageOnSDCard; // Whether or not newly downloaded versions will be removed from phone storage and stored on SDCARD or USB storage

    public static float ShareImageTextScaleFactor = 1; // scaling of share image text
    public static float ShareImageLineHeightScaleFactor = 0.5f; // scaling of share image line height
    public static int ShareImageTextColor = Color.BLACK; // color of text
    public static boolean ShareImageTextShadow = false; // whether there's a shadow under text
    public static int ShareImageTextShadowColor = Color.BLACK; // color of shadow text
    public static boolean ShareImageTextCentered = false; // whether text is centered or left justified
    public static int ShareImageTextLeftMargin = 0; // left margin of text in shared images
    public static int ShareImageTextRightMargin = 0; // right margin of text in shared images
    public static int ShareImageTextVerticalOfst = 0; // vertical offset of text in shared images
    public static float ShareImageRefScaleFactor = 1; // scaling of share image reference text
    public static int ShareImageRefTextColor = Color.BLACK; // color of text
    public static boolean ShareImageRefShadow = false; // whether there's a shadow under reference text
    public static int ShareImageRefShadowColor = Color.BLACK; // color of shadow reference text
    /**
     * A value of -1 is the default reset by ReadOptions and used until a ShareImage= line gives 19
     * fields.
     */
    public static int ShareImageRefXPosn = -1; // x position of reference text
    public static int ShareImageRefYPosn = -1; // y position of reference text
    public static boolean bShareImageUseBorder = true; // whether there is a border around the share image text
    public static int ShareImageBkgdColor = Color.BLACK; // share image background color
    public static int ShareImageTargetWidth = 1024; // share image target width
    public static String ShareImageBkgdImagePath = ""; // share image background image path

    // options read from the .opt file:
    // for setColorTheme names, see Theme.setColorTheme()
    public static boolean bDisplayEnglishBookNames = false;	// whether English book names are displayed in book lists and chapter headers
    public static boolean bFixedVerseListHeights = true;	// whether verse lists are displayed as individual scrolling lists or one continuous list
    public static boolean bBookApp = false;		// whether this is a one-book app
    public static boolean bPlayTwoWindowsAlternating = true; // whether audio plays in both top and bottom windows (only audio for one verse at a time)
    public static boolean bPlayOne = false; // whether to play one verse at a time
    public static boolean bSyncVerse = true; // whether or not audio is kept synced with current verse when current verse is moved while playing audio
    public static boolean bKeepPlayingInBackground = false; // whether or not to keep playing in background when user navigates to other parts of the app
    public static boolean bKeepAwakeWhilePlaying = false; // whether or not to keep display awake & running while playing is active
    public static boolean bAltAudio = true; // whether the alternate audio is used
    public static String playerHighlightMode = "verse";
    // highlight for player, as "verse", "word" or "none".
    public static Map<String, InterDisplay> interDisplayMap = new HashMap<>();	    // display options under interlinear entry
    public static boolean bFullScreen = false;	// whether or not full screen mode is on
    public static boolean bAllVersions = false;	// whether all versions are displayed or only selected ones
    public static String additionalVersions = "";	// list of additional versions user has chosen to download
    public static float mDisplayDensity = 1.0f;    // display density
    public static boolean bEditingText = false;
    public static boolean bPlayNextChapterAutomatically = true; // whether to play next chapter when current chapter is fully played

    public static boolean BlueToothAvailable = true; // whether bluetooth is available on this device


    public static float verseListScaleFactor = 1.0f; // scaling factor for verse lists
    public static int flingVersionChangeSpeed = 500; // speed to have exceeded to change versions while flinging
    public static String currentHebrewGlossLanguage = "English"; // current language in which Hebrew/Greek gloss is displayed

    // size factors of various display fields:
    public static Map<String, Float> mScaleFactorArray = new HashMap<>();

    // Book used by shortcut Button 1...10:
    public static String[] bookmarkBook = new String[10];
    /**
     * Slot count 10 must match the reset loop in ReadOptions and the one-based BookmarkN numbers
     * in the options file.
     */
    public static int[] bookmarkChap = new int[10];
    public static int[] bookmarkVerse = new int[10];

    /**
     * Stays empty until a VersionNames= line is read. Version= and VersionLower= lines that come
     * before it are cleared.
     */
    public static String[] versionName = new String[0]; // array of version names

    public static boolean bSplitLayout = true;	// whether in split or single view layout
    public static int splitterSize = 8;	// width of window splitter
    public static int playerSpeed = 3;
    public static float splitPercent = 0.5f;	// current position of drawer during dragging

    public static boolean bDisplayNavigation = false;	// whether or not navigation bar is displayed
    public static boolean bDisplayPlayer = false;	// whether or not audio player bar is displayed
    public static boolean bSettingPositions = false; // whether or not marking new user positions for audio
    public static boolean bEnableSettingPositionsSetting = false; // whether or not the option to use settable markers for audio is enabled
    public static boolean bJustifyText = false;	// whether or not text is justified


    public static Map<String, Boolean> versionOpenedMap = new HashMap<>();

    /**
     * Filled from CurrentRef= as key,value pairs, and cleared each time that line is read.
     */
    public static Map<String, String> currRefArray = new HashMap<>();

    public static String lastSearchArg = "";		// last search request
    public static boolean bIgnoreDiacritics = true;	// whether or not to ignore diacritics in search request

    public static Map<Integer, Boolean> wordHiliteMap = new HashMap<>();   // used in verse lists for highlighting certain words
    public static int searchNbrWordsInPhrase = 1; // number of words in phrase or kethiv-qere

    public static Map<String, ArrayList> tagList = new HashMap<>();    // used for user tags
    public static String currentList = ""; // name of currently displayed list

    public static String lastSearchVersion = ""; // used for kethiv-qere and future phrase lists to indicate when a new search is triggered

    public static String searchRange = "All"; // search range - "All", "OT", "NT" or book name


    // Read options and verse lists in from files:
    void ReadOptions() {
        // Every option is reset to its default before the file is read, so a line missing from the
        // file leaves the default. The method needs mainView, mainViewLower, navigationBar,
        // appName and root set beforehand.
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
        // The player bar default comes from the string resource, so it can be on before any
        // DisplayPlayer= line is read.
        if (Strings.getString("DisplayPlayerBar").equals("true"))
            bDisplayPlayer = true;
        bDisplayNavigation = true;
        bSettingPositions = false;
        bJustifyText = false; 	// default
        // The default theme is applied now, so a file without a colorTheme= line still gets a
        // theme.
        Theme.colorTheme = (appName.startsWith("BART")) ?
                "Plain" : "Greens"; // default
        Theme.setColorTheme(Theme.colorTheme);
        lastSearchArg = "";
        bIgnoreDiacritics = true;
        searchRange = "All";
        bDisplayEnglishBookNames = false; 	// default
        bFixedVerseListHeights = true; 	// default
        // bDebugInfo is reset here but bDebugLog is not.
        bDebugInfo = false; 	// default
        bAllVersions = false;
        additionalVersions = "";
        // Example: density 2.0 gives 1.5 * 2.0 = 3.0, which the verse list scale copies until
        // ScaleFactor=/VerseListScaleFactor= lines override them.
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
        // Bound 10 matches the length of the three bookmark arrays.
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
        File debugLogFile = new File(root, appName + ".opt");
        // Without the file this is treated as a first run, and defaults are written out.
        if(debugLogFile.exists())
        {
            InputStream in;
            BufferedReader reader;
            String line;
            // push entire file into array
            try{
                in = new FileInputStream(debugLogFile);
                reader = new BufferedReader(new InputStreamReader(in));

                // read data into array, one line at a time
                while( ( line = reader.readLine()) != null )
                {
                    // Each substring offset equals the length of the prefix it follows. Here
                    // "VersionNames=" is 13 characters, so "VersionNames=A,B" gives ["A","B"].
                    if(line.startsWith("VersionNames="))
                    {
                        versionName = line.substring(13).split(",");
                        verifyVersions();	// verify all version names have corresponding option settings
                    }
                    else if(line.startsWith("Version="))
                    {
                        BART.mainView.version.version = line.substring(8);
                        // The file order matters. Version= must come after VersionNames=, because
                        // until then versionName is the empty array from the reset and the version
                        // is cleared.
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
                            String temp = line.substring(13);
                            // Expected form "Bbb c:v". Example: "Mat 5:3" gives book "Mat",
                            // chapter 5, verse 3. The chapter is read from index 4, after a
                            // one-character separator. Text of 3 characters or fewer falls back to
                            // the default book.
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
                            // Items alternate key,value. Example: "a,1,b,2" gives {a=1, b=2}.
                            String[] temp = line.substring(11,line.length()).split(",");
                            for(int ii = 0; ii < temp.length; ii=ii+2)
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
                        // Versions not listed are left as they are in versionOpenedMap, which is
                        // not cleared here.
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
                        // With nothing after the key, the entry is stored with none of the flags
                        // below set.
                        if(line.length() > 9)
                        {
                            String[] showArgs = line.substring(9).split(" ");
                            for (String st: showArgs) {
                                // Unknown words are skipped without error.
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
                        // A later Show line for the same key replaces the earlier entry.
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
                        // "EditingText=" is 12 characters.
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
                        // values are parsed as floats.
                        mScaleFactorArray.clear();
                        if(!("".equals(line.substring(13))))
                        {
                            String[] temp = line.substring(13).split(",");
                            for(int ii = 0; ii < temp.length; ii=ii+2) {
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
                        // Any SetPositions= line enables the option in settings, even when its
                        // value is false. A player bar is only created when the value is true,
                        // which requires mainDrawerView.
                        bSettingPositions = line.startsWith("true",13);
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
                        // The seek bar is only updated if a player bar exists by this point, for
                        // example from an earlier SetPositions=true line. Otherwise the speed is
                        // only stored.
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
                        String[] temp = line.substring(11).trim().split(",");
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
                        // Form "BookmarkN=Bbb c:v" with N counted from 1. Example: "Bookmark3=Jhn
                        // 3:16" sets slot 2 to Jhn 3:16.
                        String temp = line.substring(8);
                        try {
                            int equalsIndex = temp.indexOf("=");
                            // Any line starting with "Bookmark" reaches here, so a new option
                            // whose name begins with "Bookmark" would need to be tested above this
                            // branch.
                            bookmarkIndex = Integer.parseInt(temp.substring(0, equalsIndex)) - 1;
                            temp = temp.substring(equalsIndex+1);
                            int spaceIndex = temp.indexOf(" ");
                            bookmarkBook[bookmarkIndex] = temp.substring(0, spaceIndex);
                            int jj = temp.indexOf(":");
                            bookmarkChap[bookmarkIndex] = Integer.parseInt(temp.substring(spaceIndex+1, jj).trim());
                            bookmarkVerse[bookmarkIndex] = Integer.parseInt(temp.substring(jj+1));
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
                            // An empty tag name is skipped, but the flag below is still set, so
                            // list files are not read.
                            if(tag != null && !"".equals(tag))
                            {
                                ArrayList versesList = new ArrayList();
                                if(temp.length > 1)
                                {
                                    String[] verses = temp[1].split(",");
                                    versesList.addAll(Arrays.asList(verses));
                                }
                                tagList.put(tag, versesList);
                                // Each tag read here is written straight to its verse list.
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
                            // Only all-digit entries are kept. Example: "12,x,7" highlights words
                            // 12 and 7.
                            if(!"".equals(st) && st.matches("^[0-9][0-9]*$"))
                                wordHiliteMap.put(Integer.parseInt(st),true);
                        }
                        // The Search list is written even when no numbers were kept.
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
                        // The theme is applied as soon as its line is read. The later of two
                        // colorTheme= lines wins.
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
                // After a crash the saved position is discarded. The view goes to chapter 1, verse
                // 1 of the first book of the chosen version, and the result is written back.
                if(appCrashed)
                {
                    CrashReport.doCrashReport();	// notify user and ask for feedback if appropriate
                    BART.mainView.curBookStr = bBookApp ? BART.mainView.version.version : "Mat";	// use first book (Mat) and Chapter 1 on crash
                    BART.mainView.curChap = 1;
                    BART.mainView.curVerse = 1;
                    verifyVersions();
                    if(versionName.length > 0)
                    {
                        // Example: with names ["A","B"] and current "A", "B" is used. Otherwise
                        // the first name is used.
                        if(versionName.length > 1 && BART.mainView.version.version.equals(versionName[0]))
                            BART.mainView.version.version = versionName[1];			// use second version if possible
                        else
                            BART.mainView.version.version = versionName[0];
                    }
                    else
                        BART.mainView.version.version = "";
                    // setVersion must run before setIcons and before book is read below.
                    BART.mainView.version.setVersion();
                    navigationBar.setIcons(BART.mainView.version.bBook);
                    if(bSplitLayout)
                        mainViewLower.version.setVersion();
                    if(BART.mainView.version.book != null)
                        BART.mainView.curBookStr = BART.mainView.version.book[0];	// first book in version
                    else
                        BART.mainView.curBookStr = "";
                    // Saving here makes the reset position and version the stored state.
                    WriteOptions();
                }
                else
                {
                    // On a normal start the icons are only refreshed when setVersion returns true.
                    if(BART.mainView.version.setVersion()) {
                        navigationBar.setIcons(BART.mainView.version.bBook);
                    }
                    if(bSplitLayout)
                        mainViewLower.version.setVersion();
                }
                debug(BART.class.getName() + " ReadOptions","version=" + BART.mainView.version.version + ", currentVerse=" + BART.mainView.curVerse, Level.INFO);
            }
            catch (IOException e){ 	debug(BART.class.getName() + " ReadOptions","IOException: in ReadOptions() " + e.getMessage(), Level.SEVERE); }
        }
        else
        {		// first run
            bDebugLog = false;	// no debug log on first run
            debug(BART.class.getName() + " ReadOptions","Options file doesn't exist", Level.INFO);
            Theme.setColorTheme(Theme.colorTheme);
            // The current time in milliseconds, stored as a decimal string.
            lastUpdateDate = ""+System.currentTimeMillis();
            BART.mainView.version.setVersion();
            navigationBar.setIcons(BART.mainView.version.bBook);
            if(bSplitLayout)
                mainViewLower.version.setVersion();
            // Writing the file makes the next start take the read branch.
            WriteOptions();
        }

        // Lists are read from their own files only when the options file had no TagList or
        // SearchWordList line.
        if(!verseListsReadFromOptions)
            readVerseLists();

        // A missing verse file flags the main view to rebuild its files.
        if(BART.mainView.version.verseFile == null)	// verse file doesn't exist, so rebuild files
            BART.mainView.rebuildingFiles = true;
    }

}
