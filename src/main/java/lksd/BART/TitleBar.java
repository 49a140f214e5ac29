package lksd.BART;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * The bar above the text. Its controls act on the pane that was touched last (HelpView, "Title
 * Bar"):
 * - the version (a book code in a book app): tap for the version list drawer, long press for the
 *   section outline;
 * - the reference (titleRef, a RefButton; for a book-type version it shows the heading): tap to go
 *   to a reference, long press for the reading schedule; for a book, tap for the outline;
 * - the search icon, unless BART.bNoSearch: tap to search, long press to go to a bookmark;
 * - the verse list (reference list in a book app), unless BART.bReducedMenu: tap for the verse list
 *   drawer, long press for the list editor.
 * Whoever changes a pane's reference may set it with titleRef.setText(ref); the bar then draws it
 * with the pane's version and shows that version's name. Before each frame the bar also catches up
 * with the pane by itself.
 */
public class TitleBar extends LinearLayout {
	public static RefButton titleRef;

	private Button versionButton;
	private CustomSpinnerTriangleButton versionTriangle;
	private ImageButton searchButton;
	private Button listButton;
	private CustomSpinnerTriangleButton listTriangle;

	public TitleBar(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, BART.navigationBarHeight));
		createControls();
	}

	// the pane that the title bar shows and acts on
	static MainView activeView() {
		return (BART.bSplitLayout && !BART.bLastTouchedMain) ? BART.mainViewLower : BART.mainView;
	}

	private void createControls() {
		Context context = getContext();
		removeAllViews();

		versionButton = titleButton(context);
		versionButton.setOnClickListener(v -> BART.BARTActivity.setVersionListDrawer());
		versionButton.setOnLongClickListener(v -> {
			showOutline();
			return true;
		});
		addView(versionButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		versionTriangle = triangle(context, versionButton);
		addView(versionTriangle, new LayoutParams(BART.navigationBarHeight / 2, LayoutParams.MATCH_PARENT));

		titleRef = new RefButton(context);
		titleRef.setFocusable(false);
		titleRef.setBackgroundDrawable(null);
		titleRef.setOnClickListener(v -> clickReference());
		titleRef.setOnLongClickListener(v -> longClickReference());
		// Every setText of the reference redraws it in the pane's version
		titleRef.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				refreshFromActiveView(false);
			}
		});
		addView(titleRef, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

		searchButton = null;
		if (!BART.bNoSearch) {
			searchButton = new ImageButton(context);
			searchButton.setFocusable(false);
			searchButton.setImageResource(R.drawable.ic_action_search);
			searchButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			searchButton.setContentDescription("Search");
			searchButton.setBackgroundDrawable(null);
			searchButton.setOnClickListener(v -> search());
			searchButton.setOnLongClickListener(v -> {
				BART.BARTActivity.chooseBookmark();
				return true;
			});
			addView(searchButton, new LayoutParams(BART.navigationBarHeight, LayoutParams.MATCH_PARENT));
		}

		listButton = null;
		listTriangle = null;
		if (!BART.bReducedMenu) {
			listButton = titleButton(context);
			listButton.setOnClickListener(v -> openVerseListDrawer());
			listButton.setOnLongClickListener(v -> {
				BART.BARTActivity.currentView = 7;
				BART.BARTActivity.currView = new TagListView(BART.BARTActivity);
				return true;
			});
			addView(listButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			listTriangle = triangle(context, listButton);
			addView(listTriangle, new LayoutParams(BART.navigationBarHeight / 2, LayoutParams.MATCH_PARENT));
		}
		applyTheme();
	}

	private Button titleButton(Context context) {
		Button b = new Button(context);
		// The keys are the app's shortcuts, so no control of the bar takes the focus from them
		b.setFocusable(false);
		b.setAllCaps(false);
		b.setSingleLine(true);
		b.setBackgroundDrawable(null);
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, BART.titleBarTextSize * 0.8f);
		b.setPadding(b.getPaddingLeft(), 0, 0, 0);
		return b;
	}

	// The drop-down mark beside a button does what the button does
	private CustomSpinnerTriangleButton triangle(Context context, Button owner) {
		CustomSpinnerTriangleButton t = new CustomSpinnerTriangleButton(context);
		t.setFocusable(false);
		t.setBackgroundDrawable(null);
		t.setOnClickListener(v -> owner.performClick());
		t.setOnLongClickListener(v -> owner.performLongClick());
		return t;
	}

	// The theme is read with the options after the bar is built, so colours are set on each attach
	private void applyTheme() {
		setBackgroundDrawable(Theme.makeTitleButtonDrawable());
		versionButton.setTextColor(Theme.colorTitleBarText);
		versionTriangle.paint.setColor(Theme.colorTitleBarText);
		titleRef.setButtonTextColor(Theme.colorTitleBarText);
		if (listButton != null) {
			listButton.setTextColor(Theme.colorTitleBarText);
			listTriangle.paint.setColor(Theme.colorTitleBarText);
		}
	}

	// Before each frame the bar catches up with the pane it shows, whatever moved or changed it
	private final ViewTreeObserver.OnPreDrawListener followActiveView = () -> {
		MainView mv = activeView();
		if (mv != null && mv.version != null && mv.version.version != null
				&& (!mv.version.version.contentEquals(versionButton.getText()) || mv.ref != null && !mv.ref.contentEquals(titleRef.getText())))
			refreshFromActiveView(true);
		return true;
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		applyTheme();
		refreshFromActiveView(true);
		setListSelection();
		getViewTreeObserver().addOnPreDrawListener(followActiveView);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnPreDrawListener(followActiveView);
		super.onDetachedFromWindow();
	}

	// Shows the version and reference of the pane the bar acts on
	private void refreshFromActiveView(boolean bSetRef) {
		MainView mv = activeView();
		if (mv == null || mv.version == null)
			return;
		setVersionSelectButton(mv.version.version);
		if (bSetRef && mv.ref != null && !mv.ref.contentEquals(titleRef.getText()))
			titleRef.setText(mv.ref);	// comes back here through the text watcher
		else {
			titleRef.setButtonText(titleRef.getText().toString(), mv.version);
			// A book shows the heading of its chapter in place of a reference
			if (mv.version.bBook) {
				int[] heading = headingWords(mv);
				titleRef.setButtonWords(heading != null ? heading : new int[0], null);
			}
		}
		titleRef.invalidate();
	}

	/**
	 * The word indexes of the title (a line that starts with format 34 to 38) at or before the
	 * pane's reference in its chapter, up to the next formatted word; null when there is none.
	 */
	private static int[] headingWords(MainView mv) {
		Version v = mv.version;
		if (v.verseFile == null || v.chapToVerse == null || v.nbrVerses <= 0)
			return null;
		int vs = v.getVerseFromRef();
		if (vs < 0 || vs >= v.nbrVerses)
			return null;
		int wd = Verse.getVerseFromCache(v, vs).firstWd;
		// A chapter starts with its title, so the search goes back no further than that
		int chapterWd = Verse.getVerseFromCache(v, v.chapToVerse[v.absVerseToAbsChap(vs)]).firstWd;
		Word w = v.getWordFromCache(wd, vs);
		while (wd > chapterWd && (w.format < 34 || w.format > 38))
			w = v.getWordFromCache(--wd, vs);
		if (w.format < 34 || w.format > 38)
			return null;
		int endWd = Verse.getVerseFromCache(v, v.nbrVerses - 1).lastWd;
		ArrayList<Integer> words = new ArrayList<>();
		do {
			words.add(w.wordInx);
			if (++wd >= endWd)
				break;
			w = v.getWordFromCache(wd, vs);
		} while (w.format == 0 && words.size() < 40);
		int[] ws = new int[words.size()];
		for (int i = 0; i < ws.length; i++)
			ws[i] = words.get(i);
		return ws;
	}

	private void clickReference() {
		MainView mv = activeView();
		// A book shows its heading here, and a heading leads to the outline
		if (BART.bBookApp || mv.version.bBook) {
			showOutline();
			return;
		}
		BART.BARTActivity.currentView = 1;
		BART.BARTActivity.currView = new GetBookView(BART.BARTActivity);
	}

	private boolean longClickReference() {
		MainView mv = activeView();
		if (BART.bBookApp || mv.version.bBook)
			return false;
		BART.BARTActivity.currentView = 10;
		BART.BARTActivity.currView = new ReadingListView(BART.BARTActivity);
		return true;
	}

	private void showOutline() {
		BART.BARTActivity.currentView = 12;
		BART.BARTActivity.currView = new OutlineNavigation(BART.BARTActivity);
	}

	private void search() {
		MainView mv = activeView();
		if (SearchView.concordanceExists(mv.version)) {
			mv.loadInterfaceFont();
			BART.BARTActivity.currView = new SearchView(BART.BARTActivity, false, 0);
			BART.BARTActivity.currentView = 4;
		}
		else
			SearchView.downloadConcordance(BART.BARTActivity, mv.version);
	}

	private void openVerseListDrawer() {
		BART b = BART.BARTActivity;
		b.setVerseListDrawer();
		if (b.mDrawerVerseListList != null)
			b.mDrawerLayout.openDrawer(b.mDrawerVerseListList);
	}

	// Builds the controls again, for versions or settings that changed what the bar offers
	public void recreateTitleBar() {
		BART.debug(BART.class.getName() + " TitleBar", "recreateTitleBar", Level.INFO);
		String ref = titleRef != null ? titleRef.getText().toString() : "";
		createControls();
		titleRef.setText(ref);
		refreshFromActiveView(true);
		setListSelection();
	}

	// Shows the current verse list
	public void setListSelection() {
		if (listButton == null)
			return;
		listButton.setText("".equals(BART.currentList) ? (BART.bBookApp ? "Reference List" : "Verse List") : BART.currentList);
	}

	public void setVersionSelectButton(String version) {
		versionButton.setText(version == null ? "" : version);
	}
}
