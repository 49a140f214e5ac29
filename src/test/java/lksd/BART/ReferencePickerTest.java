/*
 * Checks "Go to Reference" on the sample WEB and KJV, with Jhn 1:5 shown in both panes. A tap on
 * the title bar's reference opens the book screen, and the tests then tap shown buttons or press
 * keys through books, chapters and verses, or first letters and books. They check which buttons
 * exist, which screen is current, the place each pane reaches, History, Back, the lower pane
 * keeping in step when synced, and the lower pane being used when it was touched last.
 */
package lksd.BART;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.SampleVersions;

/**
 * "Go to Reference": the book, chapter, verse and first-letter screens, through BART on the
 * sample versions (WEB and KJV: Gen 1-2, Mat 1, Jhn 1; no Exo).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReferencePickerTest {
    BART app;

    void start(String... extraOptions) throws Exception {
        // BART keeps its state in statics, which outlive an activity
        BART.bLastTouchedMain = true;
        // With syncing on, the lower pane follows the upper one.
        BART.bSyncWindows = true;
        BART.backArray.clear();
        SampleVersions.write(Device.appFolder(), "KJV", "WEB");
        String[] options = {"VersionNames=WEB,KJV", "Version=WEB", "VersionLower=KJV",
                "CurrentVerse=Jhn 1:5", "LastUpdate=" + System.currentTimeMillis()};
        // Extra options go after the defaults, so a test can add layout options such as
        // SplitLayout.
        String[] all = java.util.Arrays.copyOf(options, options.length + extraOptions.length);
        System.arraycopy(extraOptions, 0, all, options.length, extraOptions.length);
        Device.writeOptions(all);
        app = Device.start();
        Device.settle();
    }


    void openPicker() {
        TitleBar.titleRef.performClick();
        Device.settle();
    }

    // the shown button on the screen whose text is s, or null
    Button button(String s) {
        return find(app.getWindow().getDecorView(), s);
    }

    static Button find(View v, String s) {
        // Only shown buttons match, so buttons of screens no longer in view are skipped; the text
        // must match exactly.
        if (v instanceof Button && v.isShown() && s.equals(((Button) v).getText().toString()))
            return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button found = find(((ViewGroup) v).getChildAt(i), s);
                if (found != null) return found;
            }
        return null;
    }

    void tap(String s) {
        Button b = button(s);
        assertNotNull("no button " + s, b);
        b.performClick();
        Device.settle();
    }


    static String ref(MainView mv) {
        return mv.curBookStr + " " + mv.curChap + ":" + mv.curVerse;
    }

    @Test
    public void bookChapterVerseShowsTheReferenceAndBackLeavesTheText() throws Exception {
        start("SplitLayout=true");
        assertEquals("Jhn 1:5", ref(BART.mainView));
        openPicker();
        assertEquals(1, app.currentView);
        assertNotNull(button("Gen"));
        // Exo is absent from the samples, so it has no button.
        assertNull("a book without text is left out", button("Exo"));
        Device.key(KeyEvent.KEYCODE_BACK);
        assertEquals(0, app.currentView);
        assertTrue(BART.mainView.isShown());
        assertEquals("Back leaves the text where it was", "Jhn 1:5", ref(BART.mainView));

        openPicker();
        tap("Gen");
        assertEquals(2, app.currentView);
        tap("2");
        assertEquals(3, app.currentView);
        // Back from the verses returns to the chapters of Gen, and the book buttons are no longer
        // shown.
        Device.key(KeyEvent.KEYCODE_BACK);     // back to the chapters of the same book
        assertEquals(2, app.currentView);
        assertNull(button("Gen"));
        tap("2");
        assertNotNull(button("1"));
        // Taps verse 3 of Gen 2.
        tap("3");
        assertEquals(0, app.currentView);
        assertTrue(BART.mainView.isShown());
        assertEquals("Gen 2:3", ref(BART.mainView));
        assertEquals("Gen 2:3", TitleBar.titleRef.getText().toString());
        assertTrue(BART.tagList.get("History").contains("Gen 2:3"));
        assertEquals("the lower pane keeps in step", "Gen 2", BART.mainViewLower.curBookStr + " " + BART.mainViewLower.curChap);
        // Back goes to where the text was before
        Device.key(KeyEvent.KEYCODE_BACK);
        assertEquals("Jhn 1:5", ref(BART.mainView));
    }

    @Test
    public void firstLetterAndOneChapterBookActOnTheLowerPaneWhenTouchedLast() throws Exception {
        start("SplitLayout=true");
        BART.bLastTouchedMain = false;
        // The lower pane touched last and syncing off, with the lower pane moved to Gen 2:1, let
        // the test see that only the lower pane moves.
        BART.bSyncWindows = false;
        BART.mainViewLower.tryGoToRef("Gen", 2, 1);
        BART.mainViewLower.reDraw();
        Device.settle();
        openPicker();
        // J opens the books that start with J.
        Device.key(KeyEvent.KEYCODE_J);
        assertEquals(17, app.currentView);
        assertNotNull(button("Jhn"));
        assertNull(button("Gen"));
        // Back reaches the first letters, which list only letters that have a book in the samples,
        // so G is there and E is not.
        Device.key(KeyEvent.KEYCODE_BACK);     // the first letters
        assertEquals(16, app.currentView);
        assertNotNull(button("G"));
        assertNull(button("E"));
        tap("M");
        assertEquals(17, app.currentView);
        // Mat has one chapter in the sample, so its button goes straight to Mat 1:1 in the lower
        // pane.
        tap("Mat");                     // one chapter: straight to its text
        assertEquals(0, app.currentView);
        assertEquals("Mat 1:1", ref(BART.mainViewLower));
        assertEquals("Mat 1:1", TitleBar.titleRef.getText().toString());
        assertEquals("the upper pane stays", "Jhn 1:5", ref(BART.mainView));
    }
}
