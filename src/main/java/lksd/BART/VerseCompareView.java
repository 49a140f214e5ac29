package lksd.BART;

import android.util.TypedValue;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.regex.Matcher;

/**
 * The compare screen (BART.currentView 14), opened from the long-press menu ("Compare versions"):
 * the verse ref in every installed translation that has it, one row per version with its code and
 * the verse's text, in the order of BART.versionName. Like HelpView, the constructor builds its
 * own view tree and installs it as the activity's content. Each version is opened in a Version of
 * its own, with an off-screen MainView of its own, because the word loader measures words with
 * version.mainView's text style and setVersion sets that style's fonts: the panes stay as they
 * are. closeDown (the Back key) closes them.
 */
public class VerseCompareView extends View {
	private final BART bart;
	private final String ref;
	// Open versions that have the verse, and the verse's text in each
	private final ArrayList<Version> versions = new ArrayList<>();
	private final ArrayList<String> texts = new ArrayList<>();

	public VerseCompareView(BART inBart, String inRef) {
		super(inBart);
		bart = inBart;
		ref = inRef;
		for (String code : BART.versionName) {
			Version v = new Version();
			v.version = code;
			v.mainView = new MainView(bart);
			v.mainView.version = v;
			if (!v.setVersion() || v.bBook) {	// Book text is not compared (see onLongPress)
				v.closeVersion();
				continue;
			}
			String text = verseText(v);
			if (text == null) {
				v.closeVersion();
				continue;
			}
			versions.add(v);
			texts.add(text);
		}
		BART.debug("VerseCompareView", "Comparing " + ref + " in " + versions.size() + " versions", Level.INFO);
		rebuildList();
	}

	/**
	 * The number of installed translations (book-type versions are not compared), the one shown
	 * included: onLongPress offers "Compare versions" when there are more than one.
	 */
	public static int getNbrOfVersionsToCompare() {
		int nbr = 0;
		for (String code : BART.versionName) {
			File root = BART.BARTActivity.getVersionFolder(code + "Version.txt");
			if (root == null)
				continue;
			Version v = new Version();
			v.version = code;
			v.readFlags(new File(root, code + "Version.txt"));
			if (!v.bBook)
				nbr++;
		}
		return nbr;
	}

	// The text of the verse ref in v, or null when v lacks it
	private String verseText(Version v) {
		int vn = v.getVerseFromRef(ref);
		Matcher m = Version.refPattern.matcher(ref.trim());
		if (vn < 0 || !m.find())
			return null;
		int vs = Integer.parseInt(m.group(3));
		Verse verse = Verse.getVerseFromCache(v, vn);
		// getVerseFromRef falls back to an earlier verse of the chapter: only a verse that
		// covers the one asked for is the same verse
		if (vs < verse.vs + Math.min(verse.range, 0) || vs > verse.vs + Math.max(verse.range, 0))
			return null;
		// The first entries of a combined verse hold no words; its last entry holds them
		if (verse.range > 0) {
			vn += verse.range;
			verse = Verse.getVerseFromCache(v, vn);
		}
		StringBuilder sb = new StringBuilder();
		for (int wd = verse.firstWd; wd < verse.lastWd; wd++) {
			Word w = v.getWordFromCache(wd, vn);
			// Markup words and direction marks are not text
			if (w.word.startsWith("\\") || w.directionMark != 0)
				continue;
			sb.append(v.getFullWord(w)).append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * Builds the screen again from the texts read, after a change of orientation.
	 */
	public void rebuildList() {
		int pad = (int) (6 * getResources().getDisplayMetrics().density);
		LinearLayout layout = Theme.makeTitledLayout(bart, "Compare " + ref, pad);

		LinearLayout rows = new LinearLayout(bart);
		rows.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < versions.size(); i++) {
			Version v = versions.get(i);
			LinearLayout row = new LinearLayout(bart);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setPadding(pad, pad, pad, pad);

			TextView code = new TextView(bart);
			code.setTextColor(Theme.colorText);
			code.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * BART.verseListScaleFactor);
			code.setTypeface(Typeface.DEFAULT_BOLD);
			code.setPadding(0, 0, pad, 0);
			code.setText(v.version);
			row.addView(code, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// The verse in the version's own font and direction
			TextView text = new TextView(bart);
			text.setTextColor(Theme.colorText);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * BART.verseListScaleFactor);
			text.setGravity(v.bRTL ? Gravity.RIGHT : Gravity.LEFT);
			text.setTypeface(v.mainView.textStyle.mainTypeface);
			text.setText(texts.get(i));
			row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		ScrollView scroll = new ScrollView(bart);
		scroll.addView(rows);
		layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		bart.setContentView(layout);
	}

	/**
	 * Closes the versions opened for the screen; BART.onKeyUp then returns to the main view.
	 */
	public void closeDown() {
		for (Version v : versions)
			v.closeVersion();
		versions.clear();
		texts.clear();
	}
}
