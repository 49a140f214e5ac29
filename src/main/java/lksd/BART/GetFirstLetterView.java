package lksd.BART;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * "Go to Reference" by the first letter of the book. A letter typed on the book screen
 * (GetBookView) sets letter and opens this screen with the books starting with it
 * (BART.currentView 17); Back from there builds it again with no letter, which shows the first
 * letters of the version's books (view 16), and a letter tapped or typed there lists its books
 * again. A book leads on as on the book screen; Back from the letters returns to the text
 * (BART.onKeyUp).
 */
public class GetFirstLetterView extends View {
	static char letter;	// the letter whose books the next instance lists; 0 for the letters

	public GetFirstLetterView(BART bart) {
		super(bart);
		char first = letter;
		letter = 0;		// used once: Back builds this screen again for the letters
		Version version = GetBookView.targetView().version;
		final List<Integer> books = new ArrayList<>();
		final List<String> labels = new ArrayList<>();
		for (int b = 0; GetBookView.hasText(version) && b < version.nbrBooks; b++) {
			if (GetBookView.chapters(version, b) == 0)
				continue;
			String initial = version.book[b].substring(0, 1).toUpperCase();
			if (first == 0) {
				if (!labels.contains(initial))
					labels.add(initial);
			} else if (initial.charAt(0) == first) {
				books.add(b);
				labels.add(version.book[b]);
			}
		}
		if (first == 0) {
			GetBookView.showButtons(bart, version.version + " - First letter of the book", labels, false, i -> {
				letter = labels.get(i).charAt(0);
				bart.currView = new GetFirstLetterView(bart);
				bart.currentView = 17;
			}, GetBookView.letterKeys(bart));
		} else {
			GetBookView.showButtons(bart, version.version + " - Books starting with " + first, labels, true,
					i -> GetBookView.pickBook(bart, books.get(i)), GetBookView.letterKeys(bart));
		}
	}
}
