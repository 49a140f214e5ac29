/*
 * Checks the verse compare screen by driving real touches: start writes the sample versions and
 * options, starts the app and keeps its main view; longPress works out the screen position of a
 * verse's first word, holds it past the long-press delay and returns the menu's list. row finds a
 * menu entry by its text, screen flattens the activity's visible texts into one string through
 * text, and back sends a Back press. The test chooses "Compare versions", checks which
 * translations appear, returns with Back, and then builds a VerseCompareView directly for a second
 * reference.
 */
package lksd.BART;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SampleVersions;

/**
 * The compare screen: "Compare versions" in the long-press menu shows the verse in every
 * installed translation that has it; Back returns to the text.
 */
@RunWith(RobolectricTestRunner.class)
public class VerseCompareTest {
    /**
     * Set by start; every later helper reads word and verse positions from it.
     */
    MainView mv;

    void start(String... versions) throws Exception {
        SampleVersions.write(Device.appFolder(), versions);
        // A LastUpdate of the present moment keeps the start from asking for updates, so no update
        // list gets in the way.
        Device.writeOptions("VersionNames=" + String.join(",", versions), "Version=KJV", "VersionLower=KJV", "CurrentVerse=Gen 1:1",
                "LastUpdate=" + System.currentTimeMillis());
        Device.start();
        mv = BART.mainView;
    }

    // long-presses the first word of the verse and returns the menu's rows
    ListView longPress(String ref) {
        int vs = mv.version.getVerseFromRef(ref);
        // Lays out the verse's word positions so that the cached word below has x and y to read.
        mv.getVerseWordPosns(vs, 0);
        Word w = Word.getWordFromCache(mv.version, Verse.getVerseFromCache(mv.version, vs).firstWd, vs);
        float[] t = new float[9];
        mv.translate.getValues(t);
        // x is 4 px inside the word; y adds the verse's position, the current vertical translation
        // from the view's matrix, the top margin, the word's y and half a line height, which aims
        // at the middle of the word's line.
        float x = w.x + 4, y = mv.getPosnOfVerse(vs) + t[android.graphics.Matrix.MTRANS_Y] + mv.marginTopBottom + w.y + mv.wordLineHeight / 2;
        long down = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 700 ms before the up event makes the touch a long press rather than a tap.
        Device.idle(700);
        mv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Device.idle(400);
        // The long-press menu is the latest alert dialog, and its ListView holds the entries.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d.getListView();
    }

    int row(ListView menu, String text) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (text.equals(((CtxMenuItemData) menu.getAdapter().getItem(i)).text)) return i;
        // -1 means the menu has no such entry, as the first check expects for KJV beside a book.
        return -1;
    }

    static String text(View v) {
        // Each text ends with "|", and a group of exactly two children ends with a newline, so a
        // version row becomes "KJV|In the beginning ...|" followed by a newline.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 2) sb.append("\n");
        return sb.toString();
    }

    String screen() {
        // android.R.id.content holds everything the activity shows below the window decor.
        return text(BART.BARTActivity.findViewById(android.R.id.content));
    }

    void back() {
        long t = SystemClock.uptimeMillis();
        BART.BARTActivity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        // The up event is stamped 50 ms after the down so that the two form one short press.
        BART.BARTActivity.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        Device.idle(100);
    }

    @Test
    public void compareShowsTheVerseInEveryTranslationThatHasIt() throws Exception {
        // With one translation beside a book there is nothing to compare
        start("KJV", "IMI");
        // KJV beside the book IMI gives nothing to compare, so the entry is absent.
        assertEquals(-1, row(longPress("Gen 1:1"), "Compare versions"));
        // The first activity is shut down before the second start so only one instance holds the
        // statics.
        Device.controller.pause().stop().destroy();

        start("KJV", "WEB", "GNT", "HEB", "IMI");
        ListView menu = longPress("Gen 1:1");
        int i = row(menu, "Compare versions");
        // The row's view is built from the adapter, as a real tap would supply it.
        menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        Device.idle(300);
        assertEquals(14, BART.BARTActivity.currentView);
        // GNT lacks Genesis and IMI is a book; the footnote is no part of the text
        String s = screen();
        assertTrue(s, s.startsWith("Compare Gen 1:1|"));
        assertTrue(s, s.contains("KJV|In the beginning God created the heaven and the earth.|\n"
                + "WEB|In the beginning, God created the heavens and the earth.|\nHEB|בְּרֵאשִׁית"));
        assertFalse(s, s.contains("GNT") || s.contains("IMI"));
        back();
        // Back leaves the compare screen and makes the main drawer view current again.
        assertEquals(0, BART.BARTActivity.currentView);
        assertSame(BART.mainDrawerView, BART.BARTActivity.currView);

        // A verse that starts a combined verse elsewhere shows the whole combined verse there;
        // a version without the chapter is left out
        VerseCompareView cv = new VerseCompareView(BART.BARTActivity, "Gen 2:2");
        s = screen();
        assertTrue(s, s.contains("KJV|And on the seventh day God ended his work which he had made; and he rested on the seventh day"
                + " from all his work. And God blessed the seventh day, and sanctified it.|\nWEB|On the seventh day God finished"));
        assertFalse(s, s.contains("HEB"));
        // The view is closed and the main view restored so no compare state is left behind.
        cv.closeDown();
        BART.returnToMainView();
    }
}
