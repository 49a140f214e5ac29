/*
 * Robolectric test of editing mode on the interlinear sample VUL, driven through NotesTest's
 * screen helpers on the main view. menu long-presses a word for 700 ms and clicks the context menu
 * row with exactly the given text. setGloss also types the gloss into the dialog's EditText and
 * confirms it. The test sets one gloss, sets a gloss that replaces "?????" in two places, and
 * marks a word as needing work. It then destroys and restarts the activity to check that the edits
 * were kept.
 */
package lksd.BART;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.SampleVersions;

/**
 * Editing mode on the interlinear sample VUL: the word menu sets a word's gloss (every occurrence
 * of a word whose gloss is "?????") and marks a word as needing work.
 */
@RunWith(RobolectricTestRunner.class)
public class EditingTest {
    NotesTest screen = new NotesTest();

    @After
    public void tearDown() {
        // bEditingText is static and the options set it to true, so it is reset for the tests that
        // follow.
        BART.bEditingText = false;
    }

    void start() {
        BART.bLastTouchedMain = true;
        Device.start();
        // NotesTest's helpers work on screen.mv, which is set again after every start because a
        // restart builds a new main view.
        screen.mv = BART.mainView;
    }

    // long-presses the word and clicks the menu row
    void menu(String ref, int offset, String row) {
        // The reference gives a verse index and offset is the word's index within that verse; the
        // 700 ms press is long enough to count as a long press.
        int vs = screen.mv.version.getVerseFromRef(ref);
        screen.press(screen.at(vs, screen.word(vs, offset), 4), 700);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (row.equals(((CtxMenuItemData) list.getAdapter().getItem(i)).text)) {
                // The row is clicked with a real view from the adapter at its own position and id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Device.idle(300);
                return;
            }
        fail("No row " + row);
    }

    void setGloss(String ref, int offset, String word, String gloss) {
        menu(ref, offset, "Set gloss for \"" + word + "\"");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        NotesTest.find(d.getWindow().getDecorView(), EditText.class, null).setText(gloss);
        // The positive button saves the gloss, and the idle lets the update and its toast run.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(300);
    }

    String gloss(String ref, int offset) {
        return screen.word(screen.mv.version.getVerseFromRef(ref), offset).gloss;
    }

    @Test
    public void wordMenuSetsGlossesEverywhereForPlaceholdersAndMarksWork() throws Exception {
        SampleVersions.write(Device.appFolder(), "VUL");
        Device.writeOptions("VersionNames=VUL", "Version=VUL", "VersionLower=VUL", "CurrentVerse=Gen 1:1",
                "EditingText=true", "LastUpdate=" + System.currentTimeMillis());
        start();
        assertEquals("created", gloss("Gen 1:1", 2));
        setGloss("Gen 1:1", 2, "creavit", "made");
        assertEquals("made", gloss("Gen 1:1", 2));

        // This word is the "?????" placeholder, so setting "est" in Gen 1:3 must also change it,
        // which the toast counts as 2 entries.
        assertEquals("?????", gloss("Gen 1:5", 7));
        setGloss("Gen 1:3", 6, "est", "was");
        assertEquals("Updated 2 gloss entries", ShadowToast.getTextOfLatestToast());

        menu("Gen 1:2", 9, "Mark \"super\" as needing work");
        // Each line of the file is the reference, the word's offset and the word.
        assertEquals("Gen 1:2 9 super\n",
                new String(Files.readAllBytes(new File(BART.root, "VULWorkNeeded.txt").toPath()), StandardCharsets.UTF_8));

        // Read again after a restart, with the words and their neighbours intact
        Device.controller.pause().stop().destroy();
        start();
        // Verse 0 is Gen 1:1, so the word and its neighbour's gloss show that nothing shifted.
        assertEquals("creavit", screen.word(0, 2).word);
        assertEquals("made", gloss("Gen 1:1", 2));
        assertEquals("God", gloss("Gen 1:1", 3));
        assertEquals(1, screen.word(0, 0).format);
        assertEquals("was", gloss("Gen 1:3", 6));
        // The gloss that replaced the placeholder also survives the restart.
        assertEquals("was", gloss("Gen 1:5", 7));
        assertEquals("evening", gloss("Gen 1:5", 8));
    }
}
