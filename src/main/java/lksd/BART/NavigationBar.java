package lksd.BART;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The bar of navigation buttons below the title bar (View menu "Navigation Bar", key 'n'). Each
 * button moves the pane that was touched last through BART.doNavigation: previous/next book,
 * chapter, verse and entry of the current verse list. A book-type version has one book, so
 * setIcons(true) relabels the set: its "book" buttons go to the beginning and ask for a chapter,
 * as doNavigation does for a book, and its verses are lines.
 */
public class NavigationBar extends LinearLayout {
	// doNavigation's direction names, in the order of the buttons from left to right. The list
	// steps start from the position shown, not from the last list entry visited.
	static final String[] directions = {"Prev Book", "Prev Chap", "Prev Verse", "Prev in List from Here",
			"Next in List from Here", "Next Verse", "Next Chap", "Next Book"};
	static final String[] bibleLabels = {"\u00ab Book", "\u2039 Chap", "\u2039 Verse", "\u2039 List",
			"List \u203a", "Verse \u203a", "Chap \u203a", "Book \u00bb"};
	static final String[] bookLabels = {"\u00ab Start", "\u2039 Chap", "\u2039 Line", "\u2039 List",
			"List \u203a", "Line \u203a", "Chap \u203a", "Chap #"};

	private final Button[] buttons = new Button[directions.length];

	public NavigationBar(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, BART.navigationBarHeight));
		for (int i = 0; i < directions.length; i++) {
			final String direction = directions[i];
			Button b = barButton(context);
			b.setContentDescription(direction);
			b.setOnClickListener(v -> BART.BARTActivity.doNavigation(direction));
			buttons[i] = b;
			addView(b, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		setIcons(false);
	}

	// A button of a bar under the title bar or the text (PlayerBar's too)
	static Button barButton(Context context) {
		Button b = new Button(context);
		// The keys are the app's shortcuts, so the buttons don't take the focus from them
		b.setFocusable(false);
		b.setAllCaps(false);
		b.setSingleLine(true);
		b.setPadding(0, 0, 0, 0);
		b.setBackgroundDrawable(null);
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		return b;
	}

	// Labels the buttons for a book-type version (true) or a Bible version (false)
	public void setIcons(boolean bBook) {
		String[] labels = bBook ? bookLabels : bibleLabels;
		for (int i = 0; i < buttons.length; i++)
			buttons[i].setText(labels[i]);
	}

	// The theme is read with the options after the bar is built, so colours are set on each attach
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		for (Button b : buttons)
			b.setTextColor(Theme.colorTitleBarText);
		// The pane acted on may have changed while the bar was away (split screen closed)
		MainView mv = TitleBar.activeView();
		if (mv != null && mv.version != null)
			setIcons(mv.version.bBook);
	}
}
