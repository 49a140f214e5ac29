/*
 * Starts BART on five sample versions, with KJV in the upper pane and WEB in the lower, and drives
 * the title bar, navigation bar, drawers, split screen and keys by clicks, touches and key events.
 * The tests then check the static fields, the shown text, dialogs and the options file. find,
 * which SearchTest also uses, locates a shown TextView by its exact text, and clickRow picks a
 * drawer row by name. flag and saved map each View menu name to the field it toggles and to the
 * options text that should record it. Because BART's state lives in statics, startOnSampleVersions
 * resets it before every test.
 */
package lksd.BART;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.SampleVersions;

/**
 * The title bar, navigation bar, split screen, drawers and keys, through BART on the sample
 * versions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleBarTest {
    BART app;

    @Before
    public void startOnSampleVersions() throws Exception {
        // BART keeps its state in statics, which outlive an activity
        BART.bLastTouchedMain = true;
        BART.backArray.clear();
        // Per-version display settings such as the border would otherwise carry over from an
        // earlier test.
        BART.interDisplayMap.clear();
        BART.currentList = "";
        SampleVersions.write(Device.appFolder(), "KJV", "WEB", "GNT", "HEB", "IMI");
        // VersionLower gives the lower pane WEB, which the split-screen tests expect when the
        // lower pane is touched.
        Device.writeOptions("VersionNames=KJV,WEB,GNT,HEB,IMI", "Version=KJV", "VersionLower=WEB",
                "CurrentVerse=Gen 1:1", "LastUpdate=" + System.currentTimeMillis());
        app = Device.start();
        Device.settle();
    }


    /**
     * Reads from BART.root, wherever the options currently live.
     */
    static String options() throws Exception {
        return new String(Files.readAllBytes(new File(BART.root, "BART.opt").toPath()));
    }

    // the shown view under v whose text is exactly s
    static TextView find(View v, String s) {
        // Hidden views are skipped even when their text matches. The search is depth-first, and
        // the first match wins.
        if (v instanceof TextView && v.isShown() && s.equals(((TextView) v).getText().toString()))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), s);
                if (found != null) return found;
            }
        return null;
    }

    // clicks the row of a drawer list named s, as a finger does
    void clickRow(ListView list, String s) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) instanceof ObjectDrawerItem && s.equals(((ObjectDrawerItem) a.getItem(i)).name)) {
                list.performItemClick(null, i, i);
                Device.settle();
                return;
            }
        fail("no row " + s);
    }


    /**
     * One gesture at a fixed x: down at y, a single move to toY at 50 ms, up at 100 ms. When y
     * equals toY it acts as a tap.
     */
    void touch(View v, float x, float y, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
        Device.settle();
    }

    @Test
    public void versionDrawerSwitchesTheUpperPaneAndTheTitleBarShowsIt() throws Exception {
        assertEquals("KJV", BART.mainView.version.version);
        find(BART.titleBar, "KJV").performClick();
        ListView versions = app.mDrawerListLeft;
        // Row 0's view is a ViewGroup whose first child carries the drawer's heading.
        assertEquals("Choose a Translation", ((TextView) ((ViewGroup) versions.getAdapter().getView(0, null, versions)).getChildAt(0)).getText());
        clickRow(versions, versionRow("WEB"));

        assertEquals("WEB", BART.mainView.version.version);
        assertNotNull("the title bar shows the version", find(BART.titleBar, "WEB"));
    }

    // the version list names a version with its description after the code
    String versionRow(String code) {
        for (String row : app.getFullVersionList())
            if (row.startsWith(code)) return row;
        throw new AssertionError("no version " + code);
    }

    @Test
    public void titleBarControlsOpenTheirScreensAndABookShowsItsHeading() {
        TitleBar.titleRef.performClick();
        assertEquals("go to a reference", 1, app.currentView);
        BART.returnToMainView();    // the picker's screen covers the title bar
        TitleBar.titleRef.performLongClick();
        assertEquals("reading schedule", 10, app.currentView);
        BART.returnToMainView();    // the schedule's screen covers the title bar
        find(BART.titleBar, "KJV").performLongClick();
        assertEquals("outline", 12, app.currentView);
        BART.returnToMainView();    // the outline's screen covers the title bar
        find(BART.titleBar, "History").performLongClick();
        assertEquals("list editor", 7, app.currentView);
        BART.returnToMainView();    // the list editor's screen covers the title bar
        app.currentView = 0;
        find(BART.titleBar, "History").performClick();
        assertEquals("History", ((ObjectDrawerItem) app.mDrawerVerseListList.getAdapter().getItem(1)).name);
        for (int i = 0; i < 40; i++) {   // frames of the drawer's animation
            Device.idle(16);
            app.mDrawerLayout.computeScroll();
        }
        assertTrue(app.mDrawerLayout.isDrawerOpen(app.mDrawerVerseListList));
        View search = null;
        for (int i = 0; i < BART.titleBar.getChildCount(); i++)
            if ("Search".equals(BART.titleBar.getChildAt(i).getContentDescription())) search = BART.titleBar.getChildAt(i);
        search.performLongClick();
        assertTrue("bookmarks", ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // a book: its chapter title in place of the reference, the outline from it, book buttons
        find(BART.titleBar, "KJV").performClick();
        clickRow(app.mDrawerListLeft, versionRow("IMI"));
        Device.idle(500);
        assertNotNull(find(BART.titleBar, "IMI"));
        // Moves the IMI book from chapter 1 to chapter 2.
        find(BART.navigationBar, "Chap \u203a").performClick();
        Device.settle();
        assertNotNull(find(BART.navigationBar, "Chap #"));
        Version imi = BART.mainView.version;
        // Index 1 holds the first verse of chapter 2, the chapter just shown.
        int chapter2 = imi.chapToVerse[1];
        int[] heading = TitleBar.titleRef.words;
        assertTrue(heading != null && heading.length > 3);
        // The title shows the chapter's heading as word indices, starting with the first word of
        // that chapter's first verse.
        assertEquals(imi.getWordFromCache(Verse.getVerseFromCache(imi, chapter2).firstWd, chapter2).wordInx, heading[0]);
        TitleBar.titleRef.performClick();
        assertEquals(12, app.currentView);
    }

    @Test
    public void aRightToLeftBookDrawsEachWordOfItsHeadingOnceAndTheTriangleAfresh() throws Exception {
        // IMI read right to left, its chapter 1 title "1. Of the imitation of Christ, and ..." with
        // "Of" and "of" (words 13 and 16, 6-byte records) made the marks that open and close a
        // left-to-right run
        File imi = new File(Device.appFolder(), "IMIVersion.txt");
        Files.write(imi.toPath(), new String(Files.readAllBytes(imi.toPath())).replace("RTL=false", "RTL=true").getBytes());
        try (RandomAccessFile inx = new RandomAccessFile(new File(Device.appFolder(), "IMIWordInx"), "rw")) {
            // Offsets are word number times record size: 13 * 6 = 78 and 16 * 6 = 96. Each
            // writeShort replaces the first two bytes of that record.
            inx.seek(13 * 6);
            inx.writeShort(0xFFFD);
            inx.seek(16 * 6);
            inx.writeShort(0xFFFE);
        }
        find(BART.titleBar, "KJV").performClick();
        clickRow(app.mDrawerListLeft, versionRow("IMI"));
        find(BART.navigationBar, "Chap \u203a").performClick();
        Device.settle();
        int[] heading = TitleBar.titleRef.words;
        List<String> drawn = new ArrayList<>();
        // The Canvas subclass records each string passed to drawText instead of drawing it, so the
        // order and count of drawn words can be checked.
        TitleBar.titleRef.draw(new Canvas(Bitmap.createBitmap(TitleBar.titleRef.getWidth(), TitleBar.titleRef.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        assertEquals(List.of("1.", "imitation", "the", "Christ,", "and"), drawn.subList(0, 5));
        // The heading's words less the two mark words, so each other word is drawn exactly once.
        assertEquals("each word once, no mark", heading.length - 2, drawn.size());

        // the triangle beside the version, drawn again with the bar at half its height
        View triangle = BART.titleBar.getChildAt(1);
        int w = triangle.getWidth(), h = triangle.getHeight();
        // Lays the triangle out at half its height while the bitmap stays full size. For h = 100,
        // y = 30 lies inside the new half and y = 60 lies below it.
        triangle.layout(triangle.getLeft(), 0, triangle.getRight(), h / 2);
        Bitmap shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        triangle.draw(new Canvas(shown));
        assertNotEquals("the triangle", 0, shown.getPixel(w / 2, h * 3 / 10));
        assertEquals("nothing left of the one at full height", 0, shown.getPixel(w / 2, h * 3 / 5));
    }

    @Test
    public void splitScreenShowsBothPanesTheSplitterMovesAndATouchPicksThePane() throws Exception {
        // An 8x8 PNG named for WEB gives the lower pane a border file to show.
        try (FileOutputStream out = new FileOutputStream(new File(Device.appFolder(), "WEBBorder"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // V opens the View menu in the left drawer, where "Split Screen" is a row.
        Device.key(KeyEvent.KEYCODE_V, 0);
        clickRow(app.mDrawerListLeft, "Split Screen");
        Device.idle(500);
        assertTrue(BART.bSplitLayout);
        assertTrue(options().contains("SplitLayout=true\n"));
        SplitPaneLayout split = BART.splitLayout;
        assertTrue(split.isShown());
        int upper = BART.borderLayout.getHeight(), lower = BART.borderLayoutLower.getHeight();
        // The panes start equal, allowing a 1 px difference for an odd height.
        assertTrue(upper + " " + lower, upper > 0 && Math.abs(upper - lower) <= 1);

        // dragging the splitter to three quarters of the height moves it there and saves it
        touch(split, split.getWidth() / 2f, upper + 2, split.getHeight() * 0.75f);
        Device.idle(100);
        assertEquals(0.75f, BART.splitPercent, 0.02f);
        // The saved text must equal the float's own string form, so the stored value is the exact
        // splitPercent.
        assertTrue(options(), options().contains("SplitPercent=" + BART.splitPercent + "\n"));
        assertTrue(BART.borderLayout.getHeight() > 2 * BART.borderLayoutLower.getHeight());

        // a touch on the lower pane makes the title bar show and act on it
        touch(split, 10, split.getHeight() - 10, split.getHeight() - 10);
        assertFalse(BART.bLastTouchedMain);
        assertNotNull(find(BART.titleBar, "WEB"));
        // B turns the lower pane's border off; the upper pane keeps its own version's, none
        Device.key(KeyEvent.KEYCODE_B, 0);
        assertFalse(InterDisplay.getInterDisplay("WEB").bDisplayBorder);
        assertNotNull(BART.borderLayoutLower.borderFile);
        assertNull(BART.borderLayout.borderFile);
        touch(split, 10, 10, 10);
        assertTrue(BART.bLastTouchedMain);
        assertNotNull(find(BART.titleBar, "KJV"));

        // without the split only the upper pane is left to act on
        touch(split, 10, split.getHeight() - 10, split.getHeight() - 10);
        Device.key(KeyEvent.KEYCODE_W, 0);
        assertFalse(BART.bSplitLayout);
        assertTrue(BART.bLastTouchedMain);
        assertFalse(split.isShown());
    }

    @Test
    public void navigationBarMovesTheLastTouchedPaneAndBackReturns() throws Exception {
        // W turns split screen on here, and the previous test uses it to turn it off.
        Device.key(KeyEvent.KEYCODE_W, 0);
        Device.idle(500);
        SplitPaneLayout split = BART.splitLayout;
        touch(split, 10, split.getHeight() - 10, split.getHeight() - 10);
        assertFalse(BART.bLastTouchedMain);

        View next = null;
        for (int i = 0; i < BART.navigationBar.getChildCount(); i++)
            if ("Next Chap".equals(BART.navigationBar.getChildAt(i).getContentDescription())) next = BART.navigationBar.getChildAt(i);
        assertTrue(next.isShown());
        next.performClick();
        Device.settle();
        // Only the lower pane, the one last touched, advances to chapter 2.
        assertEquals(2, BART.mainViewLower.curChap);
        assertEquals(1, BART.mainView.curChap);
        assertEquals("the title bar follows", BART.mainViewLower.ref, TitleBar.titleRef.getText().toString());

        // Back goes to the position before the move, then asks whether to exit
        Dialog before = ShadowDialog.getLatestDialog();
        Device.key(KeyEvent.KEYCODE_BACK, 0);
        assertEquals(1, BART.mainViewLower.curChap);
        // The first Back only undoes the move: no new dialog appears.
        assertSame(before, ShadowDialog.getLatestDialog());
        Device.key(KeyEvent.KEYCODE_BACK, 0);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertNotSame(before, exit);
        find(exit.getWindow().getDecorView(), "Yes").performClick();
        assertTrue(app.isFinishing());
    }

    @Test
    public void listButtonsStepThroughTheCurrentListFromThePositionShown() {
        // From Gen 1:1, "List ›" goes to the next entry, Gen 2:1. From there "‹ List" wraps past
        // the first entry to the last, Jhn 1:1.
        BART.tagList.put("Fav", new ArrayList<>(Arrays.asList("Gen 2:1", "Jhn 1:1")));
        BART.currentList = "Fav";
        find(BART.navigationBar, "List \u203a").performClick();
        Device.settle();
        assertEquals("the entry after Gen 1:1", "Gen 2:1", TitleBar.titleRef.getText().toString());
        find(BART.navigationBar, "\u2039 List").performClick();
        Device.settle();
        assertEquals("the entry before, round to the end", "Jhn 1:1", TitleBar.titleRef.getText().toString());
    }

    @Test
    public void arrowKeysMoveByChapterAndSwitchTheVersionTheTitleBarShows() throws Exception {
        // With Shift, down and up move by a whole chapter. Right without a meta key switches the
        // upper pane to the next version in the list, KJV to WEB.
        Device.key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.META_SHIFT_ON);
        assertEquals("Gen 2:1", TitleBar.titleRef.getText().toString());
        Device.key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.META_SHIFT_ON);
        assertEquals("Gen 1:1", TitleBar.titleRef.getText().toString());
        Device.key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        assertEquals("WEB", BART.mainView.version.version);
        assertNotNull(find(BART.titleBar, "WEB"));
    }

    @Test
    public void eachViewMenuToggleFlipsItsFlagAndIsSaved() throws Exception {
        // GNT has every interlinear line, so its View menu has every toggle
        find(BART.titleBar, "KJV").performClick();
        clickRow(app.mDrawerListLeft, versionRow("GNT"));
        Device.key(KeyEvent.KEYCODE_V, 0);
        ListView menu = app.mDrawerListLeft;
        int toggles = 0;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Rows that are not ObjectDrawerItem are skipped. flag throws for any named row it has
            // no case for, so every such row must be a known toggle.
            if (!(menu.getAdapter().getItem(i) instanceof ObjectDrawerItem)) continue;
            String name = ((ObjectDrawerItem) menu.getAdapter().getItem(i)).name;
            BooleanSupplier flag = flag(name);
            // The lambda reads the live field, so reading it again after the click shows the new
            // value.
            boolean before = flag.getAsBoolean();
            clickRow(menu, name);
            assertEquals(name, !before, flag.getAsBoolean());
            assertTrue(name + "\n" + options(), options().contains(saved(name, !before)));
            toggles++;
        }
        // At least 11 toggles must have been found and flipped.
        assertTrue(toggles >= 11);
    }

    static BooleanSupplier flag(String name) {
        // Looked up once. Each display lambda reads this object's fields when it is called.
        InterDisplay id = InterDisplay.getInterDisplay("GNT");
        switch (name) {
            case "Full Screen": return () -> BART.bFullScreen;
            case "Navigation Bar": return () -> BART.bDisplayNavigation;
            case "Player Bar": return () -> BART.bDisplayPlayer;
            case "Split Screen": return () -> BART.bSplitLayout;
            case "Paragraph Mode": return () -> id.bDisplayParagraphs;
            case "Border": return () -> id.bDisplayBorder;
            case "Introductions": return () -> id.bDisplayIntroductions;
            case "Interlinear": return () -> id.bDisplayInterlinear;
            case "Gloss": return () -> id.bDisplayGloss;
            case "Transliteration": return () -> id.bDisplayTranslit;
            case "Strongs Number": return () -> id.bDisplayStrongs;
            case "Grammatical Parsing": return () -> id.bDisplayParse;
            case "Word Root": return () -> id.bDisplayWordRoot;
            default: throw new AssertionError("unknown View menu item " + name);
        }
    }

    // what the options file holds for the item's flag
    static String saved(String name, boolean on) throws Exception {
        // Pairs of menu name and options key. For example "Full Screen" turned on gives
        // "FullScreen=true\n".
        String[] bartFlags = {"Full Screen", "FullScreen", "Navigation Bar", "DisplayNavigation",
                "Player Bar", "DisplayPlayer", "Split Screen", "SplitLayout"};
        for (int i = 0; i < bartFlags.length; i += 2)
            if (bartFlags[i].equals(name)) return bartFlags[i + 1] + "=" + on + "\n";
        // Each other item is a word on the "Show GNT" line, either a short name or the lower-cased
        // menu name, with a space in front. For example "Border" becomes " border".
        String word = " " + (name.equals("Paragraph Mode") ? "para" : name.equals("Introductions") ? "intro"
                : name.equals("Interlinear") ? "inter" : name.equals("Transliteration") ? "translit"
                : name.equals("Strongs Number") ? "strongs" : name.equals("Grammatical Parsing") ? "parse"
                : name.equals("Word Root") ? "root" : name.toLowerCase());
        // Takes the rest of the first "Show GNT" line and adds a space, so a word at the end of
        // the line still matches word + " ".
        String line = options().split("Show GNT", 2)[1].split("\n")[0] + " ";
        // When the word's presence matches on, the result is text the options file is known to
        // hold. Otherwise "not saved" cannot be found in the file, and the caller's assertion
        // fails.
        return on == line.contains(word + " ") ? "Show GNT" : "not saved";
    }
}
