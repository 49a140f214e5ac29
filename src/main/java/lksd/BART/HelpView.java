/*
 * Builds the app's help screen and a separate dialog for showing HTML pages. The constructor makes
 * a title line with the app name and version, then either four heading and body TextView pairs or
 * one HTML document in a WebView, chosen by bUsingTextViews. The wording follows BART's bBookApp,
 * bReducedMenu and bNoSearch flags. The result replaces the activity's content, wrapped in a
 * LinearLayout that passes every touch to a ScaleGestureDetector, and ScaleListener turns pinches
 * into text sizes or WebView text zoom through the shared helpScaleFactor. The static showPage
 * builds its own dialog and shares no state with the constructor.
 */
package lksd.BART;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class HelpView extends View {
	private int btnsPerRow;
	private final boolean horizontal;
	private ScrollView sv = null;
	private LinearLayout verticalLayout;
	private final int viewWidth;
	private final int viewHeight;
	/**
	 * Running multiplier on the base text sizes, kept between 0.5 and 15 by onScale; it carries
	 * over from one pinch to the next instead of resetting.
	 */
	private float helpScaleFactor = 1;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Set when a scale step happens during the current touch sequence, so the wrapping layout can
	 * swallow the finger-up that ends a pinch.
	 */
	private boolean bScaleDone = false;
	/**
	 * Both arrays hold exactly four entries; onScale loops over every slot, so in TextView mode
	 * all four must be filled before a pinch arrives.
	 */
	private TextView[] title = new TextView[4];
	private TextView[] helpText = new TextView[4];
	private TextView mainTitle;
	private int mainTitleTextSize = 16;
	private int titleTextSize = 14;
	private int textSize = 12;
	private WebView webView;
	private boolean bUsingTextViews = false;
	/**
	 * Base WebView text zoom in percent; in WebView mode the constructor replaces this starting
	 * value with the WebView's own zoom, so pinches scale from the page's real size.
	 */
	private int textZoom = 12;
	/**
	 * Applies each pinch step to whichever display mode was built, using the same helpScaleFactor
	 * for both.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The detector reports the change since the last event, so multiplying accumulates the
			// gesture; for example, steps of 1.2 and then 1.25 from 1.0 give 1.5.
			helpScaleFactor *= detector.getScaleFactor();
			bScaleDone = true;
			// Don't let the object get too small or too large.
			helpScaleFactor = Math.max(0.5f, Math.min(helpScaleFactor, 15.0f));
			// TextView mode rescales each heading and body from its fixed base size, so repeated
			// pinches never compound rounding; with factor 1.5 headings become 21 and bodies 18.
			if (bUsingTextViews) {
				for (int i = 0; i < title.length; i++) {
					title[i].setTextSize(titleTextSize * helpScaleFactor);
					title[i].invalidate();
				}
				for (int i = 0; i < helpText.length; i++) {
					helpText[i].setTextSize(textSize * helpScaleFactor);
					helpText[i].invalidate();
				}
			} else {
				// The cast truncates; with a base zoom of 100 and factor 1.5 the page is set to
				// 150 percent, and at the 0.5 floor it is 50.
				webView.getSettings().setTextZoom ((int)(textZoom * helpScaleFactor));
				// Setting fresh layout params requests a new layout, so the WebView can take the
				// height of the resized text.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				webView.setLayoutParams(params);
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning true lets the detector go on sending onScale for this gesture; false would
			// end it at once.
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}

	public HelpView(Context context) {
		super(context);
		this.setFocusable(true);
		@SuppressWarnings("deprecation")
		Display display = BART.BARTActivity.getWindowManager().getDefaultDisplay();
		viewWidth = display.getWidth();
		viewHeight = display.getHeight();
		horizontal = false;
		int title_padding = 10;
		
		// One params object with 10-pixel side margins is shared by every help item, so changing
		// it would affect all of them.
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		itemParams.setMargins(title_padding, 0, title_padding, 0);
		LinearLayout mLinearLayout = new LinearLayout(context);
		mLinearLayout.setBackgroundColor (Color.LTGRAY);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		
		mainTitle = new TextView(context);
		mainTitle.setLayoutParams(itemParams);
		mainTitle.setGravity (Gravity.LEFT);
		mainTitle.setBackgroundDrawable (Theme.makeTitleButtonDrawable ());
		mainTitle.setTextColor (Theme.colorTitleBarText);
		mainTitle.setTextSize (mainTitleTextSize);
		// The version shows name and code joined by a dot, with a trailing "s" when isStoreVersion
		// is false; name 1.2 and code 7 give "Version 1.2.7" or "Version 1.2.7s".
		mainTitle.setText(" " + BART.appName + " Help (" + "Version " + BART.appVersionName + "." + BART.appVersionCode + (BART.isStoreVersion(BART.BARTActivity) ? "" : "s") + ")");
		// Replaces the shared params so the main title spans the full width with no side margins.
		mainTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		boolean bBookApp = BART.bBookApp;
		// TextView mode builds four heading and body pairs (shortcuts, title bar, settings,
		// keyboard); each heading gets the title-bar drawable and colour and each body the theme's
		// text colours.
		if (bUsingTextViews) {
			title[0] = new TextView(context);
			title[0].setLayoutParams(itemParams);
			title[0].setGravity(Gravity.LEFT);
			title[0].setBackgroundDrawable(Theme.makeTitleButtonDrawable());
			title[0].setTextColor(Theme.colorTitleBarText);
			title[0].setTextSize(titleTextSize);
			String instructions = " Shortcuts";
			title[0].setText(instructions);
			title[0].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			mLinearLayout.addView(title[0]);
			helpText[0] = new TextView(context);
			helpText[0].setLayoutParams(itemParams);
			helpText[0].setGravity(Gravity.LEFT);
			helpText[0].setBackgroundColor(Theme.colorBackground);
			helpText[0].setTextColor(Theme.colorText);
			helpText[0].setTextSize(textSize);
			// Lines are added or dropped by the app flags: book apps name books instead of
			// translations, and bReducedMenu or bNoSearch leave out the entries for features they
			// hide.
			String hardCodedInstructions = "\u2022 Pinch or zoom the text to change the text size.\n" + "\u2022 Swipe left or right to switch between "
							+ (BART.bBookApp ? "books" : "translations")
							+ ".\n"
							+ (BART.bBookApp ? "" : BART.bReducedMenu ? ""
									: "\u2022 Tap a word to see the gloss for translations that have one.\n")
							+ "\u2022 Long press a word to do more.\n"
							+ "\u2022 Click with two fingers anywhere in the text to toggle split window.\n"
							+ "\u2022 Click with three fingers anywhere in the text to hide or show the navigation bar.\n"
							+ (BART.bReducedMenu ? "" : "\u2022 Long click with three fingers anywhere in the text to hide or show interlinear lines.\n")
							+ "\u2022 Click with four fingers anywhere in text to hide or show the player bar.\n"
							+ "\u2022 Click the back button to return to previous reference visited.\n"
							+ "\u2022 Long press the back button to exit.\n";
			helpText[0].setText(hardCodedInstructions);
			mLinearLayout.addView(helpText[0]);
	
			title[1] = new TextView(context);
			title[1].setLayoutParams(itemParams);
			title[1].setGravity(Gravity.LEFT);
			title[1].setBackgroundDrawable(Theme.makeTitleButtonDrawable());
			title[1].setTextColor(Theme.colorTitleBarText);
			title[1].setTextSize(titleTextSize);
			instructions = " Title Bar";
			title[1].setText(instructions);
			mLinearLayout.addView(title[1]);
			helpText[1] = new TextView(context);
			helpText[1].setLayoutParams(itemParams);
			helpText[1].setGravity(Gravity.LEFT);
			helpText[1].setBackgroundColor(Theme.colorBackground);
			helpText[1].setTextColor(Theme.colorText);
			helpText[1].setTextSize(textSize);
			// The title-bar text has separate book and translation versions because the title
			// bar's controls differ between the two app kinds.
			if (bBookApp) {
				hardCodedInstructions = "\u2022 Click the book code to select a different book.\n"
						+ "\u2022 Long press the book code to access the section outline index.\n"
						+ (BART.bNoSearch ? "" : "\u2022 Click the search icon to search.\n" + "\u2022 Long press the search button to go to a bookmark.\n")
						+ "\u2022 Click the heading to access the section outline index.\n"
						+ "\u2022 Click the reference list to select a new reference list.\n"
						+ "\u2022 Long press the reference list to work with reference lists.\n";
			} else {
				hardCodedInstructions = "\u2022 Click the translation to select a different translation.\n"
						+ "\u2022 Long press the translation to access the section outline.\n"
						+ (BART.bNoSearch ? "" : "\u2022 Click the search icon to search.\n" + "\u2022 Long press the search button to go to a bookmark.\n")
						+ "\u2022 Click the reference to go to a new reference.\n"
						+ "\u2022 Long press the reference to access a yearly reading schedule.\n"
						+ (BART.bReducedMenu ? "" : "\u2022 Click the verse list to select a new verse list.\n")
						+ (BART.bReducedMenu ? "" : "\u2022 Long press the verse list to work with verse lists.\n");
			}
			helpText[1].setText(hardCodedInstructions);
			mLinearLayout.addView(helpText[1]);
			
			title[2] = new TextView(context);
			title[2].setLayoutParams(itemParams);
			title[2].setGravity(Gravity.LEFT);
			title[2].setBackgroundDrawable(Theme.makeTitleButtonDrawable());
			title[2].setTextColor(Theme.colorTitleBarText);
			title[2].setTextSize(titleTextSize);
			hardCodedInstructions = " Settings Menu";
			title[2].setText(hardCodedInstructions);
			mLinearLayout.addView(title[2]);
			helpText[2] = new TextView(context);
			helpText[2].setLayoutParams(itemParams);
			helpText[2].setGravity(Gravity.LEFT);
			helpText[2].setBackgroundColor(Theme.colorBackground);
			helpText[2].setTextColor(Theme.colorText);
			helpText[2].setTextSize(textSize);
			hardCodedInstructions = "\u2022 Click a " + (bBookApp ? "book" : "translation") + " in the Settings view to select that " + (bBookApp ? "book" : "translation") + ".\n"
					+ "\u2022 Long press a " + (bBookApp ? "book" : "translation") + " in the Settings view to remove the " + (bBookApp ? "book" : "translation") + ".\n"
					+ "\u2022 Drag a " + (bBookApp ? "book" : "translation") + " up or down in the Settings view to rearrange the order of " + (bBookApp ? "books" : "translations") + ".\n"
					+ "\u2022 Changing the file storage location or audio file storage location " + "will move existing files to that location.\n"
					+ "   (Note: Files stored in the \"app file folder\" will be automatically removed when "
					+ "this app is uninstalled. Files stored in the \"" + BART.appName + "\" folders will not be "
					+ "removed even when installing this app.)\n";
			helpText[2].setText(hardCodedInstructions);
			mLinearLayout.addView(helpText[2]);
			
			title[3] = new TextView(context);
			title[3].setLayoutParams(itemParams);
			title[3].setGravity(Gravity.LEFT);
			title[3].setBackgroundDrawable(Theme.makeTitleButtonDrawable());
			title[3].setTextColor(Theme.colorTitleBarText);
			title[3].setTextSize(titleTextSize);
			instructions = " Keyboard Shortcuts";
			title[3].setText(instructions);
			mLinearLayout.addView(title[3]);
			helpText[3] = new TextView(context);
			helpText[3].setLayoutParams(itemParams);
			helpText[3].setGravity(Gravity.LEFT);
			helpText[3].setBackgroundColor(Theme.colorBackground);
			helpText[3].setTextColor(Theme.colorText);
			helpText[3].setTextSize(textSize);
			instructions = 
							"\u2022 'b' - Toggle display of Border\n" + 
							"\u2022 'd' - Download new " + (!BART.bBookApp ? "translations" : "books") + " and updates\n" + 
							"\u2022 'f' - Find\n" +  
							"\u2022 'g' - Toggle display of the Gloss\n" + 
							"\u2022 'h' - Help\n"  +
							(BART.bReducedMenu ? "" : "\u2022 'l' - Lists\n" ) +
							"\u2022 'm' - Menu\n" +
							"\u2022 'n' - Toggle display of the Navigation Bar\n" +
							"\u2022 'o' - Outline\n" +
							"\u2022 'p' - Toggle display of the Player Bar\n" +
							"\u2022 'q' - Quit\n" + 
							(BART.bReducedMenu ? "" : "\u2022 'r' - Go to a Reference\n" ) + 
							"\u2022 's' - Settings menu\n" + 
							"\u2022 'w' - Toggle split Window\n" +  
							"\u2022 'v' - View menu\n" + 
							"\u2022 '+','-' - Increase/decrease text size\n" + 
							(BART.bNoSearch ? "" : "\u2022 '0' - Go to the reference before the last search\n" ) +
							(BART.bReducedMenu ? "" : "\u2022 '1'-'9' - Go to a Bookmark\n" ) +
							"\u2022 <esc> Back\n" + 
							"\u2022 up/down arrows - Scroll up/down\n" + 
							"\u2022 <PageUp>/<PageDown> - Scroll to previous/next page\n" +
							"\u2022 left/right arrows - Go to previous/next " + (bBookApp ? "book" : "translation") + "\n" +
							(BART.bBookApp ? "" : "\u2022 shift <PageUp>/<PageDown> - Go to previous/next book\n") +
							"\u2022 shift up/down arrows - Go to previous/next chapter\n" +  
							(BART.bReducedMenu ? "": "\u2022 shift left/right arrows - Go to previous/next verse/line\n") + 
							"\u2022 ','/'.' - Go to the Previous/Next in the current list\n" + 
							"\u2022 <Space> - Toggle playing of audio\n" 
							;
			helpText[3].setText(instructions);
			mLinearLayout.addView(helpText[3]);
		} else {
			// WebView mode builds one HTML page covering the same four topics, plus swipe gestures
			// grouped by finger count.
			int color = Theme.colorText;
			String instructions = 
					"<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" /></head>"
					+ "<body><body style=\"color: rgb(" + ((color >> 16) & 0xff) + ", " + ((color >> 8) & 0xff) + ", " + (color & 0xff) + ");\">"
					+ "<h2>Gesture Shortcuts</h2>"
					+ "<ul>"
					+ "<li><b>One finger</b></li>"
					+ ((BART.bBookApp) ? "" : "<li>Tap a word to select the first word of a range.</li>")
					+ "<li>Long-click a word to select the last word of the range and perform an action.</li>"
					+ "<li>Swipe left or right to switch between " + (bBookApp ? "books" : "translations") + "</li>"
					+ "<li><b>Two fingers</b></li>"
					+ ((BART.bBookApp) ? "" : "<li>Click with two fingers anywhere in the text to toggle split-window.</li>")
					+ "<li>Pinch or zoom to change the text size.</li>"
					+ "<li><b>Three fingers</b></li>"
					+ "<li>Click with three fingers anywhere in the text to hide or show the navigation bar.</li>"
					+ (BART.bReducedMenu ? "" : "<li>Long click with three fingers anywhere in the text to hide or show interlinear lines.</li>")
					+ "<li>Three-finger swipe up or down to go to prev/next chapter.</li>"
					+ "<li>Three-finger swipe left or right to go to prev/next in list.</li>"
					+ "<li><b>Four fingers</b></li>"
					+ ((BART.bBookApp) ? "" : "<li>Click with four fingers anywhere in text to hide or show the player bar.</li>")
					;
			// Book apps get chapter-select and go-to-beginning swipes here, while other apps get
			// previous and next book.
			instructions += 
					((BART.bBookApp) ? "<li>Four-finger swipe up to select a chapter.</li><li>Four-finger swipe down to go to the beginning.</li>"
							: "<li>Four-finger swipe up or down to go to prev/next book.</li>")
					+ "<li><b>Back button</b></li>"
					+ "<li>Click the back button to return to previous reference visited.</li>"
					+ "<li>Long press the back button to exit the app.</li>"
					+ "</ul>"
					;
			// In the book branch the closing list tag comes inside the book string, and the other
			// branch adds its own, so each path closes the list exactly once.
			instructions += 
					"<h2>Title Bar</h2>"
					+ "<ul>"
							+ "<li>Click the " + (bBookApp ? "book code to select a different book." : "translation to select a different translation.") + "</li>"
							+ "<li>Long press the " + (bBookApp ? "book code" : "translation") + " to access the section outline" + (bBookApp ? " index." : ".") + "</li>"
							+ (BART.bNoSearch ? "" : "<li>Click the search icon to search.</li>" + "<li>Long press the search button to go to a bookmark.</li>")
							+ (bBookApp ? "<li>Click the heading to access the section outline index.</li>" : "")
							+ (bBookApp ? 	"<li>Click the reference list to select a new reference list.</li>" 
											+ 	"<li>Long press the reference list to work with reference lists.</li>" + "</ul>"
										: 	"<li>Click the reference to go to a new reference.</li>"
											+ 	"<li>Long press the reference to access a yearly reading schedule.</li>"
											+ (BART.bReducedMenu ? "" : "<li>Click the verse list to select a new verse list.</li>")
											+ (BART.bReducedMenu ? "" : "<li>Long press the verse list to work with verse lists.</li>")
											+ "</ul>")
							;
			instructions += "<h2>Settings Menu</h2>" + "<ul>"
					+ "<li>Click a " + (bBookApp ? "book" : "translation") + " in the Settings view to select that " + (bBookApp ? "book" : "translation") + ".</li>"
					+ "<li>Long press a " + (bBookApp ? "book" : "translation") + " in the Settings view to remove the " + (bBookApp ? "book" : "translation") + ".</li>"
					+ "<li>Drag a " + (bBookApp ? "book" : "translation") + " up or down in the Settings view to rearrange the order of " + (bBookApp ? "books" : "translations") + ".</li>"
					+ "<li>Changing the file storage location or audio file storage location " + "will move existing files to that location.</li>"
					+ "   (Note: Files stored in the \"app file folder\" will be automatically removed when "
					+ "this app is uninstalled. Files stored in the \"" + BART.appName + "\" folders will not be "
					+ "removed even when installing this app.)</li></ul>";
			instructions += 
					"<h2>Keyboard Shortcuts</h2>" + 
					"<ul>" + 
					"<li>'b' - Toggle display of Border</li>" + 
					"<li>'d' - Download new " + (!BART.bBookApp ? "translations" : "books") + " and updates</li>" + 
					"<li>'f' - Find</li>" +  
					"<li>'g' - Toggle display of the Gloss</li>" + 
					"<li>'h' - Help</li>" + 
					(BART.bReducedMenu ? "" : "<li>'l' - Lists</li>")+
					"<li>'m' - Menu</li>" +
					"<li>'n' - Toggle display of the Navigation Bar</li>" +
					"<li>'o' - Outline</li>" +
					"<li>'p' - Toggle display of the Player Bar</li>" +
					"<li>'q' - Quit</li>" + 
					(BART.bReducedMenu ? "" : "<li>'r' - Go to a Reference</li>") + 
					"<li>'s' - Settings menu</li>" + 
					"<li>'w' - Toggle split Window</li>" +  
					"<li>'v' - View menu</li>" +
					"<li>'+'/'-' - Increase/decrease text size</li>" +
					(BART.bNoSearch ? "" : "<li>'0' - Go to the reference before the last search</li>") +
					(BART.bReducedMenu ? "" : "<li>'1'-'9' - Go to a Bookmark</li>") +
					"<li>&lt;esc&gt; - Back</li>" + 
					"<li>up/down arrows - Scroll up/down</li>" + 
					"<li>&lt;PageUp&gt;/&lt;PageDown&gt; - Scroll to previous/next page</li>" +
					"<li>left/right arrows - Go to previous/next " + (bBookApp ? "book" : "translation") + "</li>" +
					(BART.bBookApp ? "" : "<li>shift &lt;PageUp&gt;/&lt;PageDown&gt; - Go to previous/next book</li>") +
					"<li>shift up/down arrows - Go to previous/next chapter</li>" +  
					(BART.bReducedMenu ? "": "<li>shift left/right arrows - Go to previous/next verse or line</li>") + 
					"<li>','/'.' - Go to the Previous/Next in the current list</li>" + 
					"<li>&lt;Space&gt; - Toggle playing of audio</li>" 
					+
					"</ul>" +
					"</body>";
			webView = new WebView(context);
			webView.setBackgroundColor(Theme.colorBackground);
			// The page is loaded from a string, with a web base URL that relative links in the
			// HTML would resolve against.
			webView.loadDataWithBaseURL("http://www.help-site.example/", instructions, "text/html", "utf-8", null);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			// Scripts and extra windows are turned off, so the page stays static HTML.
			webView.getSettings().setJavaScriptEnabled(false);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			webView.getSettings().setSupportMultipleWindows(false);
			// Zoom support is on but the on-screen controls are hidden, so text size is changed
			// only by pinching.
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			// Console messages from the page go to BART.msg; returning true marks them as handled
			// so the WebView does not log them itself.
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage cmsg) {
					BART.msg(cmsg.message());
					return true;
				}
			});
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Web links are loaded by hand in this same WebView and reported through
					// BART.msg; any other scheme returns false, leaving the WebView to handle it
					// by default.
					if ((url.startsWith("http:") || url.startsWith("https:")) ) {
						BART.msg("Handling " + url);
						view.loadUrl(url);
						return true;
					}
					return false;
				}
			});
			// In this mode the WebView is the only child under the main title, so all help content
			// scrolls inside it.
			mLinearLayout.addView(webView);
		}
		if (bUsingTextViews) {
			// Every touch goes through the detector before the children see it; a finger-down
			// clears bScaleDone, so each gesture starts fresh.
			verticalLayout = new LinearLayout(context) { // intercepts touches so the pinch gesture reaches the scale detector
				@Override
				public boolean dispatchTouchEvent(MotionEvent ev) {
					int action = ev.getAction();
					if (action == MotionEvent.ACTION_DOWN)
						bScaleDone = false;
					mScaleDetector.onTouchEvent(ev);
					// When the gesture did scale, the final up event is consumed so the children
					// do not also treat the end of a pinch as a tap or click.
					if (action == MotionEvent.ACTION_UP && bScaleDone) {
						bScaleDone = false; // turn the flag down
						return true; // and tell the OS you don't want to act upon the "up" after scale
					}
					return super.dispatchTouchEvent(ev);
				}
			};
			// The detector is made right after the layout whose touch method uses it; no touch can
			// arrive before setContentView attaches the layout, so the field is set in time.
			mScaleDetector = new ScaleGestureDetector(verticalLayout.getContext(), new ScaleListener());
	
			verticalLayout.setOrientation(LinearLayout.VERTICAL);
			// In TextView mode the help sections scroll inside a ScrollView while the main title
			// stays fixed above it.
			sv = new ScrollView(context);
			sv.setBackgroundColor(Color.LTGRAY);
			sv.addView(mLinearLayout);
			verticalLayout.addView(mainTitle);
			verticalLayout.addView(sv);
			// The constructor itself swaps the activity's content; this HelpView object is not
			// placed in that layout here.
			BART.BARTActivity.setContentView(verticalLayout);
		} else {
			// Same touch handling as in TextView mode; only the onScale branch that reacts differs
			// between the modes.
			verticalLayout = new LinearLayout(context) { // intercepts touches so the pinch gesture reaches the scale detector
				@Override
				public boolean dispatchTouchEvent(MotionEvent ev) {
					int action = ev.getAction();
					if (action == MotionEvent.ACTION_DOWN)
						bScaleDone = false;
					mScaleDetector.onTouchEvent(ev);
					if (action == MotionEvent.ACTION_UP && bScaleDone) {
						bScaleDone = false; // turn the flag down
						return true; // and tell the OS you don't want to act upon the "up" after scale
					}
					return super.dispatchTouchEvent(ev);
				}
			};
			mScaleDetector = new ScaleGestureDetector(verticalLayout.getContext(), new ScaleListener());
	
			verticalLayout.setOrientation(LinearLayout.VERTICAL);
			verticalLayout.addView(mainTitle);
			// Without a ScrollView, the WebView does its own scrolling beneath the fixed title.
			verticalLayout.addView(mLinearLayout);
			BART.BARTActivity.setContentView(verticalLayout);
			// Read only after the WebView is built and attached, so onScale's base is the
			// WebView's actual zoom instead of the field's starting value.
			textZoom = webView.getSettings().getTextZoom();
		}
	}

	/**
	 * Shows an HTML page (a version's about page) in a dialog: the page in the theme's text colour
	 * on its background, its links relative to folder. Back or a tap closes it.
	 */
	static void showPage(java.io.File folder, String html) {
		// Built on BART.currentActivity, not on the activity the constructor uses, so the dialog
		// opens over whichever activity is current.
		final Dialog dialog = new Dialog(BART.currentActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView page = new WebView(BART.currentActivity);
		page.setBackgroundColor(Theme.colorBackground);
		// A style rule is put before the given HTML so the text uses the theme colour; masking
		// with 0xffffff drops alpha, so 0xFF336699 gives #336699. The folder's URI is the base, so
		// relative links and images load from that folder.
		page.loadDataWithBaseURL(folder.toURI().toString(), String.format("<style>body{color:#%06x}</style>", Theme.colorText & 0xffffff) + html,
				"text/html", "utf-8", null);
		// A tap is reported on finger-up without a scroll in between, so drags that scroll the
		// page do not close the dialog.
		final GestureDetector taps = new GestureDetector(BART.currentActivity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				dialog.dismiss();
				return true;
			}
		});
		// Taps anywhere on the dialog close it; the page still gets each touch, so it scrolls
		FrameLayout frame = new FrameLayout(BART.currentActivity) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				// The tap detector sees each event first, then the page gets it too; returning
				// true claims the whole touch sequence for the frame even if the page ignores it.
				taps.onTouchEvent(ev);
				super.dispatchTouchEvent(ev);
				return true;
			}
		};
		// The frame and the page share the theme background, so no other colour shows around a
		// short page.
		frame.setBackgroundColor(Theme.colorBackground);
		frame.addView(page);
		dialog.setContentView(frame);
		// Half the screen's height, as the app's other text dialogs (DefnView); the page scrolls in it
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, BART.currentActivity.getResources().getDisplayMetrics().heightPixels / 2);
		dialog.show();
	}
}
