package lksd.BART;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Second screen of "Go to Reference" (BART.currentView 2): the chapter numbers of the book picked
 * in GetBookView. A tap leads to the chapter's verses (GetVerseView, view 3); Back returns to the
 * books (BART.onKeyUp).
 */
public class GetChapterView extends View {
	static int chapIndex;	// the picked chapter, an index into Version.chapToVerse

	public GetChapterView(BART bart) {
		super(bart);
		Version version = GetBookView.targetView().version;
		int b = GetBookView.bookIndex;
		List<String> labels = new ArrayList<>();
		if (GetBookView.hasText(version) && b < version.nbrBooks) {
			for (int c = version.bookToChap[b]; c < version.bookToChap[b + 1]; c++)
				labels.add(String.valueOf(Verse.getVerseFromCache(version, version.chapToVerse[c]).ch));
		}
		final int firstChap = b < version.nbrBooks && version.bookToChap != null ? version.bookToChap[b] : 0;
		String bookStr = version.bBook || b >= version.nbrBooks ? version.version : version.book[b];
		GetBookView.showButtons(bart, bookStr + " - Choose a chapter", labels, false, i -> {
			chapIndex = firstChap + i;
			bart.currView = new GetVerseView(bart);
			bart.currentView = 3;
		}, null);
	}
}
