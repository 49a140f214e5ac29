package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

import stubs.SampleVersions;

/**
 * The text view on the sample versions: its layout against GestureListener's hit test, taps,
 * long presses and their menu, selection, scrolling, zooming and multi-finger taps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainViewTest {
    MainView mv;

    @Before
    public void reset() {
        // BART keeps its state in statics, which outlive an activity
        BART.bLastTouchedMain = true;
        BART.interDisplayMap.clear();
        BART.mScaleFactorArray.clear();
        BART.wordHiliteMap.clear();
    }

    void start(String version, String ref, String... more) throws Exception {
        SampleVersions.write(Device.appFolder(), "KJV", "WEB", "GNT", "HEB");
        String[] lines = {"VersionNames=KJV,WEB,GNT,HEB", "Version=" + version, "VersionLower=WEB",
                "CurrentVerse=" + ref, "LastUpdate=" + System.currentTimeMillis()};
        String[] all = new String[lines.length + more.length];
        System.arraycopy(lines, 0, all, 0, lines.length);
        System.arraycopy(more, 0, all, lines.length, more.length);
        Device.writeOptions(all);
        Device.start();
        mv = BART.mainView;
    }

    // verse index of a reference
    int vs(String ref) {
        return mv.version.getVerseFromRef(ref);
    }

    Word word(int vs, int offset) {
        mv.getVerseWordPosns(vs, 0);
        return Word.getWordFromCache(mv.version, Verse.getVerseFromCache(mv.version, vs).firstWd + offset, vs);
    }

    int scroll() {
        float[] t = new float[9];
        mv.translate.getValues(t);
        return -(int) t[Matrix.MTRANS_Y];
    }

    // a point inside word offset of verse vs, dy below the top of its line
    float[] at(int vs, int offset, int dy) {
        Word w = word(vs, offset);
        int top = mv.getPosnOfVerse(vs) - scroll() + mv.marginTopBottom;
        return new float[] {mv.version.bRTL ? w.x - 4 : w.x + 4, top + w.y + dy};
    }

    void touch(int action, float x, float y, long down) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        mv.dispatchTouchEvent(e);
        e.recycle();
    }

    void tap(float[] p) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1], down);
        Device.idle(50);
        touch(MotionEvent.ACTION_UP, p[0], p[1], down);
        Device.idle(400);   // past the double tap time
    }

    void longPress(float[] p) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1], down);
        Device.idle(700);
        touch(MotionEvent.ACTION_UP, p[0], p[1], down);
        Device.idle(100);
    }

    // clicks the row of the latest dialog's list that starts with text
    void choose(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String s = item instanceof CtxMenuItemData ? ((CtxMenuItemData) item).text : String.valueOf(item);
            if (s.startsWith(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Device.idle(100);
                return;
            }
        }
        fail("No row " + text + " in the dialog");
    }

    String clipboard() {
        ClipboardManager cm = (ClipboardManager) BART.BARTActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    // the text that the latest Share sent
    String shared() {
        Intent chooser = shadowOf(BART.BARTActivity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void layoutMatchesTheHitTestOnLinesHeadingsAndInterlinearLines() throws Exception {
        start("KJV", "Gen 1:1");
        int v1 = vs("Gen 1:1"), v2 = vs("Gen 1:2");
        // Headings sit above the first word, and the verse's words flow on lines of one height
        Word first = word(v1, 0);
        assertNotNull(first.hdrWords);
        assertTrue(first.y >= mv.textStyle.getTitleLineHeight(1));
        assertEquals(0, first.hdrWords[0].y);
        Word last = word(v1, Verse.getVerseFromCache(mv.version, v1).lastWd - Verse.getVerseFromCache(mv.version, v1).firstWd - 1);
        assertTrue(last.y > first.y);
        assertEquals(0, (last.y - first.y) % mv.totalLineHeight);
        // Gen 1:2 goes on where 1:1 ended: its first word is on 1:1's last line, after its end
        assertEquals(last.y, word(v2, 0).y + mv.verseHeight[v1]);
        assertTrue(Verse.getVerseFromCache(mv.version, v2).startX > last.x + last.fullWidth);

        GestureListener gl = new GestureListener(mv);
        for (int[] c : new int[][] {{v1, 0}, {v1, 5}, {v2, 0}, {v2, 9}}) {
            float[] p = at(c[0], c[1], mv.wordLineHeight / 2);
            GestureListener.WordDescriptor d = gl.findVerseTapped(p[0], p[1]);
            assertEquals("verse of word " + c[1], c[0], d.vs);
            assertEquals(c[1], d.wd);
        }
        // A heading word is found as a heading word
        HeadingWord hw = first.hdrWords[first.hdrWords.length - 1];
        int top = mv.getPosnOfVerse(v1) - scroll() + mv.marginTopBottom;
        GestureListener.WordDescriptor h = gl.findVerseTapped(hw.x + 2, top + hw.y + 2);
        assertEquals(first.hdrWords.length - 1, h.hdrWd);

        // Right to left, with interlinear lines: the gloss line and the root line of a word
        mv.version.version = "HEB";
        mv.version.setVersion();
        mv.curBookStr = "Gen";
        mv.setVerse = true;
        mv.reDraw();
        int hv = vs("Gen 1:1");
        Word w0 = word(hv, 0), w1 = word(hv, 1);
        assertTrue(w1.x <= w0.x - w0.fullWidth);
        assertEquals(mv.wordLineHeight + mv.translitLineHeight + mv.glossLineHeight + mv.strongsLineHeight
                + mv.parseLineHeight + mv.wordRootLineHeight, mv.totalLineHeight);
        float[] p = at(hv, 1, mv.wordLineHeight + mv.translitLineHeight + mv.glossLineHeight / 2);
        GestureListener.WordDescriptor g = gl.findVerseTapped(p[0], p[1]);
        assertEquals(1, g.wd);
        assertEquals(gl.clickInGloss, g.field);
        p = at(hv, 1, mv.totalLineHeight - mv.wordRootLineHeight / 2);
        assertEquals(gl.clickInRoot, gl.findVerseTapped(p[0], p[1]).field);
    }

    @Test
    public void tapOnGreekWordShowsItsGlossParseAndRoot() throws Exception {
        start("GNT", "Mat 1:1", "Show GNT para");      // interlinear lines off
        assertEquals(mv.wordLineHeight, mv.totalLineHeight);
        tap(at(vs("Mat 1:1"), 1, mv.wordLineHeight / 2));
        assertEquals("of [the] genealogy\nN-GFS\nγένεσις", ShadowToast.getTextOfLatestToast());
        // Verb codes that the parse line reads in full
        assertEquals("Present Indicative Middle or Passive  - Third person Singular ", mv.gestureListener.parseVerbMorph("PIM/P-3S"));
        assertEquals("Qal Imperative Masculine Singular ", GestureListener.parseHebrewVerbMorph("Qal-Imp-ms"));
        // The word is selected, and a second tap unselects it
        assertEquals(Verse.getVerseFromCache(mv.version, vs("Mat 1:1")).firstWd + 1, mv.selectedWord);
        tap(at(vs("Mat 1:1"), 1, mv.wordLineHeight / 2));
        assertEquals(-1, mv.selectedWord);
    }

    @Test
    public void longPressHighlightWritesTheHighlighterAndDrawsTheWord() throws Exception {
        start("KJV", "Gen 1:1");
        int v = vs("Gen 1:2");
        longPress(at(v, 2, mv.wordLineHeight / 2));
        choose("Highlight \"earth");
        choose("Green");
        int wd = Verse.getVerseFromCache(mv.version, v).firstWd + 2;
        try (RandomAccessFile f = new RandomAccessFile(new File(BART.root, "KJVHighlighter"), "r")) {
            assertEquals(wd + 1, f.length());
            f.seek(wd);
            assertEquals(2, f.readByte());
        }
        // Drawn behind the word: its top left corner, above the letters
        Word w = word(v, 2);
        Bitmap b = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
        mv.draw(new Canvas(b));
        float[] p = at(v, 2, 2);
        assertEquals(MainView.hilightColors[1], b.getPixel(w.x + 1, (int) p[1]));
        // Not on the word before it
        assertNotEquals(MainView.hilightColors[1], b.getPixel(word(v, 1).x + 1, (int) p[1]));
        // The last row takes the highlight away
        longPress(at(v, 2, mv.wordLineHeight / 2));
        choose("Highlight");
        choose("Remove highlight");
        assertEquals(0, word(v, 2).highlight);
    }

    // a picture of the text view, as the screen draws it
    Bitmap drawn() {
        Bitmap b = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
        mv.draw(new Canvas(b));
        return b;
    }

    @Test
    public void theFirstDrawingAfterAHighlightShowsItUnderItsWords() throws Exception {
        start("KJV", "Gen 1:1");
        int v = vs("Gen 1:1");
        float[] p = at(v, 6, 2);        // near the top left corner of "heaven", on 1:1's second line
        tap(at(v, 2, mv.wordLineHeight / 2));               // "beginning"
        longPress(at(v, 6, mv.wordLineHeight / 2));
        choose("Highlight");
        choose("Yellow");
        assertEquals(MainView.hilightColors[0], drawn().getPixel((int) p[0] - 3, (int) p[1]));
    }

    @Test
    public void tapThenLongPressSelectsAndCopiesARangeAcrossVerses() throws Exception {
        start("KJV", "Gen 1:1");
        int v1 = vs("Gen 1:1"), v2 = vs("Gen 1:2");
        tap(at(v1, 6, mv.wordLineHeight / 2));             // "heaven"
        assertEquals(Verse.getVerseFromCache(mv.version, v1).firstWd + 6, mv.selectedWord);
        longPress(at(v2, 2, mv.wordLineHeight / 2));      // "earth"
        choose("Copy");
        assertEquals("heaven and the earth. And the earth", clipboard());
        assertEquals(-1, mv.selectedWord);
        // A word alone, pressed without a selection
        longPress(at(v2, 1, mv.wordLineHeight / 2));
        choose("Copy");
        assertEquals("the", clipboard());
        longPress(at(v2, 1, mv.wordLineHeight / 2));
        choose("Share \"");
        assertEquals("Gen 1:2 the (KJV)", shared());
        // A range within one verse is shared under that verse
        tap(at(v2, 1, mv.wordLineHeight / 2));
        longPress(at(v2, 2, mv.wordLineHeight / 2));
        choose("Share \"");
        assertEquals("Gen 1:2 the earth (KJV)", shared());
    }

    @Test
    public void aRangeAcrossBooksIsSharedWithTheChapterOfEach() throws Exception {
        start("HEB", "Exo 1:1");
        tap(at(vs("Gen 1:3"), 5, mv.wordLineHeight / 2));      // the last word of the sample's Genesis
        longPress(at(vs("Exo 1:1"), 0, mv.wordLineHeight / 2));
        choose("Share \"");
        assertEquals("בְּרֵאשִׁית 3:1 אוֹר׃ שְׁמוֹת 1:1 וְאֵלֶּה (HEB)", shared());
    }

    @Test
    public void aVerseRangeAtTheTopShowsTheEndOfTheVerseBeforeItOnTheTopLine() throws Exception {
        start("KJV", "Gen 2:2");        // the empty entry of Gen 2:2-3, whose words follow Gen 2:1's on a line
        assertEquals(0, mv.verseHeight[vs("Gen 2:2")]);
        Bitmap b = drawn();
        // "host of them." before the range's number
        int y = mv.marginTopBottom + mv.wordLineHeight / 2, ink = 0;
        for (int x = 0; x < Verse.getVerseFromCache(mv.version, vs("Gen 2:2") + 1).startX; x++)
            if (b.getPixel(x, y) != Theme.colorBackground) ink++;
        assertTrue(ink > 10);
        // The word menu adds the range to the list, and then offers to remove it
        longPress(at(vs("Gen 2:3"), 0, mv.wordLineHeight / 2));
        choose("Add Gen 2:2-3");
        assertTrue(BART.tagList.get(BART.currentList).contains("Gen 2:2-3"));
        longPress(at(vs("Gen 2:3"), 0, mv.wordLineHeight / 2));
        choose("Remove Gen 2:2-3");
        assertFalse(BART.tagList.get(BART.currentList).contains("Gen 2:2-3"));
    }

    @Test
    public void dragScrollsWithinTheTextAndMovesTheReference() throws Exception {
        start("KJV", "Gen 1:1");
        // Dragging down at the top stays at the top
        drag(100, 300);
        assertEquals(0, scroll());
        assertEquals("Gen 1:1", mv.ref);
        drag(400, 60);
        assertTrue(scroll() > 0);
        assertEquals(mv.getVsAtPosn(scroll()), vs(mv.ref));
        assertNotEquals("Gen 1:1", mv.ref);
        assertEquals(mv.curBookStr + " " + mv.curChap + ":" + mv.curVerse, mv.ref);
        // Page down keys move it on to the end of the text, and no further
        for (int i = 0; i < 30; i++) {
            BART.BARTActivity.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
            Device.idle(600);
        }
        assertEquals(mv.totalHeight - mv.getHeight() + 10 + 2 * mv.marginTopBottom, scroll());
        assertTrue(mv.ref, mv.ref.startsWith("Jhn 1:"));
    }

    void drag(int fromY, int toY) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 150, fromY, down);
        for (int i = 1; i <= 10; i++) {
            Device.idle(40);
            touch(MotionEvent.ACTION_MOVE, 150, fromY + (toY - fromY) * i / 10f, down);
        }
        Device.idle(200);
        touch(MotionEvent.ACTION_UP, 150, toY, down);
        Device.idle(600);
    }

    @Test
    public void zoomKeysChangeTheTextSizeWithinTheBoundsAndKeepTheVerse() throws Exception {
        start("KJV", "Gen 1:2");
        int lineHeight = mv.totalLineHeight;
        BART.BARTActivity.onKeyDown(KeyEvent.KEYCODE_EQUALS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_EQUALS));
        assertTrue(mv.totalLineHeight > lineHeight);
        assertEquals("Gen 1:2", mv.ref);
        assertEquals(mv.mScaleFactor, BART.mScaleFactorArray.get("KJV"), 0.001f);
        for (int i = 0; i < 40; i++)
            BART.BARTActivity.onKeyDown(KeyEvent.KEYCODE_EQUALS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_EQUALS));
        assertEquals(BART.maxScaleFactor, mv.mScaleFactor, 0.001f);
        assertEquals(mv.textStyle.getFontSize(0) * BART.maxScaleFactor, mv.textStyle.getPaint(0).getTextSize(), 0.01f);
        assertEquals("Gen 1:2", mv.ref);
        for (int i = 0; i < 60; i++)
            BART.BARTActivity.onKeyDown(KeyEvent.KEYCODE_MINUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MINUS));
        assertEquals(BART.minScaleFactor, mv.mScaleFactor, 0.001f);
        // Each version keeps its own size; one without a size keeps the pane's
        mv.changeVersion(true);
        assertEquals("WEB", mv.version.version);
        assertEquals(BART.minScaleFactor, mv.mScaleFactor, 0.001f);
        BART.BARTActivity.onKeyDown(KeyEvent.KEYCODE_EQUALS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_EQUALS));
        mv.changeVersion(false);
        assertEquals(BART.minScaleFactor, mv.mScaleFactor, 0.001f);
        mv.changeVersion(true);
        assertEquals(BART.minScaleFactor * 1.1f, mv.mScaleFactor, 0.001f);
    }

    @Test
    public void changeVersionKeepsTheReferenceOrStartsAVersionWithoutIt() throws Exception {
        start("KJV", "Gen 1:3");
        mv.changeVersion(true);
        assertEquals("WEB Gen 1:3", mv.version.version + " " + mv.ref);
        mv.changeVersion(true);         // GNT has no Genesis: its first verse
        assertEquals("GNT Mat 1:1", mv.version.version + " " + mv.ref);
        mv.changeVersion(false);
        mv.changeVersion(false);
        mv.changeVersion(false);        // before the first comes the last
        assertEquals("HEB", mv.version.version);
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(BART.root, "BART.opt").toPath())).contains("Version=HEB"));
    }

    @Test
    public void multiFingerTapsToggleSplitNavigationAndInterlinear() throws Exception {
        start("GNT", "Mat 1:1");
        boolean split = BART.bSplitLayout, nav = BART.bDisplayNavigation;
        fingers(2, 50);
        assertEquals(!split, BART.bSplitLayout);
        fingers(3, 50);
        assertEquals(!nav, BART.bDisplayNavigation);
        assertEquals(!split, BART.bSplitLayout);
        // Held, three fingers hide the interlinear lines
        boolean inter = InterDisplay.getInterDisplay("GNT").bDisplayInterlinear;
        fingers(3, 900);
        assertEquals(!inter, InterDisplay.getInterDisplay("GNT").bDisplayInterlinear);
        assertEquals(!nav, BART.bDisplayNavigation);
        assertEquals(inter ? mv.wordLineHeight : mv.wordLineHeight + mv.glossLineHeight + mv.translitLineHeight
                + mv.strongsLineHeight + mv.parseLineHeight + mv.wordRootLineHeight, mv.totalLineHeight);
    }

    // n fingers 60 px apart go down, spread by spread px each, stay holdMs and go up
    void fingers(int n, int holdMs, int... spread) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 60 + 60 * i;
            coords[i].y = 200;
        }
        for (int k = 1; k <= n; k++) {
            int action = k == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | ((k - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            mv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, k, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        for (int step = 1; spread.length > 0 && step <= 10; step++) {
            Device.idle(16);
            for (int i = 0; i < n; i++) coords[i].x = 60 + (60 + spread[0] * step / 10f) * i;
            mv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        Device.idle(holdMs);
        for (int k = n; k >= 1; k--) {
            int action = k == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP | ((k - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            mv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, k, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        Device.idle(500);
    }

    @Test
    public void pinchZoomsTheVersionWithinTheBoundsWithoutScrolling() throws Exception {
        start("KJV", "Gen 1:2");
        float scale = mv.mScaleFactor;
        boolean split = BART.bSplitLayout;
        fingers(2, 0, 120);         // 60 px apart to 180: three times the size, up to the largest
        assertEquals(Math.min(3 * scale, BART.maxScaleFactor), mv.mScaleFactor, 0.01f);
        assertEquals(mv.mScaleFactor, BART.mScaleFactorArray.get("KJV"), 0.001f);
        assertEquals("KJV Gen 1:2", mv.version.version + " " + mv.ref);
        assertEquals(split, BART.bSplitLayout);       // not a two-finger tap
        fingers(2, 0, -55);         // 60 px apart to 5: a twelfth, down to the smallest
        assertEquals(BART.minScaleFactor, mv.mScaleFactor, 0.01f);
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(BART.root, "BART.opt").toPath())).contains("KJV," + BART.minScaleFactor));
    }

    @Test
    public void justifiedFullLinesEndAtTheMarginBothWaysAndTheirWordsAreFound() throws Exception {
        start("KJV", "Gen 1:1", "Show KJV intro para just", "Show HEB inter gloss just");
        GestureListener gl = new GestureListener(mv);
        for (String version : new String[] {"KJV", "HEB"}) {
            mv.version.version = version;
            mv.version.setVersion();
            mv.curBookStr = "Gen";
            mv.setVerse = true;
            mv.reDraw();
            int v1 = vs("Gen 1:1"), sign = mv.version.bRTL ? -1 : 1, lines = 0, end = 0, y = -1, far = 0, gap = -1;
            // Gen 1 is one paragraph: a full line ends at the margin its next line starts from, and
            // the words of a line, of one verse or more, are evenly spaced (Gen 1:3 fills the end of
            // 1:2's last line, below the screen)
            mv.getVerseWordPosns(v1 + 2, 0);
            for (int v = v1; v <= v1 + 2; v++) {
                Verse verse = Verse.getVerseFromCache(mv.version, v);
                for (int j = 0; j < verse.lastWd - verse.firstWd; j++) {
                    Word w = word(v, j);
                    int lead = j == 0 ? verse.startX : w.x, top = mv.getPosnOfVerse(v) + w.y;
                    if (y >= 0 && y != top) {
                        far = mv.getWidth() - lead;
                        assertEquals(version + " line " + lines, far, end);
                        lines++;
                        gap = -1;
                    } else if (y >= 0) {
                        if (gap < 0) gap = sign * (lead - end);
                        assertEquals(version + " gap on line " + lines, gap, sign * (lead - end), 1);
                    }
                    y = top;
                    end = w.x + sign * (w.fullWidth + w.nbrFootnotes * (mv.fnMarkerWidth + mv.interWordSpace));
                    float[] p = at(v, j, mv.wordLineHeight / 2);
                    if (p[1] > mv.getHeight()) continue;
                    GestureListener.WordDescriptor d = gl.findVerseTapped(p[0], p[1]);
                    assertEquals(version + " " + v + ":" + j, v * 1000 + j, d.vs * 1000 + d.wd);
                }
            }
            assertTrue(lines > 2);
            // The last line of the chapter is not spread
            assertTrue(sign * (far - end) > 0);
        }
    }

    @Test
    public void wordSpacingMovesAWordTowardsTheOneBeforeIt() throws Exception {
        // Advances of words 0-3 of the text: "beginning" 20 units closer to "the", "God" 10 further
        byte[] advance = {0, 0, 20, -10};
        java.nio.file.Files.write(new File(Device.appFolder(), "KJVWordSpacing").toPath(), advance);
        start("KJV", "Gen 1:1");
        int v1 = vs("Gen 1:1");
        assertEquals(0, Verse.getVerseFromCache(mv.version, v1).firstWd);
        // As RefButton: advance * 4 * scale, with 72 units to the font size
        float unit = 4 * mv.textStyle.getPaint(0).getTextSize() / 72;
        for (int j = 1; j < advance.length; j++) {
            Word a = word(v1, j - 1), b = word(v1, j);
            assertEquals(a.x + a.fullWidth + mv.interWordSpace - advance[j] * unit, b.x, 1);
        }
    }
}
