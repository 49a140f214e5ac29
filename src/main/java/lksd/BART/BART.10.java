package lksd.BART;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class BART extends Activity {

	public static BART BARTActivity;

	public static String appName; // prefix of the list files
	public static MainView mainView = null;
	public static MainView mainViewLower = null; // used when the screen layout is split
	public static TitleBar titleBar = null;
	
	public static File root; // folder where the list file is found

	public static ArrayList<String> secStgeAryList = new ArrayList<String>();
	public static ArrayList<String> folderList = new ArrayList<String>();


	boolean bStringWrite;
	
	public static Activity currentActivity = null;
	
	public static boolean bAltAudio = true; // use alternate audio
	public static boolean bExternalFileReadAccessGiven = false;

	public static String[] versionName = new String[0];

	public static boolean bDebugInfo = true; // log extra debug information if true
	public static boolean bSplitLayout = true; // controls if the splitLayout is used or not


	public static Map<Integer, Boolean> wordHiliteMap = new HashMap<Integer, Boolean>();
	public static Map<String,ArrayList> tagList = new HashMap<String,ArrayList>();

	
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

		dialog = builder.create();
		dialog.show();

		((LinearLayout) textView.getParent()).setMinimumHeight(5);

		return dialog;

	}



	/**
	 * Builds the whole list file as appName.list.new and swaps it in only after it is closed, so a
	 * failure part way leaves the old .list file in place. An empty version writes nothing.
	 */
	public void writeVerseList(String version) {

		if ("".equals(version)) return;

		long TS_start = System.currentTimeMillis();

		if (bDebugInfo) debug(BART.class.getName() + " writeVerseList","taglist " + version, Level.INFO);

		File newList = new File(root,appName + ".list.new");
		if (newList.exists()) newList.delete();


		try {
			String str = "";

			FileWriter fw = new FileWriter(newList);

			boolean bTagListWritten = false;
			boolean bSearchListWritten = false;
			
			// read version lines and write back to file
			File fileVersions = new File(root, appName + ".list");
			if (fileVersions.exists()) {

				// file exists, copy over lines BUT NOT FOR USED VERSION
				// a read error is only logged, the remaining lists are still written
				try {
					FileInputStream fis = new FileInputStream(fileVersions);

					BufferedReader ver = new BufferedReader(new InputStreamReader(fis));
					String TL = "";
					while ((str = ver.readLine()) != null) {
						
						TL = "";
						if (str.startsWith("TagList ")) {
							
							// "TagList " is 8 characters, so substring(8) leaves "NAME=tags". Only
							// the part before the first '=' is compared with version.
							String[] TLA = str.substring(8).split("=");
							if (TLA.length >= 1) {

								TL = TLA[0];

								// The stored line for this version is never copied. It is replaced
								// by the current tagList contents, or dropped if tagList has no
								// entry, leaving an empty line that a later read skips.
								if (TL != null && !"".equals(TL) && version.equals(TL)) {

									if (tagList.containsKey(version)) {

										String wl = "";
										fw.append("TagList " + version + "=");
										if (!bStringWrite) {

											// write using iterator
											Object wrd = null;
											boolean bSpecial = true; // for first record that does not need a comma
											Iterator it = tagList.get(version).iterator();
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
											wl = tagList.get(version).toString();
											// remove braces and spaces and write
											fw.append(wl.substring(1, wl.length() - 1).replaceAll(", ", ","));
										}
									}

									// Set even when nothing was written, so the append after the
									// loop never adds a second TagList line for this version.
									bTagListWritten = true;
								}
								else {
									fw.append(str);
								}
								fw.append("\n");
							}
						}
						else if (str.startsWith("SearchWordList=")) {
							// Only a "Search" save rewrites SearchWordList. If wordHiliteMap is
							// then empty, the old line is dropped. Any other version copies it
							// unchanged.
							if ("Search".equals(version)) {
								// Only the keys of wordHiliteMap are stored, in HashMap iteration
								// order. The Boolean values are not saved.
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
												fw.append("").append(String.valueOf(wrd));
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
					ver.close();
				}
				catch (IOException ioException) {
					debug(BART.class.getName() + " writeVerseList","IOException: in writeVerseList() " + ioException.getMessage(), Level.SEVERE);
				}

			}

			if (!bTagListWritten) {

				String wl = "";

				if (tagList.containsKey(version)) {

					fw.append("TagList ").append(version).append("=");
					if (!bStringWrite) {
						// write using iterator
						boolean bSpecial = true; // for first record that does not need a comma
						Iterator it = tagList.get(version).iterator();
						while(it.hasNext()) {
							if (bSpecial) {
								// Elements are cast to String here, so the list must hold Strings.
								// Anything else throws into the Throwable catch, and .list is left
								// unchanged.
								fw.append((String) it.next());
								bSpecial = false;
							}
							else fw.append("," + (String) it.next());
						}

					}
					else {
						// AbstractCollection.toString gives "[a, b, c]". Stripping the brackets
						// and ", " gives "a,b,c". An empty list gives "[]" and writes an empty
						// value.
						wl = tagList.get(version).toString();
						// remove braces and spaces and write
						fw.append(wl.substring(1, wl.length() - 1).replaceAll(", ", ","));
					}

					fw.append("\n");
				}

			}
			
			// write search word list if it wasn't added
			if ("Search".equals(version) && !bSearchListWritten) {

				if (wordHiliteMap != null && wordHiliteMap.size() > 0 ) {

					fw.append("SearchWordList=");
					if (!bStringWrite) {

						// write using iterator
						boolean bSpecial = true; // for first record that does not need a comma
						for (Integer wrd : wordHiliteMap.keySet()) {
							if (bSpecial) {
								fw.append("").append(String.valueOf(wrd));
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

				// Reached only after fw is closed. The old file is removed first and the new one
				// renamed onto its name.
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
	 * Returns null when the file is missing and the mode is not "rw", or when opening throws.
	 * Callers must check for null.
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
	 * Names with no mapping are returned unchanged. URD and UWG depend on bAltAudio.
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
	 * Examples: "URD" with bAltAudio gives "URD.versePosn2.bin", and "HIN" gives
	 * "HIN.versePosn.bin". The name is used as passed, not mapped through getAudioVersion.
	 */
	static String getAudioPositionFileName(String versionName) {

		String audPosnName = "";
		audPosnName = versionName;
		if ("URD".equals(versionName) || "UWG".equals(versionName)) { 
			if (bAltAudio) audPosnName = audPosnName + ".versePosn2.bin"; // alternate audio
			else           audPosnName = audPosnName + ".versePosn.bin";
		}
		else           audPosnName = audPosnName + ".versePosn.bin";

		return audPosnName;

	}
	
	/**
	 * Returns the folder, not the file. The first entry in secStgeAryList order that holds
	 * Filename wins. Returns null when none does.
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
	
	public static boolean versionExists(String version) {
		
		for (int i=0; i<versionName.length; i++) {
			if (versionName[i].equals(version)) return true;
		}
		return false;
	}
	
	/**
	 * version must appear exactly once in versionName, because the rebuilt array is exactly one
	 * shorter. The files are deleted before the arrays and views are updated.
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
		// A view showing the removed version moves to versionName[0]. If none are left, it is
		// closed and marked rebuildingFiles. The lower view is only checked when bSplitLayout is
		// set.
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


		// Listed versions are kept in their original order, duplicates removed, if a storage
		// folder still holds their Version.txt.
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
			// Files found on disk are appended after the listed ones, so a version missing from
			// .list still shows up.
			String vsn;
			File f1 = new File(str);
			if (f1.exists()) {
				File[] files = f1.listFiles() ;
				if (files != null) for (File f2: files) {
					vsn = f2.getName();
					// Any file name ending in "Version.txt" counts, and the code is its first
					// three characters. For example "KSUVersion.txt" gives "KSU", and a bare
					// "Version.txt" would give "Ver". Names starting with "APP" are skipped.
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
		
		// Any exception, including a failed createNewFile, leaves the result false.
		boolean bFlag = false;
		try {
			
			// A file named "test" already in the folder is deleted by this check.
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

		// Both lists are replaced on every call, so earlier results do not carry over.
		folderList = new ArrayList<String>();
		secStgeAryList = new ArrayList<String>();
		
		// The app's private data parent folder is tried only when /Android/data/<package> does not
		// exist on external storage. It is added to secStgeAryList even if the check fails.
		if (!new File(Environment.getExternalStorageDirectory(),"/Android/data/" + BARTActivity.getPackageName()).exists()) {

			debug("getFolders","Folder: " + BARTActivity.getFilesDir().getParentFile().getAbsolutePath(), Level.INFO);

			if (checkStorageAndAddPaths(BARTActivity.getFilesDir().getParentFile().getAbsolutePath())) return true;
			else {
				// app folder
				secStgeAryList.add(BARTActivity.getFilesDir().getParentFile().getAbsolutePath());
				if (verifyFolder(BARTActivity.getFilesDir().getParentFile())) folderList.add(BARTActivity.getFilesDir().getParentFile().getAbsolutePath());
			}

		}

		// Search order is private folder, external storage root, then the permission-gated sources
		// below. The first path for which checkStorageAndAddPaths returns true ends the search.
		if (checkStorageAndAddPaths(Environment.getExternalStorageDirectory().getAbsolutePath())) return true;
		
		// this section only works if user gives permission
		if (bExternalFileReadAccessGiven) {

			try {

				File[] folders = ContextCompat.getExternalFilesDirs(BARTActivity, null) ;

				// Entries are scanned only when a second volume is reported. A null entry in the
				// array throws, and the exception is caught below.
				if (folders != null && folders.length > 1 && folders[1] != null) {

					for (File fl : folders) {
						
						// Four getParentFile calls go from the per-app files folder to the volume
						// root. For example /storage/ABCD-1234/Android/data/<package>/files
						// becomes /storage/ABCD-1234.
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

				if (System.getenv("SECONDARY_STORAGE") == null) {
					
					debug(BART.class.getName() + " getSecondaryStorage","Secondary storage System.getenv(\"SECONDARY_STORAGE\") is null", Level.INFO);

				} else				if (System.getenv("SECONDARY_STORAGE").contains(":"))
				{
					// The variable is scanned only when it holds ':'. A single path without a
					// separator is not checked.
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

				File storageFolder = new File("/" + "storage");
				if (storageFolder.exists() && storageFolder.isDirectory()) {

					// listFiles returns null if the folder cannot be listed. The resulting
					// exception is caught and logged.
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

				// If EXTERNAL_STORAGE is unset, the path starts with "null" and the exists check
				// fails.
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

}
