package lksd.BART;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class BART extends Activity {	//NOSONAR too many lines?

	public static Activity currentActivity = null; // Only used by alert() method

	public static boolean bDisplayNavigation = false;
	public static boolean bDisplayPlayer = false;

	public static boolean bDebugLog = true; // Log Debug lines
	public static boolean bDebugFile = true; // Write to debug file
	public static boolean bDebugInfo = true; // Skip debug regardless
	public static boolean bTrace; // Show trace messages

	public static boolean requestingUpdate;
	public static boolean bDownloading = false;

	public boolean bFirstBackPressed = true;
	public static boolean bLongBackToHistoryList;
	public static boolean bBackToPreviousPosition = true;
	boolean bIgnoreBackBtnRelease;

	public static String appName;

	public static RelativeLayout mainDrawerView;
	public static PrintStream debugStream;
	public static boolean bSplitLayout = true;
	public static boolean bLastTouchedMain = true; // Lower view was last receiving touch display events (only used in split screen mode)

	public View currView = null;
	/**
	 * This is 0 while the main display is shown. Other values select the screen shown over it.
	 */
	public int currentView = 0;
	public static BART BARTActivity;
	public static MainView mainView, mainViewLower;		//NOSONAR fields
	public static TitleBar titleBar;		//NOSONAR fields
	public static NavigationBar navigationBar;		//NOSONAR fields
	public static TextBorder borderLayout, borderLayoutLower;
	public static String lastSearchArg = "";

	public static Map<String, ArrayList> tagList = new HashMap<>(); // Holds all tag list
	public String prevTagList;
	public static String currentList = "";
	public static Map<String, String> beforeSearchArray = new HashMap<>();

	public static long startActTime;

	/**
	 * One saved position for the Back stack: version, book, chapter and verse.
	 */
	public static class BackArrayEntry {
		String version;
		String bk;
		int ch;
		int vs;

		public BackArrayEntry(String v, String b, int c, int verse) {
			version = v;
			bk = b;
			ch = c;
			vs = verse;
		}
	}

	static ArrayList<BackArrayEntry> backArray = new ArrayList<>();

	public DrawerLayout mDrawerLayout;	//NOSONAR fields
	public ListView mDrawerListLeft, mDrawerVerseListList;	//NOSONAR fields
	public int currentDrawer;

	public boolean bSetVerseListDrawerNeeded;		//NOSONAR: false negative.

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {  //NOSONAR complex method
		// Back and Escape act only on a tracked, uncancelled release. The release that follows a
		// long press that opened the history list is skipped through bIgnoreBackBtnRelease.
		if (((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE)) && event.isTracking() && !event.isCanceled() && !bIgnoreBackBtnRelease) {
			// An open drawer is closed first, and the same press does not also leave the current
			// screen.
			if ((mDrawerListLeft != null) && mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
				mDrawerLayout.closeDrawer(mDrawerListLeft);
			}
			else if ((mDrawerVerseListList != null) && mDrawerLayout.isDrawerOpen(mDrawerVerseListList)) {
				mDrawerLayout.closeDrawer(mDrawerVerseListList);
			}
			else {
				// currentView codes each return to a parent screen: 2 goes to 1, 3 to 2, 9 to 4,
				// 17 to 16, and 18 or 19 to the options view 6. Other listed codes return to the
				// main display, 0.
				switch (currentView) {
					case 0:
						if (bBackToPreviousPosition) {
							// When there is no earlier position to go back to, Back asks whether
							// to exit.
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
							// The exit hint is shown only on the first such Back press in this
							// activity instance.
							if (bFirstBackPressed) {
								msg (Strings.getString("exit_instructions"));
								bFirstBackPressed = false;
							}
							goToHistoryTaglist();
						}
						break;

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
						// The main layout is restored before the current screen is hidden and
						// dropped.
						setContentView(mainDrawerView);
						currView.setVisibility(View.GONE);
						currView = null;
						currentView = 0;
						break;
					case 2:
						currView = new GetBookView(this);
						currentView = 1;
						break;
					case 3:
						currView = new GetChapterView(this);
						currentView = 2;
						break;
					case 4:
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
				// Every Back that gets this far is consumed, even for codes with no case.
				return true;
			}
		}
		else if (currentView == 0) {

			boolean bIsShiftPressed = event.isShiftPressed(); // true - isShiftPressed, false =  !isShiftpresed
			// In split layout, keys act on the lower view when it was touched last. Otherwise they
			// act on the upper view.
			final MainView currntView = (bSplitLayout && !bLastTouchedMain) ? mainViewLower : mainView;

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
				if (currntBorderLayout.borderFile == null){
					return true;
				}
				InterDisplay interDisplay = InterDisplay.ensureValidInterDisplay(currntView.version);
				interDisplay.bDisplayBorder ^= true;
				currntView.changedFontSize = true;
				currntView.setVerse = true;
				currntView.setGaps();
				// Both borders are set again, each from its own view's version.
				borderLayout.setBorder(currntView.version);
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
				if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)){
					mDrawerLayout.closeDrawer(mDrawerListLeft);
					// With drawer 1 showing, V only closes the drawer, so the key works as a
					// toggle.
					if (currentDrawer == 1){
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
				bSplitLayout = !bSplitLayout;
				// Turning split layout on refreshes the lower view's version. Turning it off stops
				// any audio that is playing.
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
				// Key 0, comma and period do not return here and fall through to the default key
				// handling.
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
				// While a download is running, the update list is shown instead of starting a
				// second check.
				if (bDownloading) {
					Intent updateListIntent = new Intent(BARTActivity, UpdateListActivity.class);
					BARTActivity.startActivityForResult(updateListIntent, 2);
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
		bIgnoreBackBtnRelease = false;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long Back press on the main display opens the history list or the exit prompt, as
		// bLongBackToHistoryList selects.
		if (keyCode == KeyEvent.KEYCODE_BACK && currentView == 0) { // Back button was held down for some time
			if (bLongBackToHistoryList) {
				goToHistoryTaglist();
				// This stops the coming key release from also running the Back handling in
				// onKeyUp. onKeyUp clears the flag on the next release it passes on.
				bIgnoreBackBtnRelease = true;
			}
			else {
				askDoYouWantToExit();
			}
		}
		return super.onKeyLongPress(keyCode, event);
	}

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

	public static void goToBeforeSearch() {
		final MainView mainDisp = (bLastTouchedMain ? mainView : mainViewLower);

		if(beforeSearchArray.containsKey(mainDisp.version.version)){
			String refString = beforeSearchArray.get(mainDisp.version.version);
			// The reference is stored as "book chapter:verse" with a three-character book, as
			// written by saveReferenceBeforeSearch. For "Gen 3:15" this gives bk "Gen" and chapter
			// and verse parts "3" and "15". substring(4) skips the space.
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

	static public void saveCurrentPosn(){
		final MainView mainDisp = (bLastTouchedMain ? mainView : mainViewLower);
		// The position is taken from the view touched last and pushed for goToPrevPosn.
		BackArrayEntry currPos = new BackArrayEntry(mainDisp.version.version, mainDisp.curBookStr, mainDisp.curChap, mainDisp.curVerse);
		backArray.add (currPos);
	}

	void goToPrevPosn(){
		final int lastEntry = backArray.size()-1;
		// This pops the most recent entry, so the list works as a stack. Callers must make sure it
		// is not empty, as the Back handler does.
		BackArrayEntry bPos = backArray.remove(lastEntry); // Must change version if the last position was in a different Bible version than in the main display
		// The version is switched only in single layout. In split layout both views move to the
		// reference in their own versions.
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

	void appendHistory() {
		final MainView mainDisp = (bLastTouchedMain ? mainView : mainViewLower);
		ArrayList<String> historyList = tagList.get("History");
		if (historyList == null) {
			BART.debug(BART.class.getName() + " appendHistory", "Error: History taglist doesn't exist", Level.SEVERE);
			return;
		}
		String ref = mainDisp.version.getCurrentRef();
		// Removing before adding moves a repeated reference to the end instead of listing it
		// twice.
		historyList.remove(ref);
		historyList.add(ref);
		// History holds at most 20 entries. Adding a 21st distinct reference drops the oldest one,
		// at index 0.
		if (historyList.size() > 20) {
			historyList.remove(0);
		}
		writeVerseList("History");
	}

	void goToHistoryTaglist() {
		ArrayList<String> historyList = tagList.get("History");
		if ((historyList == null) || historyList.isEmpty()) {
			return;
		}
		// The previous list is kept, so Back from the list screen (case 7) can restore it.
		prevTagList = currentList;
		currentList = "History";
		Calendar calendar = Calendar.getInstance();
		startActTime = calendar.getTimeInMillis();
		BART.debug(BART.class.getName() + " goToHistoryTaglist", "start time=" + calendar.getTimeInMillis(), Level.INFO);
		currView = new TagListView(BARTActivity);
		currentView = 7;
	}

	void toggleGlossDisplay() {
		final MainView mainDisp = (bSplitLayout && !bLastTouchedMain)  ? mainViewLower : mainView; // Toggle interlinear gloss display
		// This does nothing for versions that have no gloss.
		if (!mainDisp.version.bHasGloss) {
			return;
		}

		InterDisplay interDisplay = InterDisplay.ensureValidInterDisplay(mainDisp.version);
		interDisplay.bDisplayInterlinear = !interDisplay.bDisplayInterlinear;
	}

	/**
	 * With bDebugInfo off, only SEVERE reaches logcat and nothing is written to the file. With
	 * bDebugLog off, logcat gets only SEVERE, but the file still gets every level. WARNING is sent
	 * to the debug log level.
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

			// Each line is flushed at once, so the file is complete up to the last message.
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
	 * This logs at debug level under the class name, and only when bDebugInfo is on.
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

	static void debugExceptionWithStackTrace(String tag, Exception e){
		Log.w(tag, "Exception: " + e);
		final StackTraceElement[] ste = e.getStackTrace();
		for (int i = 0; i < ste.length; i++){
			Log.w(tag, "\tat " + ste[i].toString());
			// Each frame also goes through debug(), so with debug logging on it appears twice in
			// logcat and once in the debug file.
			BART.debug("", "\tat " + ste[i].toString(), Level.WARNING);
		}
	}

	static void trace(String tag, String msg){
		if (bTrace) {
			Log.i(tag, msg);
		}
	}

	/**
	 * The dialog is shown on the UI thread of currentActivity, which must be set before this is
	 * called.
	 */
	static public void alert (String title, String msg) {
		final String titleStr = title;
		final String msgStr = msg;
		currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				doDialog (titleStr, msgStr, "OK", "", "", false);
			}
		});
	}
}
