/*
 * Drives BART under Robolectric to check footnotes and verse notes. start() writes the sample KJV
 * and its options, starts the app and drains the activities it launched, so each test begins on
 * the main text with nothing pending. The helpers find a word through the word and verse caches,
 * turn it into a screen point with the view's translate matrix, and send a down and up pair whose
 * hold time makes a tap or a long-press. Notes are made through the long-press menu's editor and
 * checked in Notes, in the BART.notes file and on the screens they start.
 */
package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.SampleVersions;

/**
 * Footnote and note screens: a tap on a footnote marker shows the footnote, notes made from the
 * long-press menu are saved, marked at the verse's end, shown, listed and read again on start.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * Set by start(); every helper reads it, so each test calls start() before anything else.
     */
    MainView mv;

    @Before
    public void reset() {
        // These statics outlive an activity, so each test resets them; with bLastTouchedMain true,
        // actions go to the upper pane.
        BART.bLastTouchedMain = true;
        BART.interDisplayMap.clear();
        BART.mScaleFactorArray.clear();
    }

    void start() throws Exception {
        SampleVersions.write(Device.appFolder(), "KJV");
        Device.writeOptions("VersionNames=KJV", "Version=KJV", "VersionLower=KJV", "CurrentVerse=Gen 1:1",
                "LastUpdate=" + System.currentTimeMillis());
        Device.start();
        mv = BART.mainView;
        while (shadowOf(BART.BARTActivity).getNextStartedActivity() != null) ;     // the first run's tutorial
    }

    Word word(int vs, int offset) {
        // Lays out the verse's words first, so the cache holds positions for them; the offset
        // counts from the verse's firstWd, so word(v1, 6) is "heaven" in Gen 1:1.
        mv.getVerseWordPosns(vs, 0);
        return Word.getWordFromCache(mv.version, Verse.getVerseFromCache(mv.version, vs).firstWd + offset, vs);
    }

    Word lastWord(int vs) {
        Verse v = Verse.getVerseFromCache(mv.version, vs);
        // lastWd is one past the verse's last word: with firstWd 10 and lastWd 20 the offset is 9,
        // which gives word 19.
        return word(vs, v.lastWd - v.firstWd - 1);
    }

    // the point dx right of the word's start, in the middle of its line
    float[] at(int vs, Word w, int dx) {
        // Called for its side effect of laying out the verse, so w.x and w.y hold positions.
        word(vs, 0);
        float[] t = new float[9];
        mv.translate.getValues(t);
        // Verse position plus the vertical translation plus the top margin gives the verse's top
        // on screen; half a line height below w.y then lands mid-line.
        int top = mv.getPosnOfVerse(vs) + (int) t[android.graphics.Matrix.MTRANS_Y] + mv.marginTopBottom;
        return new float[] {w.x + dx, top + w.y + mv.wordLineHeight / 2};
    }

    void touch(int action, float[] p, long down) {
        // Down and up share the down time, so the view reads them as one gesture.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
        mv.dispatchTouchEvent(e);
        e.recycle();
    }

    void press(float[] p, int ms) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p, down);
        // The hold time decides the gesture: 50 ms taps, while 700 ms long-presses and opens the
        // context menu.
        Device.idle(ms);
        touch(MotionEvent.ACTION_UP, p, down);
        // Lets the app handle the release before the next step looks at its state.
        Device.idle(400);
    }

    // the text shown by the activity the last tap started
    String shown(Class<?> screen) {
        // getNextStartedActivity consumes the intent, so one started screen can be read only once.
        Intent intent = shadowOf(BART.BARTActivity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        android.app.Activity a = Robolectric.buildActivity((Class<android.app.Activity>) screen, intent).setup().get();
        return text(a.getWindow().getDecorView());
    }

    static String text(View v) {
        // Buttons are left out so their labels do not mix into the text; each TextView adds its
        // text and a newline, in child order.
        if (v instanceof TextView && !(v instanceof Button)) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static <T extends View> T find(View v, Class<T> cls, String label) {
        // A null label matches the first view of the class. A label casts the view to TextView, so
        // it must only be used with TextView classes. The search is depth first and returns the
        // first match.
        if (cls.isInstance(v) && (label == null || label.contentEquals(((TextView) v).getText()))) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls, label);
                if (t != null) return t;
            }
        return null;
    }

    // long-presses the verse's first word and opens the note editor from the menu
    View openEditor(String ref, String menuRow) {
        int vs = mv.version.getVerseFromRef(ref);
        press(at(vs, word(vs, 0), 4), 700);
        // The long-press leaves the context menu as the latest alert dialog; its rows are
        // CtxMenuItemData, matched on their text.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (menuRow.equals(((CtxMenuItemData) list.getAdapter().getItem(i)).text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Device.idle(300);
                assertTrue(BART.BARTActivity.currView instanceof NoteEditorView);
                assertEquals(13, BART.BARTActivity.currentView);
                return BART.BARTActivity.findViewById(android.R.id.content);
            }
        // Reached only when no row has the text.
        fail("No row " + menuRow);
        return null;
    }

    void edit(String ref, String menuRow, String text, String button) {
        View screen = openEditor(ref, menuRow);
        // A null text keeps the editor's content, as Delete needs.
        if (text != null) find(screen, EditText.class, null).setText(text);
        find(screen, Button.class, button).performClick();
        Device.idle(100);
        assertEquals(0, BART.BARTActivity.currentView);
    }

    String notesFile() throws Exception {
        // Reads BART.notes under BART.root as UTF-8.
        return new String(Files.readAllBytes(new File(BART.root, "BART.notes").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void tapOnTheFootnoteMarkerShowsTheFootnote() throws Exception {
        start();
        int v1 = mv.version.getVerseFromRef("Gen 1:1");
        Word heaven = word(v1, 6);
        assertEquals("heaven", heaven.word);
        assertEquals(1, heaven.nbrFootnotes);
        // The marker follows the word; a tap on the word itself only selects it
        press(at(v1, heaven, 4), 50);
        assertNull(shadowOf(BART.BARTActivity).getNextStartedActivity());
        // The point lies half a marker width plus one pixel past the word's end, which is inside
        // the marker that follows the word.
        press(at(v1, heaven, heaven.fullWidth + mv.fnMarkerWidth / 2 + 1), 50);
        assertSame(heaven, GestureListener.footnoteWord);
        assertEquals("Or, heavens\n", shown(FootnoteActivity.class));
    }

    @Test
    public void notesAreMadeMarkedShownChangedListedAndDeletedFromTheMenu() throws Exception {
        start();
        edit("Gen 1:2", "Create note for Gen 1:2", "Without form,\nand void \\o/", "Save");
        assertTrue(Notes.hasNote("Gen 1:2"));
        // One line per note: reference, tab, text, where a newline is written as \n and a
        // backslash as \\.
        assertEquals("Gen 1:2\tWithout form,\\nand void \\\\o/\n", notesFile());

        // The marker after the verse's last word opens the note
        int v2 = mv.version.getVerseFromRef("Gen 1:2");
        Word last = lastWord(v2);
        // The x goes past the last word, then past each of its footnote markers and the space
        // after them, then one more marker width. With no footnotes that is fnMarkerWidth past the
        // word's end, where the note marker sits.
        press(at(v2, last, last.fullWidth + last.nbrFootnotes * (mv.fnMarkerWidth + mv.interWordSpace) + mv.fnMarkerWidth), 50);
        assertEquals("Gen 1:2", NoteActivity.ref);
        // The screen shows the text with its real newline again.
        assertEquals("Gen 1:2\n\nWithout form,\nand void \\o/\n", shown(NoteActivity.class));

        // Cancel and Back leave the note as it was; a blank note is no note
        edit("Gen 1:2", "Edit note for Gen 1:2", "changed", "Cancel");
        openEditor("Gen 1:2", "Edit note for Gen 1:2");
        long t = SystemClock.uptimeMillis();
        // Back as a down and up pair 50 ms apart.
        BART.BARTActivity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        BART.BARTActivity.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        Device.idle(100);
        assertEquals(0, BART.BARTActivity.currentView);
        assertEquals("Without form,\nand void \\o/", Notes.getNote("Gen 1:2"));
        // A note of only spaces and a newline is not kept.
        edit("Gen 1:3", "Create note for Gen 1:3", "  \n", "Save");
        assertFalse(Notes.hasNote("Gen 1:3"));

        // The Notes verse list is in the Bible's order
        edit("Gen 1:1", "Create note for Gen 1:1", "First", "Save");
        // Gen 1:1 gets its note after Gen 1:2, yet comes first in the rebuilt list.
        BART.BARTActivity.createNotesVerseList();
        assertEquals(Arrays.asList("Gen 1:1", "Gen 1:2"), BART.tagList.get("Notes"));

        // Delete with the editor's text left as it is.
        edit("Gen 1:2", "Edit note for Gen 1:2", null, "Delete");
        assertFalse(Notes.hasNote("Gen 1:2"));
        assertEquals("Gen 1:1\tFirst\n", notesFile());
    }

    @Test
    public void notesAreReadAgainOnStart() throws Exception {
        start();
        // The text holds a real newline and a literal backslash-n, which must come back as two
        // different things.
        edit("Gen 1:3", "Create note for Gen 1:3", "Light\n\\n is not a line break", "Save");
        // The activity is destroyed before the file is rewritten, so the next start reads it anew.
        Device.controller.pause().stop().destroy();
        // a line the app did not write is skipped
        Files.write(new File(BART.root, "BART.notes").toPath(),
                (notesFile() + "no reference here\nMat 1:1\tGenealogy\n").getBytes(StandardCharsets.UTF_8));
        // start() writes the versions and options again but not the notes file.
        start();
        assertEquals("Light\n\\n is not a line break", Notes.getNote("Gen 1:3"));
        assertTrue(Notes.hasNote("Mat 1:1"));
        assertFalse(Notes.hasNote("no reference here"));
    }
}
