package lksd.BART;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * This Activity appears as a dialog showing a footnote of the tapped word, or a glossary entry.
 * GestureListener sets its statics before starting it (the Intent carries no extras):
 * footnoteType true shows footnote footnoteInx of footnoteWord, false shows the glossary entry
 * of glossaryWord. Clicking the text closes it with RESULT_OK.
 */
public class FootnoteActivity extends Activity {
	// Debugging
	private static final boolean D = true;

	// Context margins
	private static final int margin = 25;

	@Override
	protected void
	onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (D) BART.debug("FootnoteActivity onCreate");
		MainView curMainView = BART.bLastTouchedMain ? BART.mainView : BART.mainViewLower;

		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		// The statics do not outlive the process, so a restored activity has nothing to show
		if (curMainView == null || curMainView.version == null ||
			(GestureListener.footnoteType ? GestureListener.footnoteWord == null : GestureListener.glossaryWord == null))
		{
			finish();
			return;
		}

		// requestWindowFeature must come before setContentView inside setupView
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setupView(curMainView);
	}


	/**
	 * Text of footnote inx of the word: its heading words joined by spaces. A word's footnotes
	 * are the runs of heading words of title type 16 or 17, each starting at a word with
	 * beginNewHdr, as Word.LoadNewWord counts them in nbrFootnotes. Dividers (index 0xFFFF) have
	 * no text.
	 */
	static String getFootnoteText(Version version, Word w, int inx)
	{
		StringBuilder sb = new StringBuilder();
		if (w.hdrWords == null)
			return "";
		int footnote = -1;
		for (HeadingWord hw : w.hdrWords)
		{
			if (hw.titleType != 16 && hw.titleType != 17 || hw.wordInx == 0xFFFF)
				continue;
			if (hw.beginNewHdr)
				footnote++;
			if (footnote == inx)
			{
				if (sb.length() > 0) sb.append(' ');
				sb.append(hw.getFullHeadingWord(version));
			}
			else if (footnote > inx)
				break;
		}
		return sb.toString();
	}


	/**
	 * Text of the glossary entry: the entry's word forms joined by spaces. Values from 0xFFFB up
	 * are markers ("see" references, which GestureListener has already followed).
	 */
	static String getGlossaryText(Version version, String entryWord)
	{
		ArrayList<Integer> wordNumbers = version.glossary != null ? version.glossary.entry(entryWord) : null;
		if (wordNumbers == null)
			return entryWord;
		StringBuilder sb = new StringBuilder(entryWord);
		sb.append('\n');
		for (int i = 0; i < wordNumbers.size(); i++)
		{
			if (wordNumbers.get(i) >= 0xFFFB)
				continue;
			HeadingWord hdrWd = new HeadingWord(version, wordNumbers.get(i), 0, (short) 16, false, 0);
			sb.append(' ').append(hdrWd.word);
		}
		return sb.toString();
	}


	private void
	setupView(MainView curMainView)
	{
		Display display = getWindowManager().getDefaultDisplay();
		int viewWidth = display.getWidth() - (margin * 2);
		int viewHeight = display.getHeight() / 2;

		String text = GestureListener.footnoteType ?
				getFootnoteText(curMainView.version, GestureListener.footnoteWord, GestureListener.footnoteInx) :
				getGlossaryText(curMainView.version, GestureListener.glossaryWord);
		if (D) BART.debug("FootnoteActivity setupView", "Showing \"" + text + "\"", Level.INFO);

		DefnView v = new DefnView(this, text, viewWidth, viewHeight);
		// The footnote is in the version's language, so it takes the footnote paint's typeface
		if (curMainView.textStyle != null && curMainView.textStyle.getTitlePaint(16) != null)
			((TextView) v.getChildAt(0)).setTypeface(curMainView.textStyle.getTitlePaint(16).getTypeface());
		v.showIn(this);
	}
}
