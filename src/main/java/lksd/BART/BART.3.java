package lksd.BART;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * The activity and its views are held in static fields so other classes can reach them without
 * passing references around.
 */
public class BART extends Activity {
  public static BART BARTActivity;
  public static SplitPaneLayout splitLayout;
  public static MainView mainView;
  public static MainView mainViewLower;
  public static NavigationBar navigationBar;

  public static TitleBar titleBar;
  public static TextBorder borderLayout, borderLayoutLower;

  public static boolean bCloseViewDrawerAutomatically;

  public DrawerLayout mDrawerLayout;
  public ListView mDrawerListLeft;

  public static LinearLayout drawerCustomHeadersLeft;
  public static LinearLayout drawerCustomFootersLeft;

  public ListView mDrawerVerseListList;

  public int currentView = 0;
  public View currView = null;
  public int currentDrawer;

  public static RelativeLayout mainDrawerView;
  
  public static boolean   bBookApp;
  public static boolean   bFullScreen = false;
  public static boolean   bDisplayNavigation = false;
  public static boolean   bDisplayPlayer = false;
  public static float     mDisplayDensity = 1f;

  public static boolean  bDownloading = false;             // is currently downloading updates
  public static boolean  requestingUpdate;
  
  public boolean bSetVersionListDrawerNeeded;
  public boolean bSetVerseListDrawerNeeded;
  public static boolean bReducedMenu;
  public static boolean bSplitLayout = true;
  public static boolean bLastTouchedMain = true;
  
  public static String[] versionName = {};

  public static Map<String, ArrayList> tagList = new HashMap<>();
  public static String currentList = "";

  public void clickViewMenuItem(int position) {
    String tTitle;
    MainView theMainView;

    // Titles are looked up at position + 1, so callers pass an index one below the adapter item to
    // act on.
    int nPosition = position + 1;
    debug(BART.class.getName(), "Selected item "+nPosition, Level.INFO);
    // Close the drawer if requested
    if (bCloseViewDrawerAutomatically) mDrawerLayout.closeDrawer(mDrawerListLeft);
    
    // Per-version display options go to the lower pane only when the screen is split and the lower
    // pane was touched last.
    if (bSplitLayout && !bLastTouchedMain)
      theMainView = mainViewLower;
    else
      theMainView = mainView;
        
    tTitle = ((ObjectDrawerItem) mDrawerListLeft.getAdapter().getItem(nPosition)).name;
    // Items are matched by label prefix, so renaming a drawer label silently disables its branch;
    // an unmatched title does nothing.
    if (tTitle.startsWith("Full Screen")) {
      bFullScreen = !bFullScreen;
      SetMainViewWithToolBars();
      WriteOptions();
      ((ObjectDrawerItem) mDrawerListLeft.getAdapter().getItem(nPosition)).checked = bFullScreen;
    }
    else
    if (tTitle.startsWith("Split Screen")) {
      bSplitLayout = !bSplitLayout;
      // Turning the split on reapplies the lower pane's version; turning it off stops any verse
      // playback first.
      if (bSplitLayout) {
        mainViewLower.version.setVersion();
      }
      else 
      if (Player.myMediaPlayer != null && Player.myMediaPlayer.isPlaying()) {
        Player.stopVerse();
      }
      SetMainViewWithToolBars();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Navigation Bar")) {
      bDisplayNavigation = !bDisplayNavigation;
      SetMainViewWithToolBars();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Player Bar")) {
      bDisplayPlayer = !bDisplayPlayer;
      SetMainViewWithToolBars();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Paragraph Mode")) {
      // Each display toggle sets changedFontSize and setVerse before reDraw so the redraw picks
      // them up, then saves the options.
      InterDisplay.ensureValidInterDisplay(theMainView.version).bDisplayParagraphs ^= true;
      theMainView.changedFontSize = true;      
      theMainView.setVerse = true;
      theMainView.reDraw();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Border")) {
      InterDisplay.ensureValidInterDisplay(theMainView.version).bDisplayBorder ^= true;
      theMainView.changedFontSize = true;      
      theMainView.setVerse = true;
      // Gaps are recomputed before the border of the matching pane is set, and both come before
      // the redraw.
      theMainView.setGaps();
      if (bSplitLayout && !bLastTouchedMain)
        borderLayoutLower.setBorder(theMainView.version);
      else
        borderLayout.setBorder(theMainView.version);
      theMainView.reDraw();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Introductions")) {
      InterDisplay.ensureValidInterDisplay(theMainView.version).bDisplayIntroductions ^= true;
      theMainView.changedFontSize = true;      
      theMainView.setVerse = true;
      theMainView.reDraw();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Interlinear")) {
      InterDisplay.ensureValidInterDisplay(theMainView.version).bDisplayInterlinear ^= true;
      theMainView.changedFontSize = true;      
      theMainView.setVerse = true;
      theMainView.reDraw();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Gloss")) {
     
      InterDisplay id = InterDisplay.ensureValidInterDisplay(theMainView.version);
      // Without full parsing, this item flips the interlinear line instead and forces gloss on, so
      // gloss shows whenever interlinear is shown.
      if (theMainView.version.bFullParsing) {
        id.bDisplayGloss = !id.bDisplayGloss;
      }
      else {
        id.bDisplayInterlinear = !id.bDisplayInterlinear;
        id.bDisplayGloss = true;
      }

      theMainView.changedFontSize = true;
      theMainView.setVerse = true;
      theMainView.reDraw();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Strongs Number")) {
      InterDisplay.ensureValidInterDisplay(theMainView.version).bDisplayStrongs ^= true;
      theMainView.changedFontSize = true;
      theMainView.setVerse = true;
      theMainView.reDraw();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Transliteration")) {
      InterDisplay.ensureValidInterDisplay(theMainView.version).bDisplayTranslit ^= true;
      theMainView.changedFontSize = true;      
      theMainView.setVerse = true;
      theMainView.reDraw();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Grammatical Parsing")) {
      InterDisplay.ensureValidInterDisplay(theMainView.version).bDisplayParse ^= true;
      theMainView.changedFontSize = true;
      theMainView.setVerse = true;
      theMainView.reDraw();
      WriteOptions();
    }
    else
    if (tTitle.startsWith("Word Root")) {
      InterDisplay.ensureValidInterDisplay(theMainView.version).bDisplayWordRoot ^= true;
      theMainView.changedFontSize = true;      
      theMainView.setVerse = true;
      theMainView.reDraw();
      WriteOptions();
    }
  }
    
  public static void returnToMainView() {
    try {
      // Only a secondary view (currentView other than 0) is hidden and disabled; the main view is
      // never hidden here.
      if (BARTActivity.currView != null && BARTActivity.currentView != 0) {
        BARTActivity.currView.setVisibility(View.GONE);
        BARTActivity.currView.setEnabled(false);
      }
      // The main drawer view is stored as currView so the next call treats it as the main view.
      BARTActivity.setContentView(BARTActivity.currView = BART.mainDrawerView);
      BARTActivity.currentView = 0;
      // The lower pane is redrawn only while split, since it is not shown otherwise.
      if (bSplitLayout) {
        splitLayout.invalidate();
        mainViewLower.reDraw();
      }
      mainView.reDraw();
      // Drawer rebuilds that could not run earlier because the list view was missing are done
      // here, and each flag is cleared only after its rebuild.
      if (BARTActivity.bSetVersionListDrawerNeeded) {
        BARTActivity.setVersionListDrawer();
        BARTActivity.bSetVersionListDrawerNeeded = false;
      }        
      if (BARTActivity.bSetVerseListDrawerNeeded) {
        BARTActivity.setVerseListDrawer();
        BARTActivity.bSetVerseListDrawerNeeded = false;
      }
      WriteOptions();
      VerseListRow.otherVersion = null;
    }
    catch (Exception e) {
      debugExceptionWithStackTrace("BART returnToMainView", e);
    }
  }

  // returns true if an installer package is recorded for this app
  public static boolean isStoreVersion(Context context) {
    boolean bStoreVersion = false;
    try {
      // Any Throwable, including a null installer name, yields false.
      bStoreVersion = !TextUtils.isEmpty(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
}
    catch (Throwable e) {}
    return bStoreVersion;
  }

  
  public void clickVersionListMenuItem(int nPosition) {
    debug(BART.class.getName(), "Selected version item "+nPosition, Level.INFO);
              
    mDrawerListLeft.setSelection(nPosition);
    mDrawerLayout.closeDrawer(mDrawerListLeft);
  
    // Position 0 is ignored even when the list has no header views.
    if (nPosition == 0) return;
    if (nPosition < mDrawerListLeft.getHeaderViewsCount()) return;              // clicked on header

    // Example: with 1 header and 3 versions, positions 1 to 3 map to versions 0 to 2 and position
    // 4 is the download footer.
    int num = nPosition-mDrawerListLeft.getHeaderViewsCount();
    if (num >= versionName.length) {
      requestingUpdate = true;
      // While a download is running, the update list is opened with request code 2 instead of
      // starting a second fetch.
      if (bDownloading) {
        Intent updateIntent = new Intent(BARTActivity, UpdateListActivity.class);
        BARTActivity.startActivityForResult(updateIntent, 2);
      }
      else {
        new GetUpdates().execute();              }
    
      if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
        mDrawerLayout.closeDrawer(mDrawerListLeft);
      }      
      return;
    }
    
    // The position is saved before the version changes so it can be restored after the switch.
    BART.saveCurrentPosn();
    // Unlike the view menu, the target pane here depends on bLastTouchedMain alone, not on
    // bSplitLayout.
    if (bLastTouchedMain) {
      mainView.version.version = versionName[num];
      debug(BART.class.getName(), "Switching upper version "+mainView.curBookStr+" "+mainView.curChap+":"+mainView.curVerse, Level.INFO);
      mainView.version.setVersion();
      navigationBar.setIcons(mainView.version.bBook);
      TitleBar.titleRef.setText(mainView.ref);
    }
    else {
      mainViewLower.version.version = versionName[num];
      debug(BART.class.getName(), "Switching lower version "+mainViewLower.curBookStr+" "+mainViewLower.curChap+":"+mainViewLower.curVerse, Level.INFO);
      mainViewLower.version.setVersion();
      navigationBar.setIcons(mainViewLower.version.bBook);
      TitleBar.titleRef.setText(mainViewLower.ref);
    }
  }
  
  void setVersionListDrawer() {
    Log.i("setVersionListDrawer","setVersionListDrawer Enter");
    mDrawerListLeft = (ListView) findViewById(R.id.left_drawer_list); 
    // The rebuild is deferred to returnToMainView when this layout lacks the list.
    if (mDrawerListLeft == null) {
      bSetVersionListDrawerNeeded = true;
      return;
    }
    // Headers and footers are cleared on each call so repeated calls do not stack them.
    drawerCustomHeadersLeft.removeAllViews();
    drawerCustomFootersLeft.removeAllViews();
    TextView textDrawerHeader = new TextView(BARTActivity);
    textDrawerHeader.setTextSize(20);
    textDrawerHeader.setPadding(20, 0, 0, 0);
    textDrawerHeader.setTextColor(Color.WHITE);
    textDrawerHeader.setText( bBookApp ? "Choose a Book" : "Choose a Translation");
    textDrawerHeader.setClickable(false);
    drawerCustomHeadersLeft.addView(textDrawerHeader);
        
    String[] vl = getFullVersionList();
    // getFullVersionList must not return more entries than versionName holds.
    ObjectDrawerItem[] drawerItem = new ObjectDrawerItem[versionName.length];
    for (int i=0; i<vl.length; i++) {
      drawerItem[i] = new ObjectDrawerItem(-1, vl[i]);
    }        
      
    TextView textDrawerFooter = new TextView(BARTActivity);
    textDrawerFooter.setTextSize(20);
    textDrawerFooter.setPadding(20, 0, 0, 0);
    textDrawerFooter.setTextColor(Color.WHITE);
    textDrawerFooter.setText( bBookApp ? "Download New Books" : "Download New Translations");
    textDrawerFooter.setClickable(false);
    drawerCustomFootersLeft.addView(textDrawerFooter);

    // Set the adapter for the list view
    DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(this,
      R.layout.listview_item_row_icon, drawerItem); 
     
    mDrawerListLeft.setAdapter(adapter);
    // Set the list's click listener
    mDrawerListLeft.setOnItemClickListener(new DrawerVersionListItemClickListener());
    
    mDrawerLayout.openDrawer(mDrawerListLeft);
    // Opening the drawer records it as the version list drawer.
    currentDrawer = 2;
    Log.i("setVersionListDrawer","setVersionListDrawer Exit");
  }
  
    
  void setVerseListDrawer() {
    mDrawerVerseListList = (ListView) findViewById(R.id.right_drawer_list); 
    TextView textDrawerHeader, textDrawerFooter;
    // With the reduced menu the drawer is never built, and no deferred rebuild is flagged.
    if (BART.bReducedMenu) return;
    
    if (mDrawerVerseListList == null) {
      bSetVerseListDrawerNeeded = true;
      return;
    }
    
    // Headers and footers are added only when missing, so repeated calls keep exactly one of each.
    if (mDrawerVerseListList.getHeaderViewsCount() <= 0) {
      textDrawerHeader = new TextView(BARTActivity);
      textDrawerHeader.setTextSize(20);
      textDrawerHeader.setPadding(20, 0, 0, 0);
      textDrawerHeader.setTextColor(Color.WHITE);
      textDrawerHeader.setText(BART.bBookApp ? "Reference Lists" : "Verse Lists");
      textDrawerHeader.setClickable(false);
      mDrawerVerseListList.addHeaderView(textDrawerHeader);
        
    }
    
    int selected = 0;
    int num;
    ObjectDrawerItem[] drawerItem = new ObjectDrawerItem[tagList.size()];
    
    // Lists are sorted by name here and in clickVerseListMenuItem so drawer indices mean the same
    // list in both.
    ArrayList<String> list = new ArrayList<String>(tagList.keySet());
    Collections.sort(list);
    
    num = 0;
    for (String tag: list) {
      // When no list is current, the first list in sorted order becomes current.
      if (BART.currentList.equals("") && num == 0) {
        BART.currentList = tag;
        BART.titleBar.setListSelection();
      }
      if (BART.currentList.equals(tag)) selected = num;
      drawerItem[num++] = new ObjectDrawerItem(-1, tag);
    }

    // Example: a display density of 2.0 gives 20 px of vertical padding.
    int textPadding = (int) (10.0F * mDisplayDensity);
    // Footers are added by count, giving the fixed order Edit, New, Copy, Remove, Sort, Create
    // highlight, Create notes, which must match the switch in clickVerseListMenuItem. On later
    // calls only the labels that name the current list are refreshed.
    if (mDrawerVerseListList.getFooterViewsCount() <= 0) {
      footerEditList = new TextView(BARTActivity);
      footerEditList.setTextSize(20);
      footerEditList.setPadding(20, textPadding, 0, textPadding);
      footerEditList.setTextColor(Color.WHITE);
      footerEditList.setText("Edit list "+currentList);
      footerEditList.setClickable(false);
      mDrawerVerseListList.addFooterView(footerEditList);
    }
    else {
      if (footerEditList != null)
        footerEditList.setText("Edit list "+currentList);
    }
    if (mDrawerVerseListList.getFooterViewsCount() <= 1) {
      textDrawerFooter = new TextView(BARTActivity);
      textDrawerFooter.setTextSize(20);
      textDrawerFooter.setPadding(20, textPadding, 0, textPadding);
      textDrawerFooter.setTextColor(Color.WHITE);
      textDrawerFooter.setText("New list");
      textDrawerFooter.setClickable(false);
      mDrawerVerseListList.addFooterView(textDrawerFooter);
    }
    if (mDrawerVerseListList.getFooterViewsCount() <= 2) {
      footerCopyList = new TextView(BARTActivity);
      footerCopyList.setTextSize(20);
      footerCopyList.setPadding(20, textPadding, 0, textPadding);
      footerCopyList.setTextColor(Color.WHITE);
      footerCopyList.setText("Copy list "+currentList);
      footerCopyList.setClickable(false);
      mDrawerVerseListList.addFooterView(footerCopyList);
    }
    else {
      if (footerCopyList != null)
        footerCopyList.setText("Copy list "+currentList);
    }
    if (mDrawerVerseListList.getFooterViewsCount() <= 3) {
      footerRemoveList = new TextView(BARTActivity);
      footerRemoveList.setTextSize(20);
      footerRemoveList.setPadding(20, textPadding, 0, textPadding);
      footerRemoveList.setTextColor(Color.WHITE);
      footerRemoveList.setText("Remove list "+currentList);
      footerRemoveList.setClickable(false);
      mDrawerVerseListList.addFooterView(footerRemoveList);
    }
    else {
      if (footerRemoveList != null)
        footerRemoveList.setText("Remove list "+currentList);
    }
    if (mDrawerVerseListList.getFooterViewsCount() <= 4) {
      footerSortList = new TextView(BARTActivity);
      footerSortList.setTextSize(20);
      footerSortList.setPadding(20, textPadding, 0, textPadding);
      footerSortList.setTextColor(Color.WHITE);
      footerSortList.setText("Sort list "+currentList);
      footerSortList.setClickable(false);
      mDrawerVerseListList.addFooterView(footerSortList);
    }
    else {
      if (footerSortList != null)
        footerSortList.setText("Sort list "+currentList);
    }
    if (mDrawerVerseListList.getFooterViewsCount() <= 5) {
      textDrawerFooter = new TextView(BARTActivity);
      textDrawerFooter.setTextSize(20);
      textDrawerFooter.setPadding(20, textPadding, 0, textPadding);
      textDrawerFooter.setTextColor(Color.WHITE);
      textDrawerFooter.setText("Create highlight list");
      textDrawerFooter.setClickable(false);
      mDrawerVerseListList.addFooterView(textDrawerFooter);
    }

    if (mDrawerVerseListList.getFooterViewsCount() <= 6) {
      textDrawerFooter = new TextView(BARTActivity);
      textDrawerFooter.setTextSize(20);
      textDrawerFooter.setPadding(20, textPadding, 0, textPadding);
      textDrawerFooter.setTextColor(Color.WHITE);
      textDrawerFooter.setText("Create notes list");
      textDrawerFooter.setClickable(false);
      mDrawerVerseListList.addFooterView(textDrawerFooter);
    }

    
    // Set the adapter for the list view
    DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(this,
      R.layout.listview_item_row_icon, drawerItem); 
        
    mDrawerVerseListList.setAdapter(adapter);
    // The tick goes on the current list, or on the first list when the current one is not found.
    adapter.SetChecked(selected,true);
    
    // Set the list's click listener
    mDrawerVerseListList.setOnItemClickListener(new DrawerVerseListItemClickListener());
  }

  private class DrawerVerseListItemClickListener implements ListView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

      clickVerseListMenuItem(position);              
      // The drawer is rebuilt after each click so footer labels show the newly chosen list.
      setVerseListDrawer();
    }
  }

  private class DrawerVersionListItemClickListener implements ListView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

      clickVersionListMenuItem(position);              
    }
  }

  public void clickVerseListMenuItem(int nPosition) {
    debug(BART.class.getName(), "Selected verse list item "+nPosition, Level.INFO);
    
    mDrawerVerseListList.setSelection(nPosition);
    mDrawerLayout.closeDrawer(mDrawerVerseListList);
    
    // Unlike the version list, position 0 is not skipped unless it is a header.
    if (nPosition < mDrawerVerseListList.getHeaderViewsCount()) return;              // clicked header
    
    String theList = "";
    int num = nPosition-mDrawerVerseListList.getHeaderViewsCount();
    // Example: with 1 header and 3 lists, position 4 gives num 3 and num2 0, which is the Edit
    // list footer.
    if (num >= tagList.size()) {
      int num2 = num - tagList.size();
      switch (num2) {
      // Case numbers follow the footer order added in setVerseListDrawer.
      case 0:
        BARTActivity.currView = new TagListView(BARTActivity);
        BARTActivity.currentView = 7;
        break;
      case 1:
        createNewList(null);
        break;
      case 2:
        copyList(null);
        break;
      case 3:
        removeList(null);
        break;
      // These actions change the set of lists or their contents, so the drawer is rebuilt at once.
      case 4:
        sortList();
        setVerseListDrawer();
        break;
      case 5:
        createHighlightVerseList();
        setVerseListDrawer();
        break;
      case 6:            // notes
        createNotesVerseList();
        setVerseListDrawer();
        break;
      default:
        break;
      }
      mDrawerLayout.closeDrawer(mDrawerVerseListList);
      return;
    }
    
    int idx = 0;
    ArrayList<String> list = new ArrayList<String>(tagList.keySet());
    Collections.sort(list);
    // The sorted walk maps num back to a list name; num is below tagList.size() here, so a match
    // is always found.
    for (String tag: list) {
      if (idx++ == num) {
        theList = tag;
        break;
      }
    }
    // Choosing a list redraws the main view, updates the title bar and saves the choice.
    currentList = theList;
      
    setVerseListDrawer();
    mainView.reDraw();
    titleBar.setListSelection();
    WriteOptions();
  }

  TextView footerEditList, footerCopyList, footerRemoveList, footerSortList;

}
