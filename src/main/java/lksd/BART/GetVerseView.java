package lksd.BART;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Last screen of "Go to Reference" (BART.currentView 3): the verse numbers of the chapter picked
 * in GetChapterView. A tap shows the text at that verse; Back returns to the chapters
 * (BART.onKeyUp).
 */
public class GetVerseView extends View {
	public GetVerseView(BART bart) {
		super(bart);
		Version version = GetBookView.targetView().version;
		int c = GetChapterView.chapIndex;
		// The numbers are read out at once: the verse cache may hand a slot to another verse
		final List<String> labels = new ArrayList<>();
		String bk = version.version;
		int chap = 0;
		if (GetBookView.hasText(version) && c < version.chapToVerse.length - 1) {
			for (int i = version.chapToVerse[c]; i < version.chapToVerse[c + 1]; i++) {
				Verse v = Verse.getVerseFromCache(version, i);
				if (!version.bBook && v.bk >= 1 && v.bk <= version.nbrBooks)
					bk = version.book[v.bk - 1];
				chap = v.ch;
				labels.add(String.valueOf(v.vs));
			}
		}
		final String bookStr = bk;
		final int ch = chap;
		GetBookView.showButtons(bart, bookStr + " " + ch + " - Choose a verse", labels, false,
				i -> goToRef(bookStr, ch, Integer.parseInt(labels.get(i))), null);
	}

	/**
	 * Shows bk ch:vs in the pane the picker acts on, as BART's own moves do: the position before
	 * is kept for Back (saveCurrentPosn), the new one goes into the History list, and with the
	 * windows kept in step the other pane follows, as it does when the text is scrolled.
	 */
	static void goToRef(String bk, int ch, int vs) {
		MainView mv = GetBookView.targetView();
		BART.debug(GetVerseView.class.getName() + " goToRef", bk + " " + ch + ":" + vs, Level.INFO);
		BART.saveCurrentPosn();
		mv.tryGoToRef(bk, ch, vs);
		MainView other = mv == BART.mainView ? BART.mainViewLower : BART.mainView;
		if (BART.bSplitLayout && BART.bSyncWindows && other != null && !mv.version.bBook && !other.version.bBook)
			other.tryGoToRef(bk, ch, vs);
		BART.returnToMainView();	// redraws the panes
		BART.BARTActivity.appendHistory();
		if (TitleBar.titleRef != null)
			TitleBar.titleRef.setText(mv.ref);
		BART.WriteOptions();
	}
}
