package lksd.BART;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

/**
 * The Settings screen (currentView 6): one row per option that ReadOptions/WriteOptions keep and
 * that no other screen sets. The View menu sets full screen, navigation bar, player bar and split
 * screen; the search screen, the player bar, the gloss language chooser and the share image screen
 * set their own options, so none of those appear here. Each change sets the BART field and writes
 * the options file at once, so the screen has no OK button: Back (BART.onKeyUp, case 6) returns to
 * the text, which returnToMainView redraws with the new values.
 *
 * Above those rows: the installed versions in the order of BART.versionName (a tap shows one in
 * the pane last touched, a long press removes it, a drag moves it up or down), and the folders
 * that keep the app's files and its audio.
 */
public class SettingView extends View {
	// Themes in the order offered; only those Theme.readThemes defined are listed
	private static final String[] THEME_ORDER = {"Plain", "Greens", "Black"};

	private final BART bart;
	private int margin;

	public SettingView(BART bart) {
		super(bart);
		this.bart = bart;
		build();
	}

	/**
	 * The screen starts no write-access request of its own (no row needs one), so when a request
	 * made elsewhere finishes while the screen is open, the screen is only rebuilt: a refused
	 * request turns bMoveDownloadsToPermanentStorageOnSDCard off, and the rows then show the
	 * current values.
	 */
	public void finishRequestWriteAccess() {
		BART.debug(SettingView.class.getName() + " finishRequestWriteAccess", "write access " + BART.bExternalFileWriteAccessGiven, Level.INFO);
		build();
	}

	interface Setter {
		void set(boolean on);
	}

	interface IntSetter {
		void set(int value);
	}

	// Builds the rows from the current values and installs them as the activity's content
	private void build() {
		DisplayMetrics dm = bart.getResources().getDisplayMetrics();
		margin = (int) (4 * dm.density);

		LinearLayout layout = new LinearLayout(bart);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Theme.colorBackground);

		TextView titleView = new TextView(bart);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		titleView.setTextColor(Theme.colorTitleBarText);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, BART.titleBarTextSize * 0.8f);
		titleView.setPadding(2 * margin, margin, 2 * margin, margin);
		titleView.setText("Settings");
		layout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout rows = new LinearLayout(bart);
		rows.setOrientation(LinearLayout.VERTICAL);
		rows.setPadding(margin, margin, margin, margin);

		addVersionRows(rows);
		addFolderSpinner(rows, "File storage location", false);
		addFolderSpinner(rows, "Audio file storage location", true);
		// Only when the options turn WriteToPermanentStorageOnSDCard on. Ticking it lets the user
		// pick the folder; BART.onActivityResult (case 25) turns the option on once the folder
		// can be written, and the task shows it. Until then the box shows the option still off.
		if (BART.bUsingVersionFileManagement)
			addCheckBox(rows, "Move downloads to permanent storage on SD card", BART.bMoveDownloadsToPermanentStorageOnSDCard, on -> {
				if (on) {
					VersionFileManagement.getTreeUri(bart.rootFolderName, "SettingView", new VersionFileManagement(() -> {
						BART.WriteOptions();
						build();
					}));
					bart.getWindow().getDecorView().post(this::build);
				} else
					BART.bMoveDownloadsToPermanentStorageOnSDCard = false;
			});

		// Navigation
		addCheckBox(rows, "Back goes to the previous position (off: Back shows the history list)", BART.bBackToPreviousPosition, on -> BART.bBackToPreviousPosition = on);
		addCheckBox(rows, "Long press on Back shows the history list (off: asks to exit)", BART.bLongBackToHistoryList, on -> BART.bLongBackToHistoryList = on);
		// Reference buttons read the field when they draw, so the title bar follows on return
		addCheckBox(rows, "Display English book names", BART.bDisplayEnglishBookNames, on -> BART.bDisplayEnglishBookNames = on);
		// GestureListener reads the field each time it builds the word menu
		addCheckBox(rows, "Editing text (mark word and set gloss in the word menu)", BART.bEditingText, on -> BART.bEditingText = on);

		// Audio
		addCheckBox(rows, "Play next chapter automatically", BART.bPlayNextChapterAutomatically, on -> BART.bPlayNextChapterAutomatically = on);
		addCheckBox(rows, "Scroll the text with the audio", BART.bSyncVerse, on -> BART.bSyncVerse = on);
		addCheckBox(rows, "Keep playing in the background", BART.bKeepPlayingInBackground, on -> BART.bKeepPlayingInBackground = on);
		addCheckBox(rows, "Keep the screen awake while playing", BART.bKeepAwakeWhilePlaying, on -> BART.bKeepAwakeWhilePlaying = on);
		addCheckBox(rows, "Alternate audio between windows", BART.bPlayTwoWindowsAlternating, on -> BART.bPlayTwoWindowsAlternating = on);
		addCheckBox(rows, "Alternate Urdu audio", BART.bAltAudio, on -> BART.bAltAudio = on);
		// The player bar shows its Set button when it is shown again
		if (BART.bEnableSettingPositionsSetting)
			addCheckBox(rows, "Set verse positions", BART.bSettingPositions, on -> BART.bSettingPositions = on);

		// Gestures and layout. The fling speed is a velocity in pixels per second (100 to 3000);
		// the splitter size is in dp (2 to 24) and SetMainViewWithToolBars scales it by density.
		addSeekBar(rows, "Fling speed to change version", 100, 3000, 100, BART.flingVersionChangeSpeed, v -> BART.flingVersionChangeSpeed = v);
		addSeekBar(rows, "Window splitter size", 2, 24, 1, BART.splitterSize, v -> {
			BART.splitterSize = v;
			BART.BARTActivity.refreshSplitView();
		});
		addThemeSpinner(rows);

		// Debugging
		addCheckBox(rows, "Debug information", BART.bDebugInfo, on -> BART.bDebugInfo = on);
		addCheckBox(rows, "Debug log", BART.bDebugLog, on -> BART.bDebugLog = on);

		ScrollView scroll = new ScrollView(bart);
		scroll.addView(rows);
		layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		bart.setContentView(layout);
		layout.requestFocus();
	}

	private void addCheckBox(LinearLayout rows, String label, boolean value, Setter setter) {
		CheckBox cb = new CheckBox(bart);
		cb.setText(label);
		cb.setTextColor(Theme.colorText);
		cb.setChecked(value);
		// The listener is set after the initial value, so building the screen writes nothing
		cb.setOnCheckedChangeListener((button, on) -> {
			setter.set(on);
			BART.debug(SettingView.class.getName() + " onCheckedChanged", label + "=" + on, Level.INFO);
			BART.WriteOptions();
		});
		rows.addView(cb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private TextView addLabel(LinearLayout rows, String text) {
		TextView tv = new TextView(bart);
		tv.setTextColor(Theme.colorText);
		tv.setPadding(margin, 2 * margin, margin, 0);
		tv.setText(text);
		rows.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return tv;
	}

	// A seek bar over min..max in steps; the value is saved when the finger is lifted
	private void addSeekBar(LinearLayout rows, String label, int min, int max, int step, int value, IntSetter setter) {
		TextView tv = addLabel(rows, label + ": " + value);
		SeekBar sb = new SeekBar(bart);
		sb.setMax((max - min) / step);
		sb.setProgress((Math.max(min, Math.min(max, value)) - min) / step);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tv.setText(label + ": " + (min + progress * step));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setter.set(min + seekBar.getProgress() * step);
				BART.WriteOptions();
			}
		});
		rows.addView(sb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void addThemeSpinner(LinearLayout rows) {
		addLabel(rows, "Colour theme");
		List<String> names = new ArrayList<>();
		for (String name : THEME_ORDER)
			if (Theme.themes.containsKey(name))
				names.add(name);
		Spinner spinner = new Spinner(bart);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(bart, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(Math.max(0, names.indexOf(Theme.colorTheme)), false);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String name = names.get(position);
				// The spinner also reports its first selection, which is the current theme
				if (name.equals(Theme.colorTheme))
					return;
				// Applied as ReadOptions does. The title and navigation bars take the colours
				// when they are attached again and the text when it is drawn, both of which
				// returnToMainView does; this screen is rebuilt in the new colours now.
				Theme.setColorTheme(name);
				BART.WriteOptions();
				// Posted, since the spinner reports the choice while it is laid out
				bart.getWindow().getDecorView().post(SettingView.this::build);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		rows.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	// One row per installed version, with the name the version list drawer shows
	private void addVersionRows(LinearLayout rows) {
		addLabel(rows, BART.bBookApp ? "Books" : "Translations");
		String[] names = bart.getFullVersionList();
		for (int i = 0; i < names.length; i++) {
			String version = BART.versionName[i];
			TextView row = new TextView(bart);
			row.setText(names[i]);
			row.setTextColor(Theme.colorText);
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			row.setPadding(3 * margin, 2 * margin, margin, 2 * margin);
			row.setOnClickListener(v -> selectVersion(version));
			row.setOnLongClickListener(v -> {
				confirmRemove(version);
				return true;
			});
			row.setOnTouchListener(new DragRow(i));
			rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	// As a choice in the version list drawer (BART.clickVersionListMenuItem), then back to the text
	private void selectVersion(String version) {
		BART.saveCurrentPosn();
		MainView mv = BART.bLastTouchedMain ? BART.mainView : BART.mainViewLower;
		mv.version.version = version;
		mv.version.setVersion();
		BART.navigationBar.setIcons(mv.version.bBook);
		TitleBar.titleRef.setText(mv.ref);
		BART.returnToMainView();
	}

	private void confirmRemove(String version) {
		String what = BART.bBookApp ? "book" : "translation";
		Dialog dialog = BART.doDialog("Remove " + what, "Are you sure you want to remove the " + what + " " + version + " and its files?", "OK", "", "Cancel", false);
		dialog.findViewById(R.id.bt_pc_OK_button).setOnClickListener(v -> {
			dialog.dismiss();
			if (bart.removeVersion(version))
				BART.WriteOptions();
			build();
		});
	}

	/**
	 * Drags a version row up or down. A move past the touch slop takes the touch from the row's
	 * tap and long press (and from the scroll view); letting go puts the version where the row
	 * was dropped, in whole rows.
	 */
	private class DragRow implements View.OnTouchListener {
		private final int index;
		private float downY;
		private boolean dragging;

		DragRow(int index) {
			this.index = index;
		}

		@Override
		public boolean onTouch(View row, MotionEvent event) {
			float dy = event.getRawY() - downY;
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downY = event.getRawY();
					dragging = false;
					row.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				case MotionEvent.ACTION_MOVE:
					if (!dragging && Math.abs(dy) > ViewConfiguration.get(bart).getScaledTouchSlop()) {
						dragging = true;
						row.cancelLongPress();
						row.setPressed(false);
					}
					if (dragging)
						row.setTranslationY(dy);
					return dragging;
				case MotionEvent.ACTION_UP:
					if (dragging)
						moveVersion(index, index + Math.round(dy / row.getHeight()));
					return dragging;
				default:
					row.setTranslationY(0);
					return false;
			}
		}
	}

	private void moveVersion(int from, int to) {
		to = Math.max(0, Math.min(BART.versionName.length - 1, to));
		if (to != from) {
			List<String> names = new ArrayList<>(Arrays.asList(BART.versionName));
			names.add(to, names.remove(from));
			BART.versionName = names.toArray(new String[0]);
			BART.WriteOptions();
			// the drawer is rebuilt on the return to the text, as after removeVersion
			bart.setVersionListDrawer();
		}
		// Posted, since the row is still handling its touch
		bart.getWindow().getDecorView().post(this::build);
	}

	// The folders of BART.secStgeAryList (getFolders); choosing another moves the files there
	private void addFolderSpinner(LinearLayout rows, String label, boolean audio) {
		addLabel(rows, label);
		String current = (audio ? BART.audioFileRoot : BART.root).getAbsolutePath();
		List<String> folders = new ArrayList<>(BART.secStgeAryList);
		if (!folders.contains(current))
			folders.add(0, current);
		Spinner spinner = new Spinner(bart, Spinner.MODE_DIALOG);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(bart, android.R.layout.simple_spinner_item, folders);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(folders.indexOf(current), false);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner also reports its first selection, which is the current folder
				if (folders.get(position).equals(current))
					return;
				moveFiles(audio, new File(folders.get(position)));
				// Posted, since the spinner reports the choice while it is laid out
				bart.getWindow().getDecorView().post(SettingView.this::build);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		rows.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	// Player's files: one .mp3 a chapter and the verse positions (<A>.versePosn.bin)
	static boolean isAudioFile(String name) {
		return name.endsWith(".mp3") || name.contains(".versePosn");
	}

	/**
	 * Moves the app's files (versions, options, lists, notes, log) or, for audio, the audio files
	 * from their folder to another, then keeps the new folder in BART and in the RootFolder and
	 * AudioFolder preferences that onCreate reads. Should one file fail, those already moved go
	 * back, and everything stays where it was.
	 */
	void moveFiles(boolean audio, File to) {
		File from = audio ? BART.audioFileRoot : BART.root;
		File[] files = from.listFiles(f -> f.isFile() && isAudioFile(f.getName()) == audio);
		List<File> moved = new ArrayList<>();
		try {
			if (files == null || !(to.isDirectory() || to.mkdirs()))
				throw new IOException("Cannot use the folder " + to);
			for (File f : files) {
				Files.move(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				moved.add(f);
			}
		} catch (IOException | RuntimeException e) {
			for (File f : moved)
				try {
					Files.move(new File(to, f.getName()).toPath(), f.toPath());
				} catch (IOException e2) {
					BART.debug(SettingView.class.getName() + " moveFiles", "Cannot move back " + f + ": " + e2, Level.SEVERE);
				}
			BART.debug(SettingView.class.getName() + " moveFiles", e.toString(), Level.WARNING);
			BART.msg("Could not move the files to " + to + "; they are still in " + from);
			return;
		}
		if (audio)
			BART.audioFileRoot = to;
		else {
			// audio that shared the folder stays there, and AudioFolder below keeps it
			BART.root = to;
			try {
				BART.debugStream = new PrintStream(new FileOutputStream(new File(to, BART.appName + "Log.txt"), true));
			} catch (IOException e) {
				BART.debug(SettingView.class.getName() + " moveFiles", e.toString(), Level.WARNING);
			}
			// the versions are opened again from their new folder
			BART.mainView.version.setVersion();
			BART.mainViewLower.version.setVersion();
		}
		bart.getPreferences(Context.MODE_PRIVATE).edit().putString("RootFolder", BART.root.getAbsolutePath())
				.putString("AudioFolder", BART.audioFileRoot.getAbsolutePath()).apply();
		BART.WriteOptions();
		BART.msg("Moved " + files.length + (audio ? " audio files" : " files") + " to " + to);
	}
}
