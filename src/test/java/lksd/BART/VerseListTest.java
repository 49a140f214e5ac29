/*
 * Exercises the verse-list editor through BART: start clears the statics that lists use, writes
 * KJV and the book IMI, options with Fav as current list and a list file given by the test, then
 * starts the app and lets it settle. The tests reach the editor through Back, the drawer's
 * verse-list menu and keys, act on rows, the list selector and the editor's buttons, and check the
 * current view, BART.currentList, BART.tagList and the saved list file. rows reads the texts of
 * the laid-out rows of the static TagListView.listView, spinner finds the selector in the view
 * tree, and button finds a button by its text.
 */
package lksd.BART;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.SampleVersions;

/**
 * The verse-list editor (TagListView) through BART on the sample versions KJV and IMI (a book).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerseListTest {
    /**
     * The activity returned by Device.start, used for its current view, window and menu handling.
     */
    BART app;

    void start(String lists) throws Exception {
        // BART keeps its state in statics, which outlive an activity
        BART.bLastTouchedMain = true;
        BART.backArray.clear();
        BART.currentList = "";
        SampleVersions.write(Device.appFolder(), "KJV", "IMI");
        // SplitLayout=false keeps a single pane, and a LastUpdate of the present moment prevents
        // an update request at start.
        Device.writeOptions("VersionNames=KJV,IMI", "Version=KJV", "VersionLower=KJV", "SplitLayout=false",
                "CurrentVerse=Gen 2:1", "CurrentList=Fav", "LastUpdate=" + System.currentTimeMillis());
        // Each line is "TagList Name=ref,ref,...", and the file is written before the start so
        // that the app loads these lists.
        try (FileWriter fw = new FileWriter(new File(Device.appFolder(), "BART.list"))) {
            fw.write(lists);
        }
        app = Device.start();
        Device.settle();
    }



    // the texts of the rows shown
    static String rows() {
        ListView list = TagListView.listView;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            sb.append(((VerseListRow) list.getChildAt(i)).text.getText()).append('\n');
        return sb.toString();
    }

    static Spinner spinner(View v) {
        // Depth-first search that returns the first Spinner found, or null if there is none.
        if (v instanceof Spinner) return (Spinner) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Spinner found = spinner(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    static String listFile() throws Exception {
        return new String(Files.readAllBytes(new File(BART.root, BART.appName + ".list").toPath()));
    }

    @Test
    public void backShowsTheHistoryWithItsTextsAndATapGoesThereAndGivesTheListBack() throws Exception {
        start("TagList History=Jhn 1:1,Gen 1:1\nTagList Fav=Mat 1:1\n");
        BART.bBackToPreviousPosition = false;     // Back shows the History list
        Device.key(KeyEvent.KEYCODE_BACK);
        assertEquals(7, app.currentView);
        assertEquals("History", BART.currentList);
        String rows = rows();
        assertTrue(rows, rows.contains("Jhn 1:1  In the beginning was the Word"));
        assertTrue(rows, rows.contains("Gen 1:1  In the beginning God created"));

        // Child 0 is Jhn 1:1, the first reference in the file's History line.
        TagListView.listView.performItemClick(TagListView.listView.getChildAt(0), 0, 0);
        Device.settle();
        assertEquals(0, app.currentView);
        assertEquals("Jhn", BART.mainView.curBookStr);
        assertEquals(1, BART.mainView.curChap);
        assertEquals("the borrowed History list is given back", "Fav", BART.currentList);
        // Going to the tapped place records the previous one, so Back has one entry to return to.
        assertEquals("Back can return to the place before", 1, BART.backArray.size());
    }

    @Test
    public void removingAReferenceSavesTheListAndTheSelectorSwitchesLists() throws Exception {
        start("TagList History=Gen 1:1\nTagList Fav=Mat 1:1,IMI 2:2,Mat 1:1\n");
        app.clickVerseListMenuItem(app.mDrawerVerseListList.getHeaderViewsCount() + BART.tagList.size());  // Edit list
        Device.settle();
        assertEquals(7, app.currentView);
        String rows = rows();
        // a book's reference is read from that book, though no pane shows it
        assertTrue(rows, rows.contains("IMI 2:2  There is naturally in every man"));

        ((VerseListRow) TagListView.listView.getChildAt(2)).remove.performClick();
        Device.settle();
        assertEquals("[Mat 1:1, IMI 2:2]", BART.tagList.get("Fav").toString());
        // The list file is rewritten at once with the shortened list.
        assertTrue(listFile(), listFile().contains("TagList Fav=Mat 1:1,IMI 2:2\n"));
        assertEquals(2, TagListView.listView.getChildCount());

        Spinner sp = spinner(app.getWindow().getDecorView());
        // The position comes from the selector's own adapter, so the test does not depend on the
        // order of lists.
        sp.setSelection(((CustomSpinnerAdapter) sp.getAdapter()).getPosition("History"));
        Device.settle();
        assertEquals("History", BART.currentList);
        rows = rows();
        assertTrue(rows, rows.startsWith("Gen 1:1  In the beginning God created"));
        assertEquals(1, TagListView.listView.getChildCount());
    }
    @Test
    public void removeAndNewGoThroughBartAndTheSelectorAndRowsFollow() throws Exception {
        start("TagList History=Gen 1:1\nTagList Fav=Mat 1:1\n");
        // L and then Back leave the main view current again (currentView 0) before T opens the
        // editor.
        Device.key(KeyEvent.KEYCODE_L);
        Device.key(KeyEvent.KEYCODE_BACK);
        assertEquals(0, app.currentView);
        Device.key(KeyEvent.KEYCODE_T);
        app.onConfigurationChanged(null);  // a turn of the screen rebuilds the editor T opened
        Device.settle();
        Spinner sp = spinner(app.getWindow().getDecorView());

        // Fav, the current list, is first in the selector: removing it leaves the selection where
        // it was, on the next list
        button("Remove").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_pc_OK_button).performClick();
        Device.settle();
        assertEquals("History", BART.currentList);
        assertEquals("History", sp.getSelectedItem());
        // Removing Fav leaves History as the only list in the selector.
        assertEquals(1, sp.getCount());
        assertTrue(rows(), rows().startsWith("Gen 1:1  In the beginning"));
        button("Clear").performClick();     // History is cleared, not removed
        Device.controller.windowFocusChanged(false);    // as the dialog takes the focus
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_pc_OK_button).performClick();
        Device.controller.windowFocusChanged(true);     // and gives it back when it closes
        Device.settle();
        // A cleared list shows no rows.
        assertEquals(0, TagListView.listView.getChildCount());

        button("New").performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_pc_forDialog)).setText("Work");
        d.findViewById(R.id.bt_pc_OK_button).performClick();
        Device.settle();
        assertEquals("Work", BART.currentList);
        assertEquals("Work", sp.getSelectedItem());
        assertEquals(0, TagListView.listView.getChildCount());
        // The new list is saved even though it is empty.
        assertTrue(listFile(), listFile().contains("TagList Work"));
    }

    @Test
    public void theHighlightListHasEachVerseThatAHighlightRunsInto() throws Exception {
        start("TagList History=Gen 1:1\n");
        Version kjv = BART.mainView.version;
        // from the fourth word of Gen 1:1 to the first of Gen 1:3, one byte a word
        int from = Verse.getVerseFromCache(kjv, kjv.getVerseFromRef("Gen 1:1")).firstWd + 3;
        int to = Verse.getVerseFromCache(kjv, kjv.getVerseFromRef("Gen 1:3")).firstWd;
        byte[] marks = new byte[to + 1];
        // Bytes from the fourth word of Gen 1:1 through the first word of Gen 1:3 are 1 and
        // earlier bytes stay 0; if Gen 1:1 began at word 0 and Gen 1:3 at word 30, bytes 3 to 30
        // would be marked in an array of 31.
        Arrays.fill(marks, from, to + 1, (byte) 1);
        Files.write(new File(BART.root, "KJVHighlighter").toPath(), marks);
        // Five entries past Edit list; the assertions below show that it opens the Highlights
        // list.
        app.clickVerseListMenuItem(app.mDrawerVerseListList.getHeaderViewsCount() + BART.tagList.size() + 5);
        // Gen 1:3 is included because its first word is marked, and Gen 1:2 lies wholly inside the
        // range.
        assertEquals("[Gen 1:1, Gen 1:2, Gen 1:3]", BART.tagList.get("Highlights").toString());
        assertEquals("Highlights", BART.currentList);
    }

    Button button(String s) {
        // The assertion names the missing button, so a failure shows which text was not found.
        Button b = ReferencePickerTest.find(app.getWindow().getDecorView(), s);
        assertNotNull("no button " + s, b);
        return b;
    }
}
