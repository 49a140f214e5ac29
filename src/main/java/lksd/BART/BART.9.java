package lksd.BART;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Activity whose static fields hold the app-wide settings; WriteOptions saves most of them as
 * key=value lines to appName + ".opt" under root.
 */
public class BART extends Activity {
	public static MainView mainView;
	public static MainView mainViewLower;
	public static String appName;
	public static String lastUpdateDate;
	public static boolean bDebugInfo = true;
	public static boolean bDebugLog = true;
	public static boolean bBackToPreviousPosition = true;
	public static boolean bUsingVersionFileManagement; 
	public static boolean bMoveDownloadsToPermanentStorageOnSDCard;
	public static boolean bLongBackToHistoryList;
	public static boolean bPlayTwoWindowsAlternating = true;
	public static boolean bAskingPermissionForAllFiles = false;
	public static boolean bAskingPermissionToReadFile = false;
	public static boolean bAskingPermissionToWriteFile = false;
	public static float ShareImageTextScaleFactor = 1.0f;
	public static float ShareImageLineHeightScaleFactor = 0.5f;
	public static int ShareImageTextColor = Color.BLACK;
	public static boolean ShareImageTextShadow = false;
	public static int ShareImageTextShadowColor = Color.BLACK;
	public static boolean ShareImageTextCentered = false;
	public static int ShareImageTextRightMargin = 0;
	public static int ShareImageTextLeftMargin = 0;
	public static int ShareImageTextVerticalOfst = 0;
	public static float ShareImageRefScaleFactor = 1.0f;
	public static int ShareImageRefTextColor = Color.BLACK;
	public static boolean ShareImageRefShadow = false;
	public static int ShareImageRefShadowColor = Color.BLACK;
	public static int ShareImageRefXPosn = -1;
	public static int ShareImageRefYPosn = -1;
	public static boolean bShareImageUseBorder = true;
	public static int ShareImageBkgdColor = Color.BLACK;
	public static int ShareImageTargetWidth = 1024;
	public static String ShareImageBkgdImagePath = "";
	
	
	public static boolean bDisplayEnglishBookNames = false;
	public static boolean bFixedVerseListHeights = true;
	public static boolean bPlayOne = false;
	public static boolean bSyncVerse = true;
	public static boolean bKeepPlayingInBackground = false;
	public static boolean bKeepAwakeWhilePlaying = false;
	public static String playerHighlightMode = "verse";
	public static Map<String, InterDisplay> interDisplayMap = new HashMap<String, InterDisplay>();	
	public static boolean bFullScreen = false;
	public static boolean bAllVersions = false;
	public static boolean bAltAudio = true;
	public static boolean bDisplayNavigation = false;
	public static boolean bDisplayPlayer = false;
	public static boolean bSettingPositions = false;
	public static boolean bEnableSettingPositionsSetting = false;
	public static boolean bJustifyText = false;
	public static String additionalVersions = "";
	public static boolean bEditingText = false;
	public static boolean bPlayNextChapterAutomatically = true;
	public static boolean BlueToothAvailable = true;
	public static float verseListScaleFactor = 1.0f;
	public static int flingVersionChangeSpeed = 500;
	public static String currentHebrewGlossLanguage = "English";
	public static Map<String, Float> mScaleFactorArray = new HashMap<String, Float>(); 
	/**
	 * The three bookmark arrays are parallel; slot i is saved as Bookmark(i+1).
	 */
	public static String[] bookmarkBook = new String[10];
	public static int[] bookmarkChap = new int[10];
	public static int[] bookmarkVerse = new int[10];
	public static String[] versionName = {};
	public static boolean bSplitLayout = true;
	public static int splitterSize = 8;
	public static int playerSpeed = 3;
	public static float splitPercent = .5f;
	public static Map<String, String> currRefArray = new HashMap<String, String>();
	public static File root;
	public static String lastSearchArg = "";
	public static boolean bIgnoreDiacritics = true;
	public static Map<Integer, Boolean> wordHiliteMap = new HashMap<Integer, Boolean>();
	public static int searchNbrWordsInPhrase = 1;
	public static Map<String, ArrayList> tagList = new HashMap<String, ArrayList>();
	public static String currentList = "";
	public static String lastSearchVersion = "";
	public static String searchRange = "All";	
	public static Map<String, Boolean> versionOpenedMap = new HashMap<String, Boolean>();
	
	public static void WriteOptions() {
		// Nothing is written while any file-permission request is pending, so the existing options
		// file stays as it was until a later call.
		if (!bAskingPermissionToReadFile && !bAskingPermissionToWriteFile && !bAskingPermissionForAllFiles) {
			final long tt=System.currentTimeMillis();
			File file;
			// An empty version name is only logged; the rest of the options are still written.
			if (BART.mainView.version.version.equals(""))
				BART.debug(BART.class.getName()+" WriteOptions", "No versions available", Level.INFO);
	        if (BART.bDebugInfo) BART.debug(BART.class.getName()+" WriteOptions", BART.mainView.version.version+" "+BART.mainView.curBookStr+" "+BART.mainView.curChap+":"+BART.mainView.curVerse, Level.INFO);
	        try {
				// the options are written to a temporary file first, which then replaces the options file
				file = new File(BART.root, BART.appName+".opt.new");
				if (file.exists()) file.delete();
				FileWriter fw = new FileWriter(file);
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
	            // Key/value pairs are flattened into one comma list, e.g. {a="x", b="y"} gives
	            // "CurrentRef=a,x,b,y"; the pair order follows HashMap iteration, not insertion.
	            for (String k : currRefArray.keySet()) {
	            	ref += (!"".equals(ref) ? "," : "")+k+","+currRefArray.get(k);
	            }
	            fw.append("CurrentRef="+ref+"\n");
	            
	            if (!"".equals(additionalVersions)) fw.append("AdditionalVersions="+additionalVersions+"\n");
	            
	            // One line per display, e.g. "Show a border para gloss"; only flags that are true
	            // appear, each with a leading space.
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
	            // Written only when true, so a false value never reaches the file.
	            if (bDebugLog) fw.append("DebugLog="+bDebugLog+"\n");
	            fw.append("EditingText="+bEditingText+"\n");
	            ref="";
	            // Same flattened pair format as CurrentRef, e.g. "ScaleFactors=a,1.5,b,2.0".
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
	            // PlayerSpeed is only saved on API 23 and above.
	            if (android.os.Build.VERSION.SDK_INT >= 23) 
	            	fw.append("PlayerSpeed=" +playerSpeed+"\n");
	            fw.append("FlingVersionChangeSpeed="+flingVersionChangeSpeed+"\n");
	            fw.append("WindowSplitterSize="+splitterSize+"\n");
	            fw.append("FullScreen="+bFullScreen+"\n");
	            fw.append("BluetoothAvailable="+BlueToothAvailable+"\n");
	            fw.append("SplitLayout="+bSplitLayout+"\n");
	            fw.append("SplitPercent="+splitPercent+"\n");
	           
	            String result = "";
	    		// Only the keys are written, so a key mapped to false is still listed.
	    		for (String id : versionOpenedMap.keySet()) {
	    			result += (result.length() > 0 ? "," : "")+id;
	    		}
	    		fw.append("CopyrightPageDisplayed="+result+"\n");
	            // Nineteen comma-separated fields in a fixed order; the left margin comes before
	            // the right margin, unlike the field declarations. The background image path is
	            // last.
	            fw.append("ShareImage="+ShareImageTextScaleFactor+","+ShareImageLineHeightScaleFactor+","+ShareImageTextColor+","+ShareImageTextShadow+","+ShareImageTextShadowColor+","+ShareImageTextCentered+","+ShareImageTextLeftMargin+","+ShareImageTextRightMargin+","+ShareImageTextVerticalOfst+","+ShareImageRefScaleFactor+","+ShareImageRefTextColor+","+ShareImageRefShadow+","+ShareImageRefShadowColor+","+ShareImageRefXPosn+","+ShareImageRefYPosn+","+bShareImageUseBorder+","+ShareImageBkgdColor+","+ShareImageTargetWidth+","+ShareImageBkgdImagePath+"\n");
	            
	            fw.append("LastUpdate="+lastUpdateDate+"\n");

	            fw.append("colorTheme="+Theme.colorTheme+"\n");
	            
	            if (bAllVersions) fw.append("AllVersions="+bAllVersions+"\n");
	            // All 10 slots are always written; an unset slot prints as "Bookmark3=null 0:0"
	            // from the default null book and zero ints.
	            for (int i=0; i<10; i++) fw.append("Bookmark"+(i+1)+"="+bookmarkBook[i]+" "+bookmarkChap[i]+":"+bookmarkVerse[i]+"\n");
	            fw.append("CurrentList="+currentList+"\n");
	            if (bDebugInfo) BART.debug(BART.class.getName()+" WriteOptions", "b4 taglists "+(System.currentTimeMillis()-tt), Level.INFO);
	            if (bDebugInfo) BART.debug(BART.class.getName()+" WriteOptions", "b4 wordHiliteMap "+(System.currentTimeMillis()-tt), Level.INFO);
	            fw.append("SearchNbrWordsInPhrase="+searchNbrWordsInPhrase+"\n");
	            fw.append("LastSearchVersion="+lastSearchVersion+"\n");
	            // Both storage lines are written only while version file management is on.
	            if (bUsingVersionFileManagement) fw.append("WriteToPermanentStorageOnSDCard="+bUsingVersionFileManagement+"\n");
	            if (bUsingVersionFileManagement) fw.append("MoveDownloadsToPermanentStorageOnSDCard="+bMoveDownloadsToPermanentStorageOnSDCard+"\n");
	            fw.flush(); fw.close();
	    		
	            // If the temporary file is missing, the current options file is left untouched and
	            // the move step is skipped.
	            if (!file.exists()) {
	            	BART.debug(BART.class.getName()+" WriteOptions", "Exception: in WriteOptions() - new options file was not created", Level.SEVERE);
	            	BART.alert(BART.class.getName()+" WriteOptions", "Exception: in WriteOptions() - new options file was not created");
	            	return;
	            }
	            else {
	            	File oldname = file;
					file = new File(BART.root, BART.appName+".opt");
					// The old options file is deleted before the rename, so between these two
					// steps only the ".opt.new" file exists.
					if (file.exists()) file.delete();
					oldname.renameTo(file);
	            }
	    	} 
	    	catch (java.io.IOException e) {
	    		if (BART.root.exists()) {
					BART.debug(BART.class.getName()+" WriteOptions", "IOException: in WriteOptions() "+e.getMessage(), Level.SEVERE);
					BART.alert(BART.class.getName()+" WriteOptions", "IOException: in WriteOptions() "+e.getMessage());
	    		}
	    	}
	        catch (Throwable e) {
	       		BART.debug(BART.class.getName()+" WriteOptions", "Exception: in WriteOptions() "+e.getMessage(), Level.SEVERE);
	       		BART.alert(BART.class.getName()+" WriteOptions", "Exception: in WriteOptions() "+e.getMessage());
	        }
	        
	        if (bDebugInfo) BART.debug(BART.class.getName()+" WriteOptions", "Finished WriteOptions() "+(System.currentTimeMillis()-tt), Level.INFO);
		}
	}

	/**
	 * Rebuilds tagList and wordHiliteMap from appName + ".list"; both are cleared first, so a
	 * missing file leaves them empty.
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
	            		// 8 is the length of "TagList ". For example, "TagList Fav=x,y" maps Fav
	            		// to [x, y], and "TagList Fav" or "TagList Fav=" maps Fav to an empty
	            		// list.
	            		sp = line.substring(8).split("=");
	            		if (sp.length >= 1) {
		            		String tagName = sp[0];
		            		// A line with an empty tag name, such as "TagList =x", is dropped.
		            		if ((tagName != null) && (!"".equals(tagName))) {
		            			ArrayList<String> tl = new ArrayList<String>();
				            	if (sp.length > 1) tl.addAll(Arrays.asList(sp[1].split(",")));
		            			tagList.put(tagName, tl);
		            		}
	            		}
	            	}
	            	else if (line.startsWith("SearchWordList=")) {
	            		// 15 is the length of "SearchWordList=". Only all-digit tokens are kept,
	            		// e.g. "12,ab,7" marks 12 and 7.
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
}
