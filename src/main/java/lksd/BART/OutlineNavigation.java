package lksd.BART;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * The section outline (BART.currentView 12): the headings of the book shown in the pane acted on
 * (the lower one only when split and touched last, as the title bar and the keys), in text order,
 * each with the reference it stands before; in a book-type version also the chapter titles (a
 * line whose first word has format 34 to 38, as the title bar shows it). A tap goes to that
 * reference as "Go to Reference" does (GetVerseView.goToRef); Back (BART.onKeyUp) leaves the text
 * where it was. Opened by the title bar (version long press; in a book, the heading), the main
 * menu and key O; rebuilt after a rotation (BART.onConfigurationChanged). Like HelpView, the
 * constructor installs its own view tree as the activity's content.
 */
public class OutlineNavigation extends View {
	// One line of the outline: the heading's text and the verse it stands before
	static class Entry {
		final String text;
		final int verse;
		final boolean minor;	// title types 3 to 14 are indented under the section headings

		Entry(String text, int verse, boolean minor) {
			this.text = text;
			this.verse = verse;
			this.minor = minor;
		}
	}

	private final BART bart;
	private final Version version;
	private final List<Entry> entries;

	public OutlineNavigation(BART bart) {
		super(bart);
		this.bart = bart;
		version = GetBookView.targetView().version;
		int current = GetBookView.hasText(version) ? version.getVerseFromRef() : -1;
		if (current < 0)
			current = 0;
		int b = GetBookView.hasText(version) ? Verse.getVerseFromCache(version, current).bk - 1 : -1;
		entries = (b >= 0 && b < version.nbrBooks) ? outline(version, b) : new ArrayList<>();
		String bookStr = version.bBook || b < 0 || b >= version.nbrBooks ? "" : " " + version.book[b];
		BART.debug(OutlineNavigation.class.getName(), version.version + bookStr + ": " + entries.size() + " headings", Level.INFO);
		buildLayout(version.version + bookStr + " - Outline");

		// The list opens at the section the pane is in
		int sel = 0;
		for (int i = 0; i < entries.size() && entries.get(i).verse <= current; i++)
			sel = i;
		if (!entries.isEmpty())
			listView.setSelection(sel);
	}

	/**
	 * The outline of book b (0-based): section and minor headings (title types 1 to 14; not
	 * footnotes, references, introductions or hidden ones) and, in a book-type version, the
	 * chapter titles. The word pointers of the book are read in one piece to find the words that
	 * carry headings or start a title; only those are loaded, as fresh Words: going through the
	 * word cache would overwrite the laid-out words of the verses on screen.
	 */
	static List<Entry> outline(Version version, int b) {
		List<Entry> list = new ArrayList<>();
		int firstVs = version.chapToVerse[version.bookToChap[b]];
		int endVs = version.chapToVerse[version.bookToChap[b + 1]];
		if (firstVs >= endVs || version.wordPtrFile == null)
			return list;
		int firstWd = Verse.getVerseFromCache(version, firstVs).firstWd;
		int endWd = Verse.getVerseFromCache(version, endVs - 1).lastWd;
		// A WordInx record (Word.LoadNewWord): word index, gloss index, format byte, 3-byte heading index
		int indexSize = version.bLongWordIndexes ? 3 : 2;
		int stride = indexSize + (version.bHasGloss ? indexSize : 0) + 4;
		byte[] ptrs = new byte[Math.max(0, endWd - firstWd) * stride];
		try {
			version.wordPtrFile.seek((long) firstWd * stride);
			version.wordPtrFile.readFully(ptrs);
		} catch (IOException e) {
			BART.debug(OutlineNavigation.class.getName() + " outline", "Cannot read the word pointers of " + version.version + ": " + e, Level.WARNING);
			return list;
		}
		for (int vs = firstVs; vs < endVs; vs++) {
			Verse v = Verse.getVerseFromCache(version, vs);
			for (int wd = Math.max(v.firstWd, firstWd); wd < v.lastWd && wd < endWd; wd++) {
				int p = (wd - firstWd) * stride + stride - 4;
				int format = ptrs[p];
				int hdrInx = ((ptrs[p + 1] & 0xFF) << 16) | ((ptrs[p + 2] & 0xFF) << 8) | (ptrs[p + 3] & 0xFF);
				if (hdrInx != 0xFFFFFF)
					addHeadings(list, version, new Word(version, wd, vs), vs);
				if (version.bBook && format >= 34 && format <= 38)
					addTitle(list, version, wd, vs, endWd);
			}
		}
		return list;
	}

	// The headings of word w; a heading ends where a new one begins or the title type changes
	private static void addHeadings(List<Entry> list, Version version, Word w, int vs) {
		if (w.hdrWords == null)
			return;
		StringBuilder text = new StringBuilder();
		int type = -1;
		for (HeadingWord hw : w.hdrWords) {
			if (hw == null)
				continue;
			if (hw.beginNewHdr || hw.titleType != type) {
				addEntry(list, text, type, vs);
				type = hw.titleType;
			}
			String word = hw.getFullHeadingWord(version);
			if (word != null && !word.isEmpty())
				text.append(text.length() > 0 ? " " : "").append(word);
		}
		addEntry(list, text, type, vs);
	}

	private static void addEntry(List<Entry> list, StringBuilder text, int type, int vs) {
		if (type >= 1 && type <= 14 && text.length() > 0)
			list.add(new Entry(text.toString(), vs, type >= 3));
		text.setLength(0);
	}

	// A chapter title: the words from wd up to the next word with a format, as TitleBar shows it
	private static void addTitle(List<Entry> list, Version version, int wd, int vs, int endWd) {
		StringBuilder text = new StringBuilder();
		int n = 0;
		do {
			Word w = new Word(version, wd, vs, false);
			if (n > 0 && w.format != 0)
				break;
			if (w.word != null && !w.word.isEmpty() && !w.word.startsWith("\\") && w.directionMark == 0)
				text.append(text.length() > 0 ? " " : "").append(Word.getFullWord(version, w));
		} while (++wd < endWd && ++n < 40);
		if (text.length() > 0)
			list.add(new Entry(text.toString(), vs, false));
	}

	private ListView listView;

	private void buildLayout(String title) {
		int pad = (int) (6 * getResources().getDisplayMetrics().density);
		Typeface face = null;
		try {
			if (version.interfaceFont != null && version.interfaceFont.exists())
				face = Typeface.createFromFile(version.interfaceFont);
		} catch (RuntimeException e) {
			BART.debug(OutlineNavigation.class.getName() + " buildLayout", "Font: " + e, Level.WARNING);
		}

		LinearLayout layout = Theme.makeTitledLayout(bart, title, pad);

		if (entries.isEmpty()) {
			TextView none = new TextView(bart);
			none.setTextColor(Theme.colorText);
			none.setPadding(pad, pad, pad, pad);
			none.setText("No section headings");
			layout.addView(none);
		}

		listView = new ListView(bart);
		listView.setAdapter(new OutlineAdapter(face));
		listView.setOnItemClickListener((parent, view, position, id) -> goTo(entries.get(position)));
		layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		bart.setContentView(layout);
	}

	private void goTo(Entry e) {
		Verse v = Verse.getVerseFromCache(version, e.verse);
		String bk = version.bBook ? version.version : version.book[v.bk - 1];
		GetVerseView.goToRef(bk, v.ch, v.vs);
	}

	// One row per heading: its text, and its reference at the far side
	private class OutlineAdapter extends BaseAdapter {
		private final Typeface face;

		OutlineAdapter(Typeface face) {
			this.face = face;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return entries.get(position).verse;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int pad = (int) (6 * getResources().getDisplayMetrics().density);
			LinearLayout row;
			TextView text, ref;
			if (convertView instanceof LinearLayout) {
				row = (LinearLayout) convertView;
				text = (TextView) row.getChildAt(0);
				ref = (TextView) row.getChildAt(1);
			} else {
				row = new LinearLayout(bart);
				row.setOrientation(LinearLayout.HORIZONTAL);
				text = new TextView(bart);
				ref = new TextView(bart);
				row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				row.addView(ref, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			Entry e = entries.get(position);
			// A right-to-left version keeps its reading order: the reference on the left
			row.setLayoutDirection(version.bRTL ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
			row.setPadding(pad, pad, pad, pad);
			text.setPaddingRelative(e.minor ? 4 * pad : 0, 0, pad, 0);
			text.setTextColor(Theme.colorText);
			// The verse list scale is in pixels, as the text's (BART sets it from the display density)
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * BART.verseListScaleFactor);
			text.setGravity(version.bRTL ? Gravity.RIGHT : Gravity.LEFT);
			if (face != null)
				text.setTypeface(face);
			text.setText(e.text);
			ref.setTextColor(Theme.colorText);
			ref.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * BART.verseListScaleFactor);
			ref.setText(version.getRefFromVerse(e.verse));
			return row;
		}
	}
}
