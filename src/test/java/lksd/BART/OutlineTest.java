/*
 * Checks the section outline on the sample KJV and IMI. start() resets the statics, writes the
 * versions and options and starts the app. The outline is opened by a long-press on the version
 * name in the title bar or by the O key, its rows are read as "heading | reference", and a tap on
 * a row goes to that place. The tests check which headings are listed, where a tap leads, History
 * and Back, and that the lower pane's book is used when it was touched last.
 */
package lksd.BART;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import stubs.SampleVersions;

/**
 * The section outline, through BART on the sample versions (KJV: Gen 1 with a book title, a
 * section heading and a footnote; Mat 1 with an introduction, a section heading and a reference
 * heading. IMI: a book whose chapters start with titles).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutlineTest {
    /**
     * The activity from Device.start(), read for its current view and its window.
     */
    BART app;

    void start(String... options) throws Exception {
        // BART keeps its state in statics, which outlive an activity
        BART.bLastTouchedMain = true;
        // Back then returns only to places this test went to.
        BART.backArray.clear();
        SampleVersions.write(Device.appFolder(), "KJV", "IMI");
        Device.writeOptions(options);
        app = Device.start();
        Device.settle();
    }



    static <T extends View> T find(View v, Class<T> cls, String text) {
        // Text is compared only on TextViews, with exact string equality; null matches the first
        // view of the class.
        if (cls.isInstance(v) && (text == null || v instanceof TextView && text.equals(((TextView) v).getText().toString())))
            return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (found != null) return found;
            }
        return null;
    }

    ListView outline() {
        // The outline screen must be showing; the first ListView in its window is taken as the
        // list.
        assertEquals(12, app.currentView);
        return find(app.getWindow().getDecorView(), ListView.class, null);
    }

    // the rows as "heading | reference"
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView builds a fresh row; child 0 holds the heading and child 1 the
            // reference.
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.getChildAt(0)).getText() + " | " + ((TextView) row.getChildAt(1)).getText());
        }
        return rows;
    }

    static void tapRow(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    static String ref(MainView mv) {
        // The pane's place as text, for example "Gen 2:1".
        return mv.curBookStr + " " + mv.curChap + ":" + mv.curVerse;
    }

    @Test
    public void outlineListsTheHeadingsOfTheBookAndATapGoesToOne() throws Exception {
        start("VersionNames=KJV,IMI", "Version=KJV", "CurrentVerse=Mat 1:3", "LastUpdate=" + System.currentTimeMillis());
        // The version name is a shown Button in the title bar; a long-press on it opens the
        // outline.
        ReferencePickerTest.find(BART.titleBar, "KJV").performLongClick();
        Device.settle();
        // Mat only, without its introduction and its reference heading
        assertEquals(List.of("The Genealogy of Jesus | Mat 1:1"), rows(outline()));
        Device.key(KeyEvent.KEYCODE_BACK);
        assertEquals(0, app.currentView);

        // Moving to Gen 2:1 first gives Back a place to return to after the tap.
        BART.mainView.tryGoToRef("Gen", 2, 1);
        BART.mainView.reDraw();
        Device.settle();
        Device.key(KeyEvent.KEYCODE_O);
        ListView list = outline();
        // the footnote of Gen 1:1 is no heading
        assertEquals(List.of("The First Book of Moses | Gen 1:1", "The Creation | Gen 1:1"), rows(list));
        // Row 1 is "The Creation" at Gen 1:1.
        tapRow(list, 1);
        Device.settle();
        assertEquals(0, app.currentView);
        assertTrue(BART.mainView.isShown());
        assertEquals("Gen 1:1", ref(BART.mainView));
        assertEquals("Gen 1:1", TitleBar.titleRef.getText().toString());
        assertTrue(BART.tagList.get("History").contains("Gen 1:1"));
        Device.key(KeyEvent.KEYCODE_BACK);
        assertEquals("Back goes to where the text was", "Gen 2:1", ref(BART.mainView));
    }

    @Test
    public void aBookInTheLowerPaneTouchedLastListsItsChapterTitles() throws Exception {
        start("VersionNames=KJV,IMI", "Version=KJV", "VersionLower=IMI", "SplitLayout=true",
                "CurrentVerse=Gen 2:1", "LastUpdate=" + System.currentTimeMillis());
        // With the lower pane touched last, the O key lists the lower pane's book, IMI, not the
        // upper pane's Gen.
        BART.bLastTouchedMain = false;
        Device.key(KeyEvent.KEYCODE_O);
        ListView list = outline();
        // The book title comes at chapter 0, and each chapter title at its verse 1.
        assertEquals(List.of("The Imitation of Christ. | IMI 0:1",
                "1. Of the imitation of Christ, and of contempt of the world and all its vanities. | IMI 1:1",
                "2. Of thinking humbly of oneself. | IMI 2:1"), rows(list));
        // Row 2 moves only the lower pane, to IMI 2:1.
        tapRow(list, 2);
        Device.settle();
        assertEquals("IMI 2:1", BART.mainViewLower.ref);
        assertEquals("the upper pane stays", "Gen 2:1", ref(BART.mainView));
    }
}
