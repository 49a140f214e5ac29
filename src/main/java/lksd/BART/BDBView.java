package lksd.BART;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class BDBView extends ScrollView {
  public BDBView(Context context, String sText, int width, int height) {
    super(context);

    viewWidth = width;
    viewHeight = height;
    
    // The view last touched, main or lower, is chosen now and kept for the link handler.
    MainView activeMainView = (BART.bLastTouchedMain ? BART.mainView : BART.mainViewLower);
    
    setVerticalScrollBarEnabled(true);
    setScrollContainer(true);

// for webview 
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 100); // this scrolls long text

    // Only the first "<div>" gets white text, so the theme colour depends on the entry's opening
    // div.
    if (Theme.colorTheme.equals("Black"))
      sText = sText.replaceFirst("<div>", "<div style=\"color: white;\">");

    WebView wv = new WebView(context);

    wv.setLayoutParams(params);
    wv.setBackgroundColor(Theme.colorBackground);
    wv.loadDataWithBaseURL("", sText, "text/html", "utf-8", null);
    wv.getSettings().setJavaScriptEnabled(false);    
    wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
    wv.getSettings().setSupportMultipleWindows(false);
    wv.getSettings().setSupportZoom(true);
    wv.setVerticalScrollBarEnabled(false);
    wv.setHorizontalScrollBarEnabled(false);

// set webview onclick processing for links
    final MainView currentView = activeMainView;
    wv.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("bible://")) {
          String[] sEntries = url.substring(8).split("\\.");        // substring removes "bible://"
          String sBook = sEntries[0];
          int nChapter = Integer.parseInt(sEntries[1]);
          int nVerse = Integer.parseInt(sEntries[2]);
          // The current position is saved before the jump, so it still holds the place the reader
          // left.
          BART.saveCurrentPosn();
          currentView.tryGoToRef(sBook, nChapter, nVerse);
          currentView.reDraw();     

          Intent intent = new Intent();
          activity.setResult(Activity.RESULT_OK, intent);
          activity.finish();
          return true;
        } else 
        if (url.startsWith("http:") || url.startsWith("https:")) {
          BART.msg("Ignoring " + url);
          return true;                      // do nothing for web page links
        } else {        // let webview process
          return false; 
        }
      }
    });
    addView(wv);
    
    setBackgroundColor(Theme.colorBackground);
  }
  
  public Activity activity = null;

  int viewWidth = 0;
  int viewHeight = 0;
  
}
