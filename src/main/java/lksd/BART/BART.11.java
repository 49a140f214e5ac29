package lksd.BART;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

@SuppressWarnings("deprecation")
public class BART extends Activity {

	public static MainView mainView, mainViewLower; // the upper and lower views that display the text

	public static boolean bAskingPermissionToReadFile = false; // indicates we have asked the user to give us permission to read external storage
	public static boolean bAskingPermissionToWriteFile = false; // indicates we have asked the user to give us permission to write external storage
	public static boolean bExternalFileReadAccessGiven = false; // indicate that indeed, that permission has been granted
	public static boolean bExternalFileWriteAccessGiven = false; // indicate that indeed, that permission has been granted
	public static TitleBar titleBar; // the Title bar that controls the navigation for the top of each screen
	/**
	 * Set once startup has finished, so that permission results do not run finishOnCreate a second
	 * time.
	 */
	public static boolean bDontCallFinishOnCreate = false; // used as a flag to not call finishOnCreate() again

	public static ArrayList<String> secStgeAryList = new ArrayList<>(); // we don't know how many folders we'll create, so we'll do it like this
	public static ArrayList<String> folderList = new ArrayList<>();
	public static boolean bMoveDownloadsToPermanentStorageOnSDCard = false; // if this is true, we'll move the download folder to external storage if available
	public static boolean bUsingManageExternalStoragePermission = false; // if this is true, we want to use external storage, but we need new way of getting permission
	public static boolean bAskingPermissionForAllFiles = false;
	public static boolean bWeHaveAskedForAllFilesAccess = false;

	/**
	 * Static handle to the running activity, used by static methods such as refreshVersions to
	 * reach instance methods.
	 */
	public static BART BARTActivity; // pointer to the running activity if we need to call anything

	public static String appName;
	public static boolean bDownloading = false;
	public static boolean bSplitLayout = true;
	public static boolean bLastTouchedMain = true; // which window was last touched, the top (main) or the bottom (mainViewLower)
	public static boolean requestingUpdate = false;


	public DrawerLayout mDrawerLayout;
	public ListView mDrawerListLeft; // the list of options for the left side
	public int currentView = 0; // identifies which view is currently shown
	public View currView = null;
	public boolean bOpenViewMenu; // so that we can trigger the navigation drawer to open the view menu
	public String rootFolderName;


	public static class BackArrayEntry { // entries for the history (back button) menu. Remembering where user has been in the past

		String version;
		String bk;
		int ch;
		int vs;

		public BackArrayEntry(String _version, String _bk, int _ch, int _vs) {
			version = _version;
			bk = _bk;
			ch = _ch;
			vs = _vs;
		}
	}

	/**
	 * Returns true only when the all-files-access settings screen has just been launched, so the
	 * caller can stop and wait for the user; every other path returns false. Each root is probed
	 * for up to two folders, and secStgeAryList keeps either one from being added twice.
	 */
	public boolean checkStorageAndAddPaths(String thePath) {

		File testFolder = new File(thePath, "Android/data/" + getPackageName()); // check a standard place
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

		// The named root folder is considered only before Android R, or when the
		// manage-external-storage route is in use.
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

				// A folder under the primary external storage root is accepted even if it does not
				// exist yet or fails verifyFolder, so it can still be created later; folders
				// elsewhere must already exist.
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
	 * Uses exact string equality, so two spellings of the same path count as different entries.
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
	 * Asks at most once per process, because bWeHaveAskedForAllFilesAccess is static, and records
	 * in preferences that the request was made. The prompt is raised only when the folder exists
	 * but shows no plain files: a null listing, an empty listing, or only subfolders. A missing
	 * folder never triggers it.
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
					// Request code 305 is only issued here; its answer comes back through the
					// activity result, not through onRequestPermissionsResult.
					startActivityForResult(intent, 305);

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
		askPermission(200, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public void askPermissionToReadFile() {
		askPermission(100, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/**
	 * Below API 23 permissions are granted at install time, so they always count as held.
	 */
	public boolean havePermission(String permissionFlag) {
		return (Build.VERSION.SDK_INT < 23 || ActivityCompat.checkSelfPermission(this, permissionFlag) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Returns true when the permission is already held or the platform is older than M. False
	 * means a request is in flight and the answer arrives in onRequestPermissionsResult under the
	 * same request code.
	 */
	public boolean askPermission(int requestCode, String permissionFlag) { // request permission to read or write
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(this, permissionFlag) != PackageManager.PERMISSION_GRANTED)) {
			BARTActivity.requestPermissions(new String[]{permissionFlag}, requestCode);
			return false;
		}
		else {
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) { // Handle permission request response code numbers: 100=Read external storage, 200=write external storage
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (grantResults.length > 0) {
			switch (requestCode) {
			case 100:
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
				// Stores the refusal so the outcome of the request is kept across launches.
				settings.putBoolean("RefusedReadExternalStorage", !bExternalFileReadAccessGiven);
				settings.commit();

				// Read is asked first and write is chained after it only when read was granted. If
				// read is refused, finishOnCreate runs at once without asking for write.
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
			case 200:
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
				// During startup, finishOnCreate continues the launch. Once startup is over, only
				// an open Settings screen (view 6) is told that the write request has finished.
				if (!bDontCallFinishOnCreate) {
					runOnUiThread(this::finishOnCreate);
				} else {
					if (currView != null && currView instanceof SettingView && currentView == 6) {
						((SettingView) currView).finishRequestWriteAccess();
					}
				}
				break;
			case 300:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (currView != null && currView instanceof ShareImageView && currentView == 20) {
						((ShareImageView) currView).doShare();
					}
				}
				break;
			case 301:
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
	 * Runs on the UI thread through the static BARTActivity pointer, so it can be called from
	 * permission callbacks and other static code. The title bar follows whichever pane was last
	 * touched.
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

	private class DrawerItemClickListenerLeft implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			debug(BART.class.getName(), "Selected item " + position, Level.INFO);

			mDrawerListLeft.setSelection(position);
			mDrawerLayout.closeDrawer(mDrawerListLeft);
			// Items are matched by their displayed text, mostly by prefix, so the order of these
			// tests matters: a label beginning with an earlier prefix is caught by that branch
			// first. The currentView numbers set here (6 Settings, 20 share image) are what
			// onRequestPermissionsResult checks before calling back into a view.
			ObjectDrawerItem t = (ObjectDrawerItem) (mDrawerListLeft.getAdapter().getItem(position));
			String drawerText = t.name;
			// When the layout is not split, the upper view is always the target, whichever pane
			// was touched last.
			MainView mainViewTemp = (!bSplitLayout || bLastTouchedMain) ? mainView : mainViewLower;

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
				// While a download is already running, the update list screen is reopened instead
				// of starting another fetch.
				if(bDownloading) {
					Intent intent = new Intent(BARTActivity ,UpdateListActivity.class);
					BARTActivity.startActivityForResult(intent, 2);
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
					// Resets the panel so the tutorial always starts from its first page.
					Tutorial.panelNbr = 0;
					Intent newIntent = new Intent(BARTActivity, Tutorial.class);
					startActivityForResult(newIntent, 33);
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

	private class DrawerVerseListItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			clickVerseListMenuItem(position);
			setVerseListDrawer();
		}
	}

	private class DrawerVersionListItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			clickVersionListMenuItem(position);
		}
	}

	private class DrawerViewItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			clickViewMenuItem(position);
		}
	}

	@Override
	public void onBackPressed() { // the back button is intentionally ignored
	}
}
