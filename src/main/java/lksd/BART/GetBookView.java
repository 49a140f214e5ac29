package lksd.BART;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * First screen of "Go to Reference" (BART.currentView 1): a button for each book of the version
 * shown in the pane touched last, in the version's (BARTData) order, without the books it has no
 * text for. A tap leads to the book's chapters (GetChapterView, view 2), or to the text when the
 * book has a single chapter; typing a letter lists the books starting with it (GetFirstLetterView,
 * view 17). Like HelpView, the constructor installs its own view tree as the activity's content;
 * Back (BART.onKeyUp) and BART.returnToMainView put the main layout back.
 * The picked book is kept here (and the chapter in GetChapterView) so that the next screen, the
 * rebuild after a rotation (BART.onConfigurationChanged) and Back from a later screen find it.
 */
public class GetBookView extends View {
	static int bookIndex;	// the picked book, 0-based into Version.book

	public GetBookView(BART bart) {
		super(bart);
		Version version = targetView().version;
		List<String> labels = new ArrayList<>();
		final List<Integer> books = new ArrayList<>();
		for (int b = 0; hasText(version) && b < version.nbrBooks; b++) {
			if (chapters(version, b) > 0) {
				labels.add(version.book[b]);
				books.add(b);
			}
		}
		showButtons(bart, version.version + " - Choose a book", labels, true,
				i -> pickBook(bart, books.get(i)), letterKeys(bart));
	}

	// The pane the picker acts on: the lower one only when split and touched last, as BART's keys
	static MainView targetView() {
		return (BART.bSplitLayout && !BART.bLastTouchedMain) ? BART.mainViewLower : BART.mainView;
	}

	static boolean hasText(Version version) {
		return version.verseFile != null && version.bookToChap != null && version.chapToVerse != null;
	}

	// An empty book starts where the next one starts (Version.bookToChap)
	static int chapters(Version version, int b) {
		return version.bookToChap[b + 1] - version.bookToChap[b];
	}

	// Goes on to the chapters of book b, or to its text when it has only one chapter
	static void pickBook(BART bart, int b) {
		bookIndex = b;
		Version version = targetView().version;
		if (chapters(version, b) == 1) {
			Verse first = Verse.getVerseFromCache(version, version.chapToVerse[version.bookToChap[b]]);
			GetVerseView.goToRef(version.bBook ? version.version : version.book[b], first.ch, first.vs);
			return;
		}
		bart.currView = new GetChapterView(bart);
		bart.currentView = 2;
	}

	// A typed letter or digit (1Sa) shows the books starting with it
	static View.OnKeyListener letterKeys(BART bart) {
		return (v, keyCode, event) -> {
			char c = 0;
			if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
				c = (char) ('A' + keyCode - KeyEvent.KEYCODE_A);
			else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
				c = (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
			if (c == 0)
				return false;	// Back and the rest go on to BART's key handling
			if (event.getAction() == KeyEvent.ACTION_UP) {
				BART.debug(GetBookView.class.getName() + " letterKeys", "Books starting with " + c, Level.INFO);
				GetFirstLetterView.letter = c;
				bart.currView = new GetFirstLetterView(bart);
				bart.currentView = 17;
			}
			return true;
		};
	}

	interface Pick {
		void picked(int index);
	}

	/**
	 * Installs a title over a scrolling grid of buttons, one per label, as the activity's content.
	 * Books get wider buttons than numbers. keys, when given, gets the keys typed on the screen.
	 */
	static void showButtons(BART bart, String title, List<String> labels, boolean wide, Pick pick, View.OnKeyListener keys) {
		DisplayMetrics dm = bart.getResources().getDisplayMetrics();
		int widthDp = (int) (dm.widthPixels / dm.density);
		int cols = wide ? Math.max(3, widthDp / 72) : Math.max(4, widthDp / 56);
		int margin = (int) (2 * dm.density);

		LinearLayout layout = new LinearLayout(bart);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Theme.colorBackground);
		// The buttons don't take the focus, so that typed keys come to the layout
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);
		if (keys != null)
			layout.setOnKeyListener(keys);

		TextView titleView = new TextView(bart);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		titleView.setTextColor(Theme.colorTitleBarText);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, BART.titleBarTextSize * 0.8f);
		titleView.setPadding(4 * margin, 2 * margin, 4 * margin, 2 * margin);
		titleView.setText(title);
		layout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout grid = new LinearLayout(bart);
		grid.setOrientation(LinearLayout.VERTICAL);
		grid.setPadding(margin, margin, margin, margin);
		LinearLayout row = null;
		for (int i = 0; i < labels.size(); i++) {
			if (i % cols == 0) {
				row = new LinearLayout(bart);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setWeightSum(cols);		// a short last row keeps the column widths
				grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			Button button = new Button(bart);
			button.setFocusable(false);
			button.setAllCaps(false);
			button.setSingleLine(true);
			button.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
			button.setTextColor(Theme.colorTitleBarText);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, BART.titleBarTextSize * 0.8f);
			button.setText(labels.get(i));
			final int index = i;
			button.setOnClickListener(v -> pick.picked(index));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			params.setMargins(margin, margin, margin, margin);
			row.addView(button, params);
		}
		ScrollView scroll = new ScrollView(bart);
		scroll.addView(grid);
		layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		bart.setContentView(layout);
		layout.requestFocus();
	}
}
