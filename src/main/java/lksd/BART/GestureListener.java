/*
 * Turns touches on the main text view into scrolling, version and navigation changes, word lookups
 * and a long-press context menu. A GestureDetector calls these callbacks. Most of them first map
 * the touch point to a verse, word, heading word and interlinear line through findVerseTapped,
 * which walks the verse and word positions that MainView has laid out. A long press stores the hit
 * in LCWord and the selection fields, then builds two parallel arrays: menu rows in info and
 * action codes in menuAction. onCustomContextMenuItemSelected dispatches the chosen row and reads
 * that same state back. The static fields are set before the footnote, glossary, Strongs, BDB and
 * definition activities are started. Setting a gloss appends to the version's gloss and
 * gloss-offset files, repoints entries in its word index file, and then flushes the word and verse
 * caches.
 */
package lksd.BART;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles taps, long presses, flings and scrolls on the main text view
 */
class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
    /**
     * View whose scroll matrix, layout tables, selection and version every gesture reads and
     * changes.
     */
    MainView mainView;
    /**
     * Action code for each row of the current context menu, indexed like the info array built in
     * onLongPress; onCustomContextMenuItemSelected switches on menuAction[row], so both arrays
     * must come from the same long press.
     */
    private Integer [] menuAction;
    public static Boolean footnoteType = true;     // True for a footnote, false for a glossary entry
    public static byte footnoteInx = 0;         // Index of the footnote tapped
    public static String glossaryWord = null;   // Word to display in the glossary
    /**
     * Strongs number found by the last long press, or -1 when the word has none; displayStrongs
     * also sets it before starting an activity.
     */
    public static int strongs = 0;
    /**
     * versionName and versionRoot are copied from the current version just before a Strongs, BDB
     * or definition activity is started.
     */
    public static String versionName = "";
    public static File versionRoot = null;
    public static String strongsDefn = "";
    /**
     * Word whose footnote marker was tapped; footnoteInx picks which of its nbrFootnotes footnotes
     * to show.
     */
    public static Word footnoteWord;
    /**
     * Static, so the flag is shared by every listener instance; onDown sets it and only
     * onLongPress reads it.
     */
    private static boolean bIgnoreGesture = false; // Ignore if more than one finger down
    /**
     * A range is refused when lastWord - firstWord reaches this, so the largest accepted range
     * spans 500 words (e.g. words 1000 to 1499).
     */
    final int maxSelection = 500;

    /**
     * Codes returned in WordDescriptor.field, naming the interlinear line that was hit;
     * findVerseTapped uses -1 for headings, for versions other than HEB and GNT, and for clicks
     * below every displayed line.
     */
    final int clickInWord = 1;
    final int clickInTranslit = 2;
    final int clickInGloss = 3;
    final int clickInStrongs = 4;
    final int clickInParse = 5;
    final int clickInRoot = 6;

    /**
     * Holds only the view; everything else is reset for each gesture.
     */
    public GestureListener (MainView mainView)
    {
        super ();
        this.mainView = mainView;
    }

    /**
     * Written by onLongPress and read again by every menu action, so an action applies to the word
     * that opened the menu.
     */
    WordDescriptor LCWord = null; // Last long clicked word

    /**
     * Result of findVerseTapped: vs is a verse index, wd a word offset from that verse's firstWd,
     * hdrWd an index into the word's heading words, and field one of the click codes; -1 marks a
     * part that was not found.
     */
    public static class WordDescriptor
    {
        /**
         * The constructor stores the four values unchanged; -1 in vs or wd means no verse or no
         * word was hit.
         */
        int vs;
        int wd;
        int hdrWd;
        int field;
        public WordDescriptor(int vs, int wd, int hdrWd, int field)
        {
            this.vs = vs;
            this.wd = wd;
            this.hdrWd = hdrWd;
            this.field = field;
        }
    }

    public String longClickWord = "";   // Last word that was long clicked

    /**
     * Short label used in the menu rows: the whole phrase, or for more than five words the first
     * two, "..." and the last; it is wrapped in HTML when the web-view menu is used.
     */
    public String selectedPhrase = "";
    /**
     * Full word forms separated by spaces; the copy action puts this on the clipboard.
     */
    public StringBuilder selectedPhraseFull = new StringBuilder();
    /**
     * Stripped word forms, used as the search argument and as the glossary key.
     */
    public StringBuilder selectedPhraseStripped = new StringBuilder();
    /**
     * Built with headings, line breaks for formatted words and verse references before the verse
     * text.
     */
    public StringBuilder selectedPhraseWithRef = new StringBuilder();   // Used for sharing phrase through other apps
    /**
     * Absolute word indexes of a multi-word selection; a single-word long press leaves both at -1,
     * so they compare equal.
     */
    public int selectedFirstWord = -1;
    public int selectedLastWord = -1;

    public String searchGloss = "";
    /**
     * Root of the long-pressed word, stored while the menu is built for the "Search for root"
     * action.
     */
    public String searchRoot = "";

    /**
     * Sets bIgnoreGesture from the pointer count.
     */
    public boolean onDown (MotionEvent event)
    {
        // A single pointer clears the flag and more than one sets it, so a long press during a
        // pinch is dropped.
        if (event.getPointerCount () == 1)
            bIgnoreGesture = false;     // Turn gesture recognizer back on after pinch-scroll
        else if (event.getPointerCount () > 1)
            bIgnoreGesture = true;
        // Returns true so the down event counts as consumed.
        return true;
    }

    /**
     * Positive velocities mean rightward or downward movement; the fling is checked against the
     * pixel scroll limits before the view animates it.
     */
    public boolean onFling (MotionEvent event1, MotionEvent event2, float xVelocity, float yVelocity)
    {
        if (mainView.version.verseFile == null) return false;    // In BART files not loaded yet

        // Scale down the fling velocities
        xVelocity = xVelocity * 0.4f / 2;
        // Both velocities are scaled by 0.2, e.g. 3000 px/s becomes 600, and the horizontal
        // threshold compares against the scaled value.
        yVelocity = yVelocity * 0.4f / 2;

        // Mostly horizontal flings change version, vertical ones scroll
        float absX = xVelocity < 0 ? -xVelocity : xVelocity;
        // A fling counts as horizontal only when |x| is more than twice |y|: x=-1000, y=300 gives
        // 1000 > 600, so it is horizontal.
        if (absX > (yVelocity < 0 ? -yVelocity : yVelocity)*2)
        {
            BART.debug ("Fling of " + absX);
            // Three-finger horizontal flings step through the current list; a rightward fling
            // (positive x) goes to the previous entry.
            if (mainView.nbrFingers == 3)
            {
                if (xVelocity > 0) BART.BARTActivity.doNavigation ("Prev in List");
                else               BART.BARTActivity.doNavigation ("Next in List");
                return true;
            }
            // Slower horizontal flings do nothing but still return true.
            if (absX > BART.flingVersionChangeSpeed)
            {
                // A leftward fling passes true and a rightward one false, then the title bar shows
                // the reference for the new version.
                mainView.changeVersion (xVelocity < 0); // Next version for negative X velocity
                TitleBar.titleRef.setText (mainView.ref);
            }
        }

        else    // Vertical fling scrolls by dragging text
        {
            // Matrix.getValues fills the first nine entries; MTRANS_Y is the vertical translation,
            // which becomes negative as the text scrolls, so its negation is the scroll offset in
            // pixels.
            float[] temp = new float [12];
            mainView.translate.getValues (temp);
            BART.debug ("Fling start by " + yVelocity + " from offset " + (-(int)temp[Matrix.MTRANS_Y]));

            // Three fingers change chapter and four change book; a downward fling (positive y)
            // goes backwards.
            if (mainView.nbrFingers == 3)
            {
                if (yVelocity > 0) BART.BARTActivity.doNavigation ("Prev Chap");
                else               BART.BARTActivity.doNavigation ("Next Chap");
                return true;
            }
            else if (mainView.nbrFingers == 4)
            {
                if (yVelocity > 0) BART.BARTActivity.doNavigation ("Prev Book");
                else               BART.BARTActivity.doNavigation ("Next Book");
                return true;
            }

            // Fling up: refresh the heights of the verses above the top one
            else if (yVelocity > 0)
            {
                // A positive y velocity moves toward earlier text, whose verse heights may be out
                // of date. vel is a pixel budget that limits how many earlier verses are measured
                // again.
                float vel = yVelocity;
                // topVs is the verse at the top edge and offset is how far into that verse the
                // view is scrolled: scrolled to 1250 in a verse starting at 1200 gives an offset
                // of 50.
                int topVs   = mainView.getVsAtPosn (-(int)temp[Matrix.MTRANS_Y]);
                int posn = mainView.getPosnOfVerse (topVs);
                int offset  = -(int)temp[Matrix.MTRANS_Y] - posn; // Get position fine-tuned within first verse
                BART.debug ("Fling up by " + vel + " from vs " + topVs + " offset " + offset);

                // Re-measuring starts at the verse just above the top one and moves upward.
                int vs = mainView.getVsAtPosn (-(int)temp[Matrix.MTRANS_Y]) - 1;
                // Each pass re-lays out one verse and subtracts its new height from the budget: a
                // budget of 600 with heights of 250 covers three verses (600, 350, 100, then
                // -150).
                while (vs >= 0 && vel > 0)
                {
                    int oldHeight = mainView.verseHeight [vs];
                    int newHeight = mainView.getVerseWordPosns(vs, 0);
                    BART.debug ("vs "+ vs +" prev height=" + oldHeight + " new height=" + newHeight);
                    if (oldHeight != newHeight)
                        temp[Matrix.MTRANS_Y] = temp[Matrix.MTRANS_Y] - (newHeight - oldHeight);
                    vel -= newHeight;
                    vs--;
                }
                // The translation is rebuilt from the re-measured position of topVs plus the saved
                // offset, so the same line stays at the top after heights above it change.
                temp[Matrix.MTRANS_Y] = -mainView.getPosnOfVerse (topVs) - offset;
                // A positive translation would show blank space above the first verse, so it is
                // clamped to 0.
                if (temp[Matrix.MTRANS_Y] > 0)
                {
                    BART.debug ("Fling past beginning, resetting");
                    temp[Matrix.MTRANS_Y] = 0;
                }
            }
            else if (temp[Matrix.MTRANS_Y] < -mainView.totalHeight+mainView.getHeight ()-10-mainView.marginTopBottom*2)
            {
                // Trying to fling past the bottom - stop at end of text
                BART.debug ("Fling past end, resetting");
                // The lowest allowed translation leaves the last text 10 px plus both margins
                // above the view bottom: totalHeight 5000, view 1000 and margin 20 give -4050.
                temp[Matrix.MTRANS_Y] = -mainView.totalHeight + mainView.getHeight () - 10 -mainView.marginTopBottom*2;
            }
            BART.debug ("Fling end by " + yVelocity + " from offset " + (-(int)temp[Matrix.MTRANS_Y]));
            // The corrected translation is written back before the animated move is started with
            // the scaled velocities.
            mainView.translate.setValues (temp);

            mainView.onAnimateMove (xVelocity, yVelocity, 400);
        }

        // Returns true whenever the files are loaded, including horizontal flings that were too
        // slow to act on.
        return true;
    }

    /**
     * Finds the long-pressed word, builds the selection texts and the menu rows with their action
     * codes, then shows the menu; the action runs later from the dialog callback.
     */
    public void onLongPress (MotionEvent event)
    {
        // bIgnoreGesture stays set from onDown while a second pointer is down.
        if (bIgnoreGesture || mainView.nbrFingers > 1) return;  // More than one finger down - ignore the gesture
        if (mainView.version.verseFile == null) return;         // In BART files not loaded yet

        // Only the first pointer's coordinates are used.
        MotionEvent.PointerCoords coord = new MotionEvent.PointerCoords ();
        event.getPointerCoords (0, coord);
        float clickX = coord.x;
        float clickY = coord.y;

        // Clear selections on long click
        longClickWord = "";
        selectedPhrase = "";
        selectedPhraseFull = new StringBuilder();
        selectedPhraseStripped = new StringBuilder();
        selectedPhraseWithRef = new StringBuilder();
        selectedFirstWord = -1;
        selectedLastWord = -1;

        // LCWord must stay set after this method returns, because the menu actions read it again.
        LCWord = findVerseTapped (clickX, clickY);
        // A miss (vs or wd of -1) shows no menu.
        if (LCWord.wd == -1 || LCWord.vs < 0) return;

        // Get the verse that was long pressed
        Verse verse = Verse.getVerseFromCache (mainView.version, LCWord.vs);

        // Book numbers in verses are 1-based, hence the -1 into the book array; the current
        // position follows the pressed verse.
        mainView.curBookStr = mainView.version.book [verse.bk-1];
        mainView.curChap  = verse.ch;
        mainView.curVerse = verse.vs;
        // The absolute word index is the verse's firstWd plus the offset returned by
        // findVerseTapped.
        Word word = mainView.version.getWordFromCache (verse.firstWd + LCWord.wd, LCWord.vs);
        // Words starting with a backslash are layout markup, not text.
        if (word.word.startsWith ("\\")) return; // Markup word - ignore

        int wordInx;
        // A heading hit has wd and hdrWd both set; the heading word's own wordInx is used for the
        // stripped word.
        if (LCWord.wd != -1 && LCWord.hdrWd != -1)  // Long click on a heading word
        {
            wordInx = word.hdrWords[LCWord.hdrWd].wordInx;
        }
        else    // Normal word
        {
            // In Hebrew with BDB, a long press on the Strongs or root line opens the BDB entry
            if (mainView.version.version.equals ("HEB") && mainView.version.bHasBDB)
            {
                float[] temp = new float[12];
                mainView.translate.getValues(temp);
                int offset = -((int) temp[Matrix.MTRANS_Y]);
                BART.debug ("Scroll position=" + offset + " Click y position=" + (int) clickY + " lcWord.y=" + word.y);
                // Screen y of the bottom of the word line: verse position minus scroll plus top
                // margin plus word.y plus word line height. With 1200-1000+20+40+30 it is 290; a
                // shown transliteration and gloss line then push it further down.
                int y = mainView.getPosnOfVerse (LCWord.vs) - offset + mainView.marginTopBottom + word.y + mainView.wordLineHeight;
                if (mainView.interDisplay.bDisplayTranslit) y += mainView.translitLineHeight;
                if (mainView.interDisplay.bDisplayGloss) y += mainView.glossLineHeight;
                // A press inside the Strongs band opens the BDB entry right away with BDB
                // preferred, and no menu is shown.
                if (mainView.interDisplay.bDisplayStrongs)
                {
                    if (clickY > y && clickY < y + mainView.strongsLineHeight)
                    {
                        displayStrongs (verse.firstWd + LCWord.wd, LCWord.vs, true);
                        return;
                    }
                    y += mainView.strongsLineHeight;
                }
                if (mainView.interDisplay.bDisplayParse)
                    y += mainView.parseLineHeight;
                // The parse band is skipped over, and a press on the word-root line also opens the
                // BDB entry.
                if (mainView.interDisplay.bDisplayWordRoot)
                    if (clickY > y && clickY < y + mainView.wordRootLineHeight)
                    {
                        displayStrongs (verse.firstWd + LCWord.wd, LCWord.vs, true);
                        return;
                    }
            }
            // For normal words the word's own wordInx feeds the stripped form.
            wordInx = word.wordInx;
        }

        // Strip word for Mark Work Needed and set gloss
        longClickWord = mainView.version.getStrippedWord (wordInx);
        // Book versions use the version name instead of a book name, and a negative range prints
        // the first verse of the combined range: ch 3, vs 5, range -2 gives "3:3-5".
        String ref = (mainView.version.bBook ? mainView.version.version : mainView.version.book [verse.bk - 1]) +
                " " + verse.ch + ":" + (verse.range < 0 ? ((verse.vs+verse.range)+"-") : "") + verse.vs;

        // Text selection: click on the first word to select the beginning and long
        // click on the last word to select the end of the text.
        if (mainView.selectedWord < 0)
        {
            // Only the long clicked word is selected
            selectedPhraseFull = new StringBuilder (mainView.version.getFullWord (word));
            // No word was selected by an earlier single tap, so the selection is just this word.
            selectedPhraseStripped = new StringBuilder (longClickWord);
            selectedPhrase = selectedPhraseFull.toString();
            // The share text puts the reference before the word.
            selectedPhraseWithRef = new StringBuilder (ref+" "+selectedPhraseFull);
        }
        else    // Build the selected phrase from the first to the last word
        {
            // mainView.selectedWord is an absolute word index from an earlier single tap; the
            // range always runs from the lower index to the higher.
            int firstWord, lastWord, vsIdx;

            // The long-pressed word comes after the selected word, so it ends the range.
            if (verse.firstWd + LCWord.wd >= mainView.selectedWord)
            {
                firstWord = mainView.selectedWord;
                lastWord = verse.firstWd + LCWord.wd;
                // Example: first 1000 and last 1500 differ by 500 and are refused; last 1499 is
                // accepted.
                if (lastWord - firstWord >= maxSelection)
                {
                    BART.alert ("Text Selection", "Text selection is limited to 500 words. Try selecting a smaller amount.\n\nSelect a range of text by clicking the first word to select it and long-clicking the last word.");
                    return;
                }
                // Walks back from the pressed verse until it reaches a verse whose firstWd is at
                // or before the selection start, giving the verse that holds the first word.
                vsIdx = LCWord.vs;
                Verse v = Verse.getVerseFromCache(mainView.version, vsIdx);
                int wd = v.firstWd;
                while (wd > firstWord)
                {
                    v = Verse.getVerseFromCache(mainView.version, --vsIdx);
                    wd = v.firstWd;
                }
                // When that verse has a positive range, the index moves back by the range as well.
                if (v.range > 0) vsIdx -= v.range;
            }
            else
            {
                // The pressed word starts the range, so its own verse holds the first word.
                vsIdx = LCWord.vs;
                firstWord = verse.firstWd + LCWord.wd;
                lastWord = mainView.selectedWord;
                if (lastWord - firstWord >= maxSelection)
                {
                    BART.alert ("Text Selection", "Text selection is limited to 500 words. Try selecting a smaller amount.\n\nSelect a range of text by clicking the first word to select it and long-clicking the last word.");
                    return;
                }
            }

            // selVerse tracks the verse of the word being added, so references and verse changes
            // line up in the loop below.
            Verse selVerse = Verse.getVerseFromCache(mainView.version, vsIdx);

            BART.debug ("First word " + firstWord + " last word " + lastWord);
            // The reference parts stay empty for book versions, because the loop writes no
            // references for them.
            String bk = "", ch = "", vs = "";
            if (!mainView.version.bBook)
            {
                bk = mainView.version.book[selVerse.bk - 1];
                ch = "" + selVerse.ch;
                // A positive range prints forward (vs 3, range 2 gives "3-5"); a negative one
                // prints backward (vs 5, range -2 gives "3-5").
                if (selVerse.range > 0)
                    vs = selVerse.vs + "-" + (selVerse.vs + selVerse.range);
                else
                    vs = (selVerse.range < 0 ? (selVerse.vs + selVerse.range) + "-" : "") + selVerse.vs;
            }
            // Only this builder is restarted here; the full and stripped builders were emptied at
            // the top of the method and are appended to in the loop.
            selectedPhraseWithRef = new StringBuilder ();

            // The display settings decide below whether introduction headings go into the shared
            // text.
            InterDisplay interDisplay = InterDisplay.getInterDisplay (mainView.version.version);
            // prevBk and prevCh hold what was last written, so the book name and chapter are not
            // repeated for each verse.
            String prevBk = "";
            String prevCh = "";
            for (int wd = firstWord; wd <= lastWord; wd++)
            {
                // Add headings before this word
                Word w = mainView.version.getWordFromCache (wd, LCWord.vs);
                // Headings before a word start on a new line unless nothing has been written yet,
                // and each heading word is followed by a space.
                if (w.hdrWords != null && w.hdrWords.length != 0)
                {
                    // A line break is added only when text already exists, so the shared text
                    // never starts with a blank line.
                    if (!selectedPhraseWithRef.toString().equals("")) selectedPhraseWithRef.append ("\n");
                    for (HeadingWord hdrWord : w.hdrWords)
                    {
                        // Skip hidden headings and, unless displayed, introductions
                        if (hdrWord == null || (hdrWord.titleType == 16 || hdrWord.titleType == 17 || hdrWord.titleType == 39) ||
                                !interDisplay.bDisplayIntroductions && TextStyle.isIntroHeader(hdrWord.titleType))
                            continue;
                        selectedPhraseWithRef.append (hdrWord.getFullHeadingWord (mainView.version)).append (" ");
                    }
                }
                // A formatted word starts a new line: trailing spaces are trimmed, then a line
                // break and an indent are added.
                if (w.format > 0)
                {
                    selectedPhraseWithRef = new StringBuilder(selectedPhraseWithRef.toString().trim());
                    if (!selectedPhraseWithRef.toString().equals("")) selectedPhraseWithRef.append ("\n");
                    // Indent widths are 2 spaces for format 1, 4 for 4, 8 and 9, 6 for 5, 8 for 6
                    // and 10 for 7; other codes get only the line break.
                    switch (w.format)
                    {
                        case 1:
                            selectedPhraseWithRef.append ("  ");
                            break;
                        case 4:
                            selectedPhraseWithRef.append ("    ");
                            break;
                        case 5:
                            selectedPhraseWithRef.append ("      ");
                            break;
                        case 6:
                            selectedPhraseWithRef.append ("        ");
                            break;
                        case 7:
                            selectedPhraseWithRef.append ("          ");
                            break;
                        case 8:
                            selectedPhraseWithRef.append ("    ");
                            break;
                        case 9:
                            selectedPhraseWithRef.append ("    ");
                            break;
                    }
                }
                // Markup words add neither text nor a reference.
                if (!w.word.startsWith ("\\"))
                {
                    // Store full and stripped word
                    selectedPhraseFull.append (mainView.version.getFullWord (w)).append (" ");
                    selectedPhraseStripped.append (mainView.version.getStrippedWord (w.wordInx)).append (" ");

                    // Add the reference at the first word and at the start of each verse
                    if (!mainView.version.bBook && (wd == firstWord || wd == selVerse.firstWd))
                    {
                        // The book name is written only when it changes, using refBook's display
                        // word when there is one. Chapter and verse are written when the book or
                        // chapter changes, otherwise only the verse.
                        if (!bk.equals (prevBk))
                        {
                            // refBook is looked up with the book name in upper case; when a
                            // display word is found it replaces the stored name.
                            selectedPhraseWithRef.append (mainView.version.refBook.containsKey (bk.toUpperCase()) ?
                                    mainView.version.refBook.get (bk.toUpperCase()).word : bk).append(" ");
                            prevBk = bk;
                            prevCh = "";
                        }
                        // A new book empties prevCh, so the chapter is always written again after
                        // a book name.
                        if (!ch.equals (prevCh))
                        {
                            // Right-to-left versions write verse before chapter: chapter 3, verse
                            // 5 gives "5:3".
                            selectedPhraseWithRef.append (mainView.version.bRTL ? (vs+":"+ch) : (ch+":"+vs)).append (" ");
                            prevCh = ch;
                        }
                        else selectedPhraseWithRef.append (vs).append (" ");
                    }
                    // The word goes into the share text after any reference just written for it.
                    selectedPhraseWithRef.append (mainView.version.getFullWord (w)).append (" ");

                    // At the end of the verse, advance to the next one
                    if (!mainView.version.bBook && wd >= selVerse.lastWd-1 && wd < lastWord)
                    {
                        // At the last word of selVerse (index lastWd-1) the next verse is loaded,
                        // so the next word, its firstWd, gets a reference; the wd < lastWord test
                        // stops it from loading past the range.
                        selVerse = Verse.getVerseFromCache(mainView.version, ++vsIdx);
                        bk = mainView.version.bBook ? "" : mainView.version.book[selVerse.bk - 1];
                        ch = "" + selVerse.ch;
                        if (selVerse.range > 0)
                            vs = selVerse.vs + "-" + (selVerse.vs + selVerse.range);
                        else
                            vs = (selVerse.range < 0 ? (selVerse.vs + selVerse.range) + "-" : "") + selVerse.vs;
                    }
                }
            }
            selectedPhraseFull = new StringBuilder(selectedPhraseFull.toString().trim());
            selectedPhraseStripped = new StringBuilder(selectedPhraseStripped.toString().trim());
            selectedPhraseWithRef = new StringBuilder(selectedPhraseWithRef.toString().trim());
            // Example: eight words "a b c d e f g h" become "a b ... h"; five or fewer are shown
            // whole.
            String[] words = selectedPhraseFull.toString().split(" ");
            if (words.length > 5)
            {
                // selectedPhrase was emptied at the top of the method, so this builds the label
                // from empty.
                selectedPhrase = selectedPhrase + words[0] + " ";
                selectedPhrase = selectedPhrase + words[1] + " ... ";
                selectedPhrase = selectedPhrase + words[words.length - 1] + " ";
            }
            else selectedPhrase = selectedPhraseFull.toString();
            if (selectedPhrase.length() > 0) selectedPhrase = selectedPhrase.trim();
            if (selectedPhraseFull.length() > 0)
                selectedPhraseFull = new StringBuilder(selectedPhraseFull.toString().trim());

            // These indexes are kept for the share-as-image action.
            selectedFirstWord = firstWord;
            selectedLastWord = lastWord;
        }
        // The @font-face source is the interface font's file name, or empty when the version has
        // none.
        if (BART.bUseWebViewInContextMenu)
        {
            mainView.loadInterfaceFont ();
            // The web view menu renders the phrase as HTML. The @font-face points at the interface
            // font file, when the version has one, so the text shows in that font.
            selectedPhrase = "<style>@font-face {font-family: ff; src: url(\""+(mainView.version.interfaceFont != null ? mainView.version.interfaceFont.getName() : "")+"\");} " +
                    ".vern {font-family: ff; font-size: 20;}</style><span class=\"vern\">"+selectedPhrase+"</span>";
        }

        // View can only compare translation text, not book text
        int nbrOfVersionsToCompare = BART.bEnableCompareView && !mainView.version.bBook ? VerseCompareView.getNbrOfVersionsToCompare() : 0;

        // If there is a glossary and it has the selected word, show definition. Otherwise show list of definitions
        boolean bCheckGlossary = mainView.version.glossary != null && mainView.version.glossary.exists (selectedPhraseStripped.toString());
        // bCheckGlossary means an exact entry exists for the stripped phrase; bGlossaryFound means
        // a glossary with entries exists at all.
        boolean bGlossaryFound = mainView.version.glossary != null && mainView.version.glossary.hasGlossary ();
        // Fuzzy matches are looked up only when a glossary exists but has no exact entry;
        // otherwise defns stays null and adds no rows.
        ArrayList<String> defns = !bGlossaryFound || bCheckGlossary ? null : mainView.version.glossary.getFuzzyEntries (selectedPhraseStripped.toString ());

        // Check for a Strongs reference for Heb and Grk interlinear
        strongs = -1; // If there's no exact value
        // Only HEB and GNT words carry Strongs numbers here; every other version keeps -1.
        if (mainView.version.version.equals ("HEB") || mainView.version.version.equals ("GNT"))
        {
            // This is the pressed word, found again by absolute index.
            Word strongsWord = mainView.version.getWordFromCache (LCWord.wd + verse.firstWd, LCWord.vs);
            // An empty Strongs field leaves strongs at -1; otherwise every non-digit is removed
            // before parsing, so "x12y" gives 12.
            if (!"".equals (strongsWord.strongs))
            {
                // Keep only the digits of the Strongs field
                strongs = Integer.parseInt (strongsWord.strongs.replaceAll ("[^\\d]*", ""));
                if (strongs == 5921) strongs = 5922; // 5921 is shown as 5922
            }
        }

        // Load context menu
        int len = (!"Search".equals(BART.currentList) && !BART.bReducedMenu ? 1 : 0) + // Add to or remove from list
                1 + (!BART.bReducedMenu ? 1 : 0) +    // Highlight and Bookmark
                (!BART.bNoSearch ? 1 : 0) +             // Optional search
                1 + 1 +                                 // Copy and Share
                (BART.bEnablePictureSharing ? 1 : 0)  + // Share as image
                (mainView.version.bBook ? 1 : 0) +      // Go to chapter for book
                (BART.bEditingText ? 2 : 0) +           // Mark work and set gloss
                ((mainView.version.version.equals ("HEB") || mainView.version.version.equals ("GNT")) && strongs >= 0 ? 1 : 0) +
                ((mainView.version.version.equals ("HEB") && mainView.version.bHasBDB && strongs >= 0) ? 1 : 0) +  // BDB link
                (!mainView.version.bBook && BART.bNotes ? 1 : 0) +           // Note
                (!BART.bReducedMenu  && (mainView.version.version.equals ("HEB") || mainView.version.version.equals ("GNT")) ? 1 : 0) + // Roots
                (bGlossaryFound ? 1 : 0) +              // View glossary
                (defns != null ? defns.size() : 0) +    // Possible matches
                (nbrOfVersionsToCompare > 1 ? 1 : 0);   // Compare translation texts

        // len counted the rows in advance; each condition in that sum must match the one guarding
        // its row below, or rows go unfilled or run past the arrays. For example, with a glossary
        // but no exact match, defns.size() rows are added plus one for "List of definitions".
        CtxMenuItemData info [] = new CtxMenuItemData [len];
        menuAction = new Integer [len];
        // len is reused as the fill index, and each row increments it once.
        len = 0;

        // The Black theme gets the _black icon variants.
        boolean bBlackTheme = (Theme.colorTheme.equals ("Black"));
        if (!BART.bReducedMenu && !"Search".equals(BART.currentList))  // If editing lists, allow verse to be added to the current list
        {
            // A missing list is created and written at once, so the list exists before any add or
            // remove.
            ArrayList<String> verses = BART.tagList.get(BART.currentList);
            if (verses == null)
            {
                verses = new ArrayList<String>();
                BART.tagList.put(BART.currentList, verses);
                BART.BARTActivity.writeVerseList (BART.currentList);
            }
            // The check uses ref, with any verse range, which matches the listRef form that action
            // 0 adds or removes for chapter-and-verse versions.
            String action = verses.contains(ref)?"Remove ":"Add ";
            String direction = verses.contains(ref)?" from":" to";
            info[len] = new CtxMenuItemData ();
            info[len].icon = bBlackTheme?R.drawable.ic_ctx_verse_list_black:R.drawable.ic_ctx_verse_list;
            // Action 0: add the verse to or remove it from the current list.
            menuAction[len] = 0;
            info[len++].text = action+ref+direction+" list "+BART.currentList;
        }

        // Action 1, highlight, is always present.
        info [len] = new CtxMenuItemData ();                                // Highlight phrase
        info [len].icon = bBlackTheme?R.drawable.ic_ctx_highlight_black:R.drawable.ic_ctx_highlight;
        menuAction [len] = 1;
        info [len++].text = "Highlight \"" + selectedPhrase + "\"";

        // Action 15 appears only when a Strongs number was found above.
        if ((mainView.version.version.equals ("HEB") || mainView.version.version.equals ("GNT")) && strongs >= 0)
        {
            info [len] = new CtxMenuItemData ();
            info [len].icon = R.drawable.ic_ctx_strongs;
            menuAction [len] = 15;
            info [len++].text = "Strongs entry " + strongs;
        }

        // Action 16, the BDB entry, additionally needs a Hebrew version with BDB data.
        if (mainView.version.version.equals ("HEB") && mainView.version.bHasBDB && strongs >= 0)
        {
            info [len] = new CtxMenuItemData ();
            info [len].icon = R.drawable.ic_ctx_bdb;
            menuAction [len] = 16;
            info [len++].text = "BDB entry H" + strongs;
        }

        if (!BART.bReducedMenu)
        {
            info [len] = new CtxMenuItemData ();
            info [len].icon = bBlackTheme?R.drawable.ic_ctx_bookmark_black:R.drawable.ic_ctx_bookmark;
            menuAction [len] = 2;
            info [len++].text = "Bookmark " + ref;
        }

        if (!BART.bNoSearch)
        {
            info [len] = new CtxMenuItemData ();
            info [len].icon = bBlackTheme?R.drawable.ic_ctx_search_black:R.drawable.ic_ctx_search;
            menuAction [len] = 3;
            info [len++].text = "Search for \"" + selectedPhrase + "\"";
        }

        // Action 9 searches by the word's root.
        if (!BART.bReducedMenu && (mainView.version.version.equals ("HEB") || mainView.version.version.equals ("GNT")))
        {
            // Search for the word root
            info [len] = new CtxMenuItemData ();
            info [len].icon = R.drawable.ic_ctx_search;
            menuAction [len] = 9;
            // The root is stored in a field because the menu action runs after this method has
            // returned.
            searchRoot = word.wordRoot;

            // Copy strongs reference in case search for root word is selected
            try
            {
                // Only trailing non-digits are removed, so "12ab" gives 12 while a leading letter
                // makes parseInt throw; the catch then stores 0 and relabels the row "Cannot
                // search".
                SearchView.glossInx = Integer.parseInt (word.strongs.replaceAll ("[^\\d]*$", ""));
                info[len++].text = "Search for root \"" + word.wordRoot + "\"";
            }
            catch (Throwable e)
            {
                SearchView.glossInx = 0;
                info[len++].text = "Cannot search for root \"" + word.wordRoot + "\"";
            }
        }

        info [len] = new CtxMenuItemData ();
        info [len].icon = R.drawable.ic_ctx_copy;
        menuAction [len] = 4;
        info [len++].text = "Copy \"" + selectedPhrase + "\"";

        info [len] = new CtxMenuItemData ();
        info [len].icon = bBlackTheme?R.drawable.ic_ctx_share_black:R.drawable.ic_ctx_share;
        menuAction [len] = 13;
        info [len++].text = "Share \"" + selectedPhrase + "\"";

        if (BART.bEnablePictureSharing)
        {
            info [len] = new CtxMenuItemData();
            info [len].icon = bBlackTheme?R.drawable.ic_ctx_share_image_black:R.drawable.ic_ctx_share_image;
            menuAction [len] = 14;

            // For a single-word press both selection indexes are -1, so the row offers the verse
            // reference instead of the phrase.
            if (mainView.version.bBook || selectedFirstWord != selectedLastWord)
                info[len++].text = "Share as image \"" + selectedPhrase + "\"";
            else
                info[len++].text = "Share " + ref + " as image";
        }

        if (mainView.version.bBook)
        {
            info [len] = new CtxMenuItemData ();
            info [len].icon = R.drawable.ic_ctx_goto_chap;
            menuAction [len] = 5;
            info [len++].text = "Go to chapter";
        }

        if (!mainView.version.bBook && BART.bNotes)
        {
            info [len] = new CtxMenuItemData ();
            info [len].icon = bBlackTheme?R.drawable.ic_ctx_note_black:R.drawable.ic_ctx_note;
            menuAction [len] = 8;
            // The label says Edit or Create depending on whether a note exists for the reference.
            info [len++].text = (Notes.hasNote(ref) ? "Edit" : "Create") + " note for " + ref + "";
        }

        // Comparing needs more than one version to compare.
        if (nbrOfVersionsToCompare > 1)
        {
            info[len] = new CtxMenuItemData();
            info[len].icon = bBlackTheme?R.drawable.ic_ctx_compare_black:R.drawable.ic_ctx_compare;
            menuAction[len] = 10;
            info[len++].text = "Compare versions";
        }

        // An exact match gives one definition row; otherwise there is one row for each fuzzy match
        // followed by a "List of definitions" row.
        if (bGlossaryFound)
        {
            // If there is a glossary and it has the selected word, show definition. Otherwise show list of definitions
            info [len] = new CtxMenuItemData ();
            info [len].icon = R.drawable.ic_ctx_glossary;
            if (bCheckGlossary)
            {
                menuAction [len] = 11;
                info [len++].text = "Definition for \"" + selectedPhraseStripped.toString() + "\"";
            }
            else
            {
                if (defns != null)
                    for (String s : defns)
                    {
                        // Action 11 later reads the word back from this row's text, so the text
                        // must keep the form "Definition for \"word\"".
                        menuAction [len] = 11;
                        info [len++].text = "Definition for \"" + s + "\"";
                        // The object for the next row is created at the end of each pass, so the
                        // following fuzzy match or the closing list row has an object and icon
                        // ready.
                        info [len] = new CtxMenuItemData ();
                        info [len].icon = R.drawable.ic_ctx_glossary;
                    }

                // Action 12 uses the object left ready by the last pass, or the one created before
                // the loop when there were no matches.
                menuAction [len] = 12;
                info [len++].text = "List of definitions";
            }
        }

        // Marking work needed and setting glosses when editing text
        if (BART.bEditingText)
        {
            // Actions 6 and 7 are present only while the text is being edited.
            info [len] = new CtxMenuItemData ();
            info [len].icon = R.drawable.ic_ctx_mark;
            menuAction [len] = 6;
            info [len++].text = "Mark \"" + longClickWord + "\" as needing work";

            info [len] = new CtxMenuItemData ();
            info [len].icon = R.drawable.ic_ctx_gloss;
            menuAction [len] = 7;
            info [len++].text = "Set gloss for \"" + longClickWord + "\"";
        }

        // Display the custom version of the context menu
        mainView.loadInterfaceFont();

        // The dialog is built on the view's context.
        AlertDialog.Builder ctxDlg = new AlertDialog.Builder (mainView.getContext ());
        // The web-view row layout is chosen when the menu phrase has been wrapped in HTML.
        ListAdapter adapter = new ContextMenuAdapter(
                mainView.getContext(),
                BART.bUseWebViewInContextMenu ?
                        R.layout.context_menu_item_with_icon_and_webview
                        :
                        R.layout.context_menu_item_with_icon, info, mainView.version);
        // item is the row position, matching the indexes of info and menuAction.
        ctxDlg.setAdapter (adapter, (dialog, item) -> onCustomContextMenuItemSelected (info, item));

        // The title names the same reference as the rows.
        BART.setDialogTitleAndShow ("Long Press on " + ref, ctxDlg);
        BART.contextMenu = 2;
    }

    /**
     * Runs the action chosen from the long-press menu. inf and item index the same row as
     * menuAction, and LCWord together with the selection fields still hold the state the menu was
     * built from.
     */
    protected void onCustomContextMenuItemSelected(CtxMenuItemData [] inf, int item)
    {
        BART.debug ("Selected item "+item);
        // ref here never includes a verse range and always uses the book name, even for book
        // versions.
        Verse verse = Verse.getVerseFromCache (mainView.version, LCWord.vs);
        String ref = mainView.version.book[verse.bk - 1] + " " + verse.ch + ":" + verse.vs;
        // item is the row position, so menuAction[item] gives the code stored for that row.
        switch (menuAction [item])
        {
            case 0:     // Add or remove verse from list
                // The Search list is never edited from this menu.
                if (!"Search".equals(BART.currentList))
                {
                    // A combined verse is listed by its range, as the menu names it
                    String listRef = mainView.version.book[verse.bk - 1] + " " + verse.ch + ":" +
                            (verse.range < 0 ? ((verse.vs+verse.range)+"-") : "") + verse.vs;
                    // listRef includes the range, so it matches the form shown in the menu row.
                    ArrayList<String> verses = BART.tagList.get(BART.currentList); // Try to get the current list
                    if (verses == null) // If it isn't there, create it
                    {
                        verses = new ArrayList<String>();
                        BART.tagList.put(BART.currentList, verses);
                    }

                    // Selecting the row toggles membership: present entries are removed and absent
                    // ones are appended.
                    if (verses.contains(listRef)) // If present, remove it
                    {
                        verses.remove(listRef);
                        BART.msg(Strings.getString ("removed_from_list", listRef, BART.currentList));
                        BART.debug ("Verse " + listRef + " removed from list " + BART.currentList);
                    }
                    else
                    {
                        verses.add(listRef);
                        // When the History list grows past BART.maxHistory, the oldest entry at
                        // index 0 is removed.
                        if ("History".equals (BART.currentList) && verses.size() > BART.maxHistory)
                        {
                            verses.remove(0);   // Restrict the history list to 20 entries
                        }
                        BART.msg(Strings.getString ("added_to_list", listRef, BART.currentList));
                        BART.debug ("Verse " + listRef + " added to list " + BART.currentList);
                    }
                    mainView.reDraw();
                    // The list is saved after each change.
                    BART.BARTActivity.writeVerseList (BART.currentList);    // List changes are always saved
                }

                // Unselect word
                mainView.selectedWord = -1;
                // The selection is cleared even when the current list is Search.
                mainView.reDraw ();
                break;
            case 1:     // Highlight
                // Each row of this dialog is painted in the highlighter colour that it selects.
                AlertDialog.Builder hilightDlg = new AlertDialog.Builder (mainView.getContext ());
                hilightDlg.setTitle("Choose highlighter color");
                // Rows come from hilightColorNames and backgrounds from hilightColors, so both
                // arrays must have matching order and length.
                ListAdapter adapter = new ArrayAdapter<String>(mainView.getContext(), R.layout.context_menu_item, mainView.hilightColorNames)
                {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        View view = super.getView (position, convertView, parent);
                        TextView textView = (TextView) view;
                        textView.setTextSize (18);
                        textView.setPadding (5, 15, 5, 15);
                        textView.setTextColor (Color.BLACK);
                        // Each row's background shows the highlighter color it selects; colorIndex
                        // below is that row's index.
                        textView.setBackgroundColor (MainView.hilightColors [position]);
                        return view;
                    }
                };
                // colorIndex is the chosen row; only the long-pressed word's absolute index is
                // passed to setHighlight.
                hilightDlg.setAdapter (adapter, (dialog, colorIndex) ->
                {
                    Verse verse1 = Verse.getVerseFromCache (mainView.version, LCWord.vs);
                    mainView.setHighlight (verse1.firstWd + LCWord.wd, LCWord.vs, colorIndex);
                    mainView.selectedWord = -1;
                    mainView.reDraw ();
                });

                BART.setDialogTitleAndShow ("Choose highlighter color", hilightDlg);
                break;

            case 2:     // Bookmark
                AlertDialog.Builder bkMrkDlg = new AlertDialog.Builder(mainView.getContext());
                // Nine bookmark slots; a slot whose stored book is the string "null" shows an
                // empty target.
                String bkMrk[] = new String[9];
                // Labels count from 1, while the callback below passes the 0-based row as the
                // bookmark number.
                for (int i = 0; i < 9; i++)
                    bkMrk [i] = "Set bookmark " + (i+1) + " - " +
                            (BART.bookmarkBook[i].equals("null") ? "" : BART.bookmarkBook[i] + " " +BART.bookmarkChap[i] + ":" +BART.bookmarkVerse[i]);
                adapter = new ArrayAdapter<String>(mainView.getContext(), R.layout.context_menu_item, bkMrk)
                {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        View view = super.getView (position, convertView, parent);
                        TextView textView = (TextView) view;
                        textView.setTextSize (TypedValue.COMPLEX_UNIT_SP, 16);
                        textView.setPadding (5, 15, 5, 15);
                        textView.setTextColor (Theme.colorText);
                        textView.setBackgroundColor (Theme.colorBackground);
                        return view;
                    }
                };
                // The bookmark stores ref, which has no verse range.
                bkMrkDlg.setAdapter (adapter,  (dialog, bookmarkNumber) -> BART.BARTActivity.setBookmark (bookmarkNumber, ref));
                BART.setDialogTitleAndShow ("Set bookmark to " + ref, bkMrkDlg);
                mainView.selectedWord = -1;
                mainView.reDraw ();
                break;

            case 3:     // Search for selected phrase
                // The stripped phrase becomes the search argument.
                BART.lastSearchArg = selectedPhraseStripped.toString ();
                // Without a concordance, searching starts the concordance download instead.
                if (SearchView.concordanceExists (mainView.version))
                {
                    mainView.loadInterfaceFont ();
                    BART.BARTActivity.currView = new SearchView (BART.BARTActivity, true, 0);
                    BART.BARTActivity.currentView = 4;
                }
                else  SearchView.downloadConcordance (BART.BARTActivity, mainView.version);
                mainView.selectedWord = -1;
                mainView.reDraw ();
                break;

            case 4:     // Copy the phrase to the clipboard
                ClipboardManager clipboard = (ClipboardManager) BART.BARTActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The NET version adds " NET" after the copied text.
                ClipData clip = ClipData.newPlainText(BART.appName, selectedPhraseFull.toString() + (mainView.version.version.equals ("NET") ? " NET" : ""));
                clipboard.setPrimaryClip(clip);
                BART.msg("Text copied to clipboard");
                mainView.selectedWord = -1;
                mainView.reDraw();
                break;

            case 5:     // Go to chapter
                // Action 5 asks for a chapter to go to.
                BART.BARTActivity.requestGoToChapter();
                break;

            case 6:     // Mark work needed
                try
                {
                    // Lines are appended to <version>WorkNeeded.txt in BART.root.
                    File file = new File(BART.root, mainView.version.version + "WorkNeeded.txt");
                    // The second argument opens the file in append mode, so earlier entries are
                    // kept.
                    FileWriter writer = new FileWriter (file, true);
                    // Each line holds the reference, the word offset in the verse and the stripped
                    // word, separated by spaces.
                    writer.write (ref + " " + LCWord.wd + " " +longClickWord + "\n");
                    writer.flush ();
                    writer.close ();
                }
                catch (IOException e) { BART.debug ("IOException writing work needed file"); BART.msg ("IOException writing work needed fileurd");}
                break;

            case 7:     // Set new gloss
                // The dialog edits the gloss of the long-pressed word.
                AlertDialog.Builder logDlg = new AlertDialog.Builder (mainView.getContext ());
                logDlg.setTitle ("Add gloss for " + longClickWord);

                // The word is found again by absolute index to read its current gloss.
                Word word = mainView.version.getWordFromCache (LCWord.wd + verse.firstWd, LCWord.vs);
                final EditText glossEditText = new EditText (mainView.getContext ());
                // The current gloss is preselected, so typing replaces it.
                glossEditText.setText (word.gloss);
                glossEditText.setSelection (0, word.gloss.length ());
                logDlg.setView (glossEditText);

                // The absolute index is captured as a final local so the button lambda can use it
                // after this method returns.
                final int WORD_INX = LCWord.wd + verse.firstWd;
                logDlg.setPositiveButton ("Set", (dialogInterface, i) ->
                {
                    // Surrounding white space is trimmed before the gloss is saved.
                    String newGloss = glossEditText.getText ().toString ().trim ();  // Trim leading and trailing white space
                    Word word1 = mainView.version.getWordFromCache (WORD_INX, LCWord.vs);

                    try
                    {
                        // Append the new gloss to the gloss file
                        mainView.version.glosFile.close ();
                        // The gloss file is opened again read-write, and the new gloss goes at its
                        // current end.
                        mainView.version.glosFile = BART.openRandom(BART.root, mainView.version.version + "Glos", "rw");
                        // position is the byte offset where the new gloss starts; the offset
                        // record below points to it.
                        int position = ((int) mainView.version.glosFile.length ());
                        mainView.version.glosFile.seek (position);
                        // writeUTF writes a two-byte length followed by the modified UTF-8 bytes.
                        mainView.version.glosFile.writeUTF (newGloss);

                        // Add an offset+index record pointing to the new gloss
                        mainView.version.glosOfstFile.close ();
                        mainView.version.glosOfstFile = BART.openRandom(BART.root, mainView.version.version + "GlosOfst", "rw");
                        // Each offset record is 6 bytes, a 4-byte offset and a 2-byte index, so a
                        // 600-byte file holds 100 records and the new one gets index 100.
                        int glossIndex = (int) (mainView.version.glosOfstFile.length () / 6); // 6 is length of record of offset+index
                        // Seeking to index*6 places the record at the file end, e.g. byte 600.
                        mainView.version.glosOfstFile.seek (glossIndex * 6);
                        mainView.version.glosOfstFile.writeInt (position);
                        // The gloss index is stored in two bytes.
                        mainView.version.glosOfstFile.writeShort (glossIndex);

                        // Change the gloss pointer in the word index file
                        mainView.version.wordPtrFile.close ();
                        // The word index file is opened again read-write for the pointer changes
                        // below.
                        mainView.version.wordPtrFile = BART.openRandom(BART.root, mainView.version.version + "WordInx", "rw");

                        // Words with the placeholder gloss "?????" get the gloss replaced everywhere,
                        // otherwise only this word's pointer is changed
                        if ("?????".equals (word1.gloss))
                            replaceGloss (word1, glossIndex);
                        else
                        {
                            // Word index entries are 8 bytes, with the gloss pointer 2 bytes in:
                            // word 1000 gets its pointer at byte 8002.
                            mainView.version.wordPtrFile.seek (WORD_INX * 8 + 2);
                            mainView.version.wordPtrFile.writeShort (glossIndex);
                        }
                    } catch (IOException e) { BART.debug ("IOException writing gloss"); }

                    // The cached word gets the new gloss even when writing the files failed.
                    word1.gloss = newGloss;
                    // The user-glosses log records reference, stripped word and new gloss.
                    String line = ref + " " + longClickWord + " " + newGloss + "\n";

                    // Append to user glosses file
                    try
                    {
                        // The log is appended with writeUTF, so each line carries a two-byte
                        // length prefix.
                        RandomAccessFile oFile = BART.openRandom(BART.root, mainView.version.version + "Glosses.txt", "rw");
                        int position = (int) oFile.length ();
                        oFile.seek (position);
                        oFile.writeUTF (line);
                        oFile.close ();
                    }
                    catch (IOException eIO) { BART.debug ("IOException writing gloss"); }

                    // The caches are flushed so the redraw reads words and verses from the changed
                    // files.
                    mainView.version.flushWordCache ();      // Invalidate word cache for the modified word
                    mainView.version.flushVerseCache ();     // Invalidate verse cache just in case something's in there
                    mainView.reDraw ();
                });

                logDlg.setNegativeButton ("Cancel", (dialogInterface, i) ->
                {
                    // Canceled.
                });

                // Dialog won't show keyboard unless the focus event happens on the edittext
                glossEditText.postDelayed (() ->
                {
                    // After a 200 ms delay the editor takes focus and the soft keyboard is
                    // requested.
                    InputMethodManager imm = (InputMethodManager)BART.BARTActivity.getSystemService (Context.INPUT_METHOD_SERVICE);
                    glossEditText.requestFocus ();
                    imm.showSoftInput (glossEditText, 0);
                }, 200);

                // The dialog is created and shown here, instead of through setDialogTitleAndShow,
                // so the button layout can be set after showing.
                AlertDialog alertL = logDlg.create();
                alertL.show();
                BART.setDialogButtonLayout (alertL);
                break;

            case 8:     // Add or update a note
                // The note editor becomes the current view for this reference.
                BART.BARTActivity.currView = new NoteEditorView (BART.BARTActivity, ref);
                BART.BARTActivity.currentView = 13;
                break;

            case 9:     // Search for root
                // Search mode 2 is passed, against mode 0 for phrase searches; SearchView.glossInx
                // was set while the menu was built.
                BART.lastSearchArg = searchRoot;
                if (SearchView.concordanceExists (mainView.version))
                {
                    mainView.loadInterfaceFont ();
                    BART.BARTActivity.currView = new SearchView (BART.BARTActivity, true, 2);
                    BART.BARTActivity.currentView = 4;
                }
                else SearchView.downloadConcordance (BART.BARTActivity, mainView.version);
                mainView.selectedWord = -1;
                mainView.reDraw ();
                break;

            case 10:     // Compare translations
                // The compare view uses ref without a verse range.
                BART.BARTActivity.currentView = 14;
                BART.BARTActivity.currView = new VerseCompareView (BART.BARTActivity, ref);
                break;

            case 11:     // Display a glossary entry
                // false tells the footnote activity to show a glossary entry instead of a
                // footnote.
                footnoteType = false;
                // "Definition for \"" is 16 characters, so taking from 16 to length-1 leaves the
                // word between the quotes.
                glossaryWord = inf[item].text.substring(16, inf[item].text.length()-1);
                // The entry is a list of numbers; the loop below looks for special values in it.
                ArrayList<Integer> wordNumbers = mainView.version.glossary.entry (glossaryWord);
                boolean bGlossarySee = false;
                // Look for a "see" reference to another entry
                for (int i = 0; i < wordNumbers.size (); i++)
                {
                    // A 0xFFFC value arms the check; a later 0xFFFB value is tested only after
                    // that.
                    if (wordNumbers.get (i) == 0xFFFC) bGlossarySee = true;
                    else
                    {
                        // The i < size-2 bound makes sure entry i+1 exists and at least one more
                        // follows.
                        if (bGlossarySee && i < wordNumbers.size () - 2)
                        {
                            // The number after the marker is turned into a heading word so its
                            // text can be compared with the fixed string.
                            HeadingWord hdrWd = new HeadingWord(mainView.version, wordNumbers.get (i+1), 0, (short)16, false, 0);
                            if (wordNumbers.get (i) == 0xFFFB && hdrWd.word.equals ("\u068f\u0633\u0648"))
                            {
                                BART.msg ("Found see");
                                StringBuilder sb = new StringBuilder();
                                // Every word after the matched one is joined with spaces to form
                                // the target entry name.
                                for (int j = i+2; j < wordNumbers.size (); j++)
                                {
                                    hdrWd = new HeadingWord(mainView.version, wordNumbers.get (j), 0, (short)16, false, 0);
                                    sb.append (hdrWd.word);
                                    sb.append (" ");
                                }
                                // Some quotation marks are removed at the start, and quotation
                                // marks, periods and spaces at the end, before the name is looked
                                // up.
                                sb = new StringBuilder (sb.toString ().replaceAll ("^[\u201d]*", "").replaceAll ("[.\u201c ]*$", ""));
                                // The glossary word changes only when the target entry exists;
                                // otherwise a message names the missing target.
                                if (mainView.version.glossary.entry(sb.toString()) != null)
                                    glossaryWord = sb.toString ();
                                else BART.msg ("\u068f\u0633\u0648 \u201d" + sb + "\u201c not found");
                                break;
                            }
                        }
                    }
                }
                // The footnote activity shows glossaryWord, since footnoteType is false.
                Intent intent = new Intent (BART.BARTActivity, FootnoteActivity.class);
                BART.BARTActivity.startActivity (intent);
                break;

            case 12:     // Display list of glossary entries without exact match
                // Action 12 opens the list of all glossary entries.
                BART.BARTActivity.currentView = 15;
                BART.BARTActivity.currView = new GlossaryListView (BART.BARTActivity);
                break;

            case 13:     // Share the selected text
                // The version name is added in parentheses after the share text.
                String shareText = selectedPhraseWithRef.toString() + " (" + mainView.version.version + ")";
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");
                // The selection is cleared before the share chooser opens.
                mainView.selectedWord = -1;
                mainView.reDraw ();
                Intent shareIntent = Intent.createChooser(sendIntent, null);
                BART.BARTActivity.startActivity(shareIntent);
                break;

            case 14:
                mainView.selectedWord = -1;
                mainView.reDraw ();

                // For a single-word press both indexes are -1.
                BART.BARTActivity.currView = new ShareImageView (BART.BARTActivity, mainView.version,
                        ref, selectedFirstWord, selectedLastWord);
                BART.BARTActivity.currentView = 20;
                break;

            case 15:
                // Save version details for the Strongs activity
                versionName = mainView.version.version;
                versionRoot = mainView.version.versionRoot;
                // The Strongs activity is used when the version has Strongs data; otherwise the
                // definition activity is used.
                Intent strongsIntent = mainView.version.bHasStrongs ?
                        new Intent (BART.BARTActivity, StrongsActivity.class) :
                        new Intent (BART.BARTActivity, DefnActivity.class);
                BART.BARTActivity.startActivity (strongsIntent);
                break;

            case 16:
                // Save version details for the BDB activity
                versionName = mainView.version.version;
                versionRoot = mainView.version.versionRoot;
                // BDB entries are opened with the strongs value kept from the long press.
                Intent bdbIntent = new Intent (BART.BARTActivity, BDBActivity.class);
                BART.BARTActivity.startActivity (bdbIntent);
                break;
        }
    }



    /**
     * Scrolls the view by the drag distance unless the drag is mostly horizontal.
     */
    public boolean onScroll (MotionEvent event1, MotionEvent event2, float xDistance, float yDistance)
    {
        // Returns false until the verse file is loaded.
        if (mainView.version.verseFile == null) return false;    // In BART files not loaded yet

        // Scroll unless the motion is mostly horizontal
        float yDist = yDistance < 0 ? -yDistance : yDistance;
        // GestureDetector gives distances as previous minus current position, so they are negated:
        // xDistance 5, yDistance -20 moves by (-5, 20). Drags with |x| > |y| are ignored.
        if (!((xDistance < 0 ? -xDistance : xDistance) > yDist))
            mainView.onMove (-xDistance, -yDistance);
        // Returns true even when a horizontal drag was ignored.
        return true;
    }

    /**
     * Returns false; taps are handled in onSingleTapConfirmed once a double tap is ruled out.
     */
    public boolean onSingleTapUp (MotionEvent event)
    {
        // Not used
        return false;
    }

    public void onShowPress (MotionEvent event)
    {
        // Not used
    }

    /**
     * Handles a tap once a double tap has been ruled out: reference headings jump to the verse
     * they name; gloss, footnote or note markers show their text; other taps toggle the word's
     * selection and show interlinear details.
     */
    public boolean onSingleTapConfirmed (MotionEvent event)
    {
        // Before the files are loaded, a tap starts the update task on the UI thread instead.
        if (mainView.version.verseFile == null)
        {
            BART.BARTActivity.runOnUiThread (() -> new GetUpdates().execute(new String[0]));
            return false;    // In BART files not loaded yet
        }

        MotionEvent.PointerCoords coord = new MotionEvent.PointerCoords ();
        event.getPointerCoords (0, coord);
        float clickX = coord.x;
        float clickY = coord.y;

        // The descriptor decides between the heading branch (hdrWd set) and the word branch.
        WordDescriptor word = findVerseTapped (clickX, clickY);
        // The heading word sits on the word at absolute index firstWd + wd.
        if (word.hdrWd != -1) // Clicked in a heading word
        {
            int wd = Verse.getVerseFromCache(mainView.version, word.vs).firstWd + word.wd;
            Word w = mainView.version.getWordFromCache (wd, word.vs);
            int inx = word.hdrWd;
            HeadingWord hdrWd = w.hdrWords [word.hdrWd];

            // Check if user clicked on a heading containing a reference
            if (hdrWd.titleType == 15 || (hdrWd.titleType >= 34 && hdrWd.titleType <= 38))
            {
                // Get the book from the preceding heading. If it is missing, use the current book
                int iBook;

                // The book-name map is built on first use.
                if (mainView.version.bookNameMap.isEmpty()) mainView.version.initBookNameMap();

                String hdrText;

                Pattern pattern = Pattern.compile ("^([0-9\u06F0-\u06F9]+):([0-9\u06F0-\u06F9]+)([\u060C,\u2013\\-][:0-9\u06F0-\u06F9]*)?[;)]?$");
                Matcher mVerse = pattern.matcher (hdrWd.word.replaceAll ("\u200F", ""));

                // The tapped word is itself a chapter:verse, so the book name is in an earlier
                // heading word.
                if (mVerse.find())
                {
                    // Step back over the references to the book name
                    Matcher matchVerse = pattern.matcher (hdrWd.word.replaceAll ("\u200F", ""));
                    // The walk steps back from the tapped word while the current word still
                    // matches the pattern and still has a reference heading type, stopping at
                    // index 0.
                    int prev = inx;
                    while (matchVerse.find() && prev > 0 &&
                            (hdrWd.titleType == 15 || (hdrWd.titleType >= 34 && hdrWd.titleType <= 38)))
                    {
                        // prev moves back while inx keeps the tapped word, whose text supplies
                        // chapter and verse below.
                        hdrWd = w.hdrWords [--prev];
                        matchVerse = pattern.matcher (hdrWd.word.replaceAll ("\u200F", ""));
                    }

                    hdrText = hdrWd.word.replaceAll ("\\(", "").replaceAll ("\\u200e", "");
                    iBook = mainView.version.bookNameMap.containsKey (hdrText.toLowerCase ()) ?
                            mainView.version.bookNameMap.get (hdrText.toLowerCase ()) :
                            mainView.version.bookNameMap.containsKey (hdrText) ?
                                    mainView.version.bookNameMap.get (hdrText) : mainView.version.getBookNbr (mainView.curBookStr);
                }
                else
                {
                    // In this branch the tapped word is taken as the book name itself, with no
                    // fallback to the current book.
                    hdrText = hdrWd.word.replaceAll ("\\(", "").replaceAll ("\\u200e", "");
                    iBook = mainView.version.bookNameMap.containsKey (hdrText.toLowerCase ()) ?
                            mainView.version.bookNameMap.get (hdrText.toLowerCase ()) :
                            mainView.version.bookNameMap.containsKey (hdrText) ?
                                    mainView.version.bookNameMap.get (hdrText) :
                                    -1;

                    // An unknown book name stops with a message.
                    if (iBook == -1)
                    {
                        BART.msg("Not able to parse reference " + hdrText);
                        return false;
                    }
                    // The chapter:verse is expected in the next heading word; when there is none,
                    // a message is shown instead.
                    inx++;
                    if (inx >= w.hdrWords.length)
                    {
                        BART.msg("Not able to parse reference " + hdrWd.word);
                        return false;
                    }
                }

                // Remove parens
                hdrText = w.hdrWords [inx].word.replaceAll ("\\(", "").replaceAll (Pattern.quote (")"), "").replaceAll ("\\u200e","");
                // The text is taken from hdrWords[inx], which is the tapped word after the walk
                // back or the word after the book name.
                mVerse = pattern.matcher(hdrText.replaceAll ("\u200F", ""));
                if (mVerse.find())
                {
                    // Both groups hold digits, so these parses do not throw for matched text.
                    int chap = Integer.parseInt (mVerse.group (1));
                    int vs = Integer.parseInt (mVerse.group (2));
                    // The position is saved before the jump so the back key can return to it.
                    BART.saveCurrentPosn (); // Save current posn so back key can return

                    // Reverse-index iBook to get the book name
                    for (String key : mainView.version.bookToInx.keySet ())
                        if (mainView.version.bookToInx.get (key) == iBook)
                        {
                            // bookToInx maps names to indexes, so the first name whose index
                            // equals iBook is used for the jump.
                            mainView.tryGoToRef (key, chap, vs);
                            break;
                        }
                }
                else
                {
                    BART.msg ("Not able to parse reference " + hdrText);
                    return false;
                }
                // The heading branch returns false after any jump.
                mainView.reDraw ();
                return false;
            }
            else if (mainView.version.bHasGloss && mainView.interDisplay != null &&
                    (!mainView.interDisplay.bDisplayInterlinear || !mainView.interDisplay.bDisplayGloss) && word.wd != -1)
            {
                // Show the gloss of the heading word when glosses aren't displayed
                BART.msg (""+hdrWd.gloss);
            }
        }
        else
        {
            // In the word branch, a footnote or note marker is checked before the tap toggles the
            // word's selection.
            if (word.wd != -1) // Check for clicks on a footnote or note
            {
                Verse verse = Verse.getVerseFromCache (mainView.version, word.vs);
                Word w = mainView.version.getWordFromCache (verse.firstWd + word.wd, word.vs);
                // Book versions handle footnotes and chapter-title taps here; translations use the
                // branch further down.
                if (mainView.version.bBook)
                {
                    // Check to see if a footnote exists in the current word. If so, display and get out.
                    if (w.nbrFootnotes > 0 && (BART.bFootnoteMarkerBefore ?
                            (mainView.version.bRTL && clickX > w.x - mainView.fnMarkerWidth - mainView.interWordSpace || !mainView.version.bRTL && clickX < w.x + mainView.fnMarkerWidth + mainView.interWordSpace) :
                            (mainView.version.bRTL && clickX < w.x - w.fullWidth || !mainView.version.bRTL && clickX > w.x + w.fullWidth)))
                    {
                        // Book versions always open the word's first footnote.
                        footnoteType = true;
                        footnoteWord = w;
                        footnoteInx = 0;
                        Intent intent = new Intent (BART.BARTActivity, FootnoteActivity.class);
                        BART.BARTActivity.startActivity (intent);
                        return false;
                    }
                    else
                    {
                        // Move back to the nearest formatted word. If it is a chapter title, go to that chapter
                        int wd = verse.firstWd + word.wd;
                        // Words are scanned backward from the tapped one to the nearest word with
                        // a non-zero format.
                        w = mainView.version.getWordFromCache (wd, word.vs);
                        // The scan stops at index -1 when no earlier word has a format.
                        while (wd >= 0 && w.format == 0)
                            w = mainView.version.getWordFromCache (--wd, word.vs);

                        // Formats 34 to 38 hold a chapter number at the start of the word; the wd
                        // > 0 test excludes the very first word.
                        if (wd > 0 && w.format >= 34 && w.format <= 38)
                        {
                            Pattern pattern = Pattern.compile ("^([0-9\u06F0-\u06F9]+)");
                            Matcher mVerse = pattern.matcher (w.word);
                            if (mVerse.find())
                            {
                                int chap = Integer.parseInt (mVerse.group (1));
                                BART.saveCurrentPosn ();
                                mainView.curChap = chap;
                                mainView.curVerse = 1;
                                mainView.setVerse = true;
                                mainView.reDraw ();
                                return false;
                            }
                            else
                            {
                                BART.msg ("Not able to parse number "+w.word);
                                return false;
                            }
                        }
                        else mainView.selectUnselectWord (verse.firstWd + word.wd, word.vs);
                    }
                }
                else
                {
                    // A tap past the last word of a verse with a note opens the note
                    boolean bNote = false;
                    // A note is opened only when the verse has a note and the tapped word is the
                    // verse's last word.
                    if (BART.bNotes && Notes.hasNote (mainView.version.getRefFromVerse (word.vs)) &&
                        verse.firstWd + word.wd == verse.lastWd-1)
                    {
                        // The note marker lies after the word and its footnote markers: w.x 300,
                        // fullWidth 60, two footnotes of width 10 plus spacing 5 give 390, so in a
                        // left-to-right version a click beyond 390 opens the note.
                        int wordRightTrans = w.fullWidth +
                                (mainView.fnMarkerWidth + mainView.interWordSpace) * w.nbrFootnotes;
                        bNote = mainView.version.bRTL && clickX < w.x - wordRightTrans ||
                             !mainView.version.bRTL && clickX > w.x + wordRightTrans;
                    }

                    if (bNote)
                    {
                        Intent intent = new Intent (BART.BARTActivity, NoteActivity.class);
                        // NoteActivity reads its reference from this static field, which is set
                        // before the activity starts.
                        NoteActivity.ref = mainView.version.getRefFromVerse (word.vs);
                        BART.BARTActivity.startActivity (intent);
                        return false;
                    }

                    // Check if the tap is on a footnote marker according to the preference setting for placement
                    if (w.nbrFootnotes > 0 && (BART.bFootnoteMarkerBefore ?
                            (mainView.version.bRTL && clickX > w.x - mainView.fnMarkerWidth - mainView.interWordSpace || !mainView.version.bRTL && clickX < w.x + mainView.fnMarkerWidth + mainView.interWordSpace) :
                            (mainView.version.bRTL && clickX < w.x - w.fullWidth || !mainView.version.bRTL && clickX > w.x + w.fullWidth)))
                    {
                        // The footnote index is the distance into the marker area divided by one
                        // marker slot. With markers after the word, w.x 300, fullWidth 60 and a
                        // slot of 15: a click at 372 gives 12/15, which is 0, and a click at 380
                        // gives 1.
                        footnoteInx = BART.bFootnoteMarkerBefore ? (byte) ((mainView.version.bRTL ? w.x - clickX : clickX - w.x) /
                                                                         (mainView.fnMarkerWidth+mainView.interWordSpace)) :
                                      mainView.version.bRTL ?
                                          (byte) ((w.x + w.fullWidth - clickX) / (mainView.fnMarkerWidth + mainView.interWordSpace)) :
                                          (byte) (( clickX - w.x - w.fullWidth)    / (mainView.fnMarkerWidth + mainView.interWordSpace));
                        footnoteType = true;
                        footnoteWord = w;
                        // Clicks past the last marker are clamped to the last footnote.
                        if (footnoteInx >= w.nbrFootnotes)
                            footnoteInx = (byte) (w.nbrFootnotes - 1);
                        Intent intent = new Intent (BART.BARTActivity, FootnoteActivity.class);
                        BART.BARTActivity.startActivity (intent);
                        return false;
                    }

                    // Outside any marker, the tap toggles selection of the word; the field checks
                    // below still run.
                    mainView.selectUnselectWord (verse.firstWd + word.wd, word.vs);
                }
            }

            if (word.wd != -1)      // Click in word not on a footnote
            {
                // Taps on the Strongs or root line open the entry without preferring BDB, unlike a
                // long press.
                if (word.field == clickInStrongs || word.field == clickInRoot) // A strongs link
                {
                    displayStrongs (Verse.getVerseFromCache (mainView.version, word.vs).firstWd+word.wd, word.vs, false);
                }
                else if (word.field == clickInParse)
                {
                    Verse verse = Verse.getVerseFromCache (mainView.version, word.vs);

                    // Show the parse information
                    if ("HEB".equals(mainView.version.version))
                        displayParseHebrew (verse.firstWd+word.wd, word.vs);
                    else displayParseGreek (verse.firstWd+word.wd, word.vs);
                }
                else if (word.field == clickInGloss && "HEB".equals(mainView.version.version))
                {
                    // A tap on the Hebrew gloss line offers a choice of gloss language.
                    chooseGlossLanguage.chooseGlossLanguage ();
                }
                else
                {
                    Verse verse = Verse.getVerseFromCache (mainView.version, word.vs);
                    int wd = verse.firstWd + word.wd;   // Get the phys word at that index
                    Word w = mainView.version.getWordFromCache (wd, word.vs);
                    String gloss = "";
                    // The gloss is shown in a message only when it is not drawn in the interlinear
                    // display. A glossInx from -34 to -1 points to another word, wd+glossInx+1:
                    // glossInx -3 at word 100 reads word 98.
                    if (mainView.version.bHasGloss && (!mainView.interDisplay.bDisplayInterlinear || !mainView.interDisplay.bDisplayGloss))
                    {
                        // A small negative glossInx points back to the word holding the gloss
                        if (w.glossInx >= 0 || w.glossInx <= -35) gloss = "" + w.gloss;
                        else gloss = "" + mainView.version.getWordFromCache (wd+w.glossInx+1, word.vs).gloss;
                    }

                    // For HEB and GNT the parse and the root are added on new lines when those
                    // lines are not displayed, and everything goes into a custom toast.
                    if ("HEB".equals(mainView.version.version) || "GNT".equals(mainView.version.version))
                    {
                        Word strongsWord = mainView.version.getWordFromCache (verse.firstWd+ word.wd, word.vs);
                        String sep = "\n";
                        // Each part is added after a newline only when earlier text exists.
                        if (!mainView.interDisplay.bDisplayInterlinear || !mainView.interDisplay.bDisplayParse)
                            gloss += (gloss.length () > 0 ? sep : "") + strongsWord.parse;

                        if (!mainView.interDisplay.bDisplayInterlinear || !mainView.interDisplay.bDisplayWordRoot)
                            gloss += (gloss.length () > 0 ? sep : "") + strongsWord.wordRoot;

                        if (!gloss.equals (""))
                        {
                            // The toast is made with the text, then its view is replaced by the
                            // custom layout that shows it.
                            Toast toast = Toast.makeText (BART.BARTActivity, gloss, Toast.LENGTH_SHORT);

                            View layout = BART.BARTActivity.getLayoutInflater ().inflate (R.layout.toast_custom_view, null);

                            TextView text = layout.findViewById (R.id.toast_text);
                            text.setText(gloss);

                            mainView.loadInterfaceFont();
                            // The interface font is applied only when its file exists, together
                            // with a 16sp size.
                            if (mainView.version.interfaceFont != null && mainView.version.interfaceFont.exists())
                            {
                                Typeface customFont = Typeface.createFromFile(mainView.version.interfaceFont);
                                text.setTypeface(customFont);
                                text.setTextSize (TypedValue.COMPLEX_UNIT_SP, 16);
                            }
                            text.setGravity (Gravity.CENTER_HORIZONTAL); // Center the text
                            toast.setView(layout);
                            // The toast is placed at the top of the screen, 120 px down.
                            toast.setGravity(Gravity.TOP, 0, 120); // Set position of the toast popup
                            toast.show();
                        }
                        // HEB and GNT return here even when nothing was shown.
                        return false;
                    }
                    else
                    {
                        // Other versions show the plain gloss with one trailing newline removed.
                        if (!"".equals (gloss))
                        {
                            BART.msg (gloss.replaceAll ("\n$",""));
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Open the BDB, Strongs or definition entry for a word */
    void displayStrongs (int wordInx, int vs, boolean bPreferBDB)
    {
        // Opens nothing when the word has no Strongs field.
        Word word = mainView.version.getWordFromCache (wordInx, vs);
        if ("".equals (word.strongs)) return;

        // All non-digits are removed, so "x12y" gives 12.
        strongs = Integer.parseInt (word.strongs.replaceAll ("[^\\d]*",""));

        // Save version details for the activity
        versionName = mainView.version.version;
        versionRoot = mainView.version.versionRoot;
        // BDB is chosen only when it is preferred and the version has it; otherwise Strongs data
        // or, failing that, the definition activity.
        Intent intent = (bPreferBDB && mainView.version.bHasBDB) ?
                new Intent (BART.BARTActivity, BDBActivity.class) :
                mainView.version.bHasStrongs ?
                    new Intent (BART.BARTActivity, StrongsActivity.class) :
                    new Intent (BART.BARTActivity, DefnActivity.class);
        BART.BARTActivity.startActivity (intent);
    }

    /**
     * Shows the expanded Hebrew parse as a message, unless the text is empty.
     */
    void displayParseHebrew (int wordInx, int vs)
    {
        String parse = parseHebrew (wordInx, vs);
        if (!"".equals (parse)) BART.msg (parse);
    }

    /**
     * Expands a Hebrew parse code into words. A whole code such as "Verb" or "Prep" maps directly;
     * otherwise alternatives split on " | " and parts split on ", " are expanded one at a time and
     * joined again.
     */
    String parseHebrew (int wordInx, int vs)
    {
        // The word is found by absolute index.
        Word word = mainView.version.getWordFromCache (wordInx, vs);
        String parse = word.parse;
        StringBuilder sb = new StringBuilder ();
        // Matches a bare person/gender/number code such as "3ms" or "2fp", with an optional e and
        // an optional 2 after it.
        Pattern pattern = Pattern.compile ("^([0-9])([cfm])([sp])(e?)(2?)$");
        // These checks look at the whole code; a code like "Prep-b" fails the exact "Prep" test
        // and is expanded part by part below.
        if (parse.startsWith ("Verb")) sb.append ("Verb");
        else if (parse.startsWith ("Noun")) sb.append ("Noun");
        else if (parse.equals ("Acc")) sb.append ("Accusative");
        else if (parse.equals ("Adv")) sb.append ("Adverb");
        else if (parse.startsWith ("Adj")) sb.append ("Adjective");
        else if (parse.equals ("Pro")) sb.append ("Pronoun");
        else if (parse.equals ("Prep")) sb.append ("Preposition");
        else if (parse.equals ("Conj")) sb.append ("Conjunction");
        else if (parse.equals ("Prt")) sb.append ("Particle");
        else
        {
            String morph;
            // Example: "Prep-b, N-ms" becomes "Preposition b (\"in\"), Noun - Masculine Singular".
            for (String s : parse.split(" \\| "))
            {
                if (!sb.toString ().equals("")) sb.append(" | ");

                StringBuilder lsb = new StringBuilder ();
                // Parts are separated by ", " in both input and output.
                for (String t : s.split (", "))
                {
                    if (!lsb.toString ().equals("")) lsb.append(", ");

                    // A bare code such as "3ms" becomes "Third person Masculine Singular ".
                    Matcher mDigits = pattern.matcher (t);
                    if (mDigits.find())
                        lsb.append (parseHebrewCaseGenderNumber (t));
                    else if (t.equals ("Conj")) lsb.append ("Conjunction");
                    else if (t.equals ("Conj-w")) lsb.append ("Conjunction waw");
                    else if (t.equals ("Pn")) lsb.append ("Paragogic Nun");
                    else if (t.equals ("Pr")) lsb.append ("Pr ");
                    else if (t.equals ("Pg")) lsb.append ("Pg ");
                    else if (t.equals ("Pi")) lsb.append ("Pi ");
                    else if (t.equals ("Pd")) lsb.append ("Pd ");
                    else if (t.startsWith ("Prep"))
                    {
                        switch (t)
                        {
                            case "Prep-b":
                                lsb.append ("Preposition b (\"in\")");
                                break;
                            case "Prep-k":
                                lsb.append ("Preposition k (\"according to\")");
                                break;
                            case "Prep-l":
                                lsb.append ("Preposition l (\"with regard to\")");
                                break;
                            case "Prep-m":
                                lsb.append ("Preposition m (\"from\")");
                                break;
                            default:
                                lsb.append ("Preposition");
                                break;
                        }
                    }
                    else if (t.startsWith ("V-"))
                    {
                        // After "V-" the stem and tense are expanded by parseHebrewVerbMorph.
                        morph = t.substring (2);
                        lsb.append ("Verb - ");
                        lsb.append (parseHebrewVerbMorph (morph));
                    }
                    else if (t.startsWith ("V")) lsb.append ("Verb");
                    else if (t.startsWith ("Art")) lsb.append ("Definite Article (\"the\")");
                    else if (t.startsWith ("N-"))
                    {
                        morph = t.substring (2);
                        // "proper-" is 7 characters; it is removed before person, gender and
                        // number are read.
                        if (morph.startsWith ("proper-"))
                        {
                            lsb.append ("Proper Noun - ");
                            morph = morph.substring (7);
                        }
                        else lsb.append ("Noun - ");
                        lsb.append (parseHebrewCaseGenderNumber (morph));
                    }
                    else if (t.startsWith ("Adj-"))
                    {
                        morph = t.substring (4);
                        lsb.append ("Adjective - ");
                        lsb.append (parseHebrewCaseGenderNumber (morph));
                    }
                    else if (t.startsWith ("Number-"))
                    {
                        // "Number-" is 7 characters; a leading "o" marks an ordinal and is removed
                        // before the rest is read.
                        morph = t.substring (7);
                        if (morph.startsWith ("o"))
                        {
                            lsb.append ("Ordinal ");
                            morph = morph.substring (1);
                        }
                        lsb.append ("Number ");
                        lsb.append (parseHebrewCaseGenderNumber (morph));
                    }
                    else if (t.equals ("DirObjM"))
                        lsb.append ("Direct Object Marker");
                    else if (t.startsWith ("Pro"))
                    {
                        // "Pro-r" is relative; other pronoun codes have person, gender and number
                        // after the 4-character "Pro-".
                        if (t.equals ("Pro-r")) lsb.append ("Pronoun Relative");
                        else
                        {
                            lsb.append ("Pronoun ");
                            lsb.append(parseHebrewCaseGenderNumber(t.substring (4)));
                        }
                    }
                    else if (t.equals ("Adv")) lsb.append ("Adverb");
                    else if (t.equals ("Adv-NegPrt")) lsb.append ("Adverb Negative Particle");
                    else if (t.equals ("Interjection")) lsb.append ("Interjection");
                    else if (t.equals ("Interrog")) lsb.append ("Interrogative");
                    else if (t.equals ("Punc"))
                        lsb.append ("Punctuation ");
                    else if (!t.replaceAll ("\\s*","").equals (""))
                    {
                        // Empty or all-blank parts add nothing; any other unknown part is shown as
                        // it is.
                        lsb.append ("Unknown ");
                        lsb.append (t);
                    }
                }
                sb.append (lsb);
            }
        }

        // One trailing space is removed from the joined text.
        return sb.toString ().replaceAll (" $","");
    }

    /** Parse Hebrew person, gender and number */
    static String parseHebrewCaseGenderNumber (String s)
    {
        // Reads the code one character at a time: an optional person digit (or a skipped "g"),
        // then gender, number and an optional state. "3fp" gives "Third person Feminine Plural ",
        // and "msc" gives "Masculine Singular Construct ".
        StringBuilder sb = new StringBuilder ();

        // Parse person
        if (s.startsWith ("1")) { s = s.substring (1); sb.append("First person "); }
        else if (s.startsWith ("2")) { s = s.substring (1); sb.append("Second person "); }
        else if (s.startsWith ("3")) { s = s.substring (1); sb.append("Third person "); }
        else if (s.startsWith ("g")) { s = s.substring (1); } // Skip it

        // Parse gender
        if (s.startsWith ("m")) sb.append("Masculine ");
        else if (s.startsWith ("f")) sb.append("Feminine ");
        else if (s.startsWith ("c")) sb.append("Common ");
        else if (s.equals ("Abs")) { sb.append("Absolute "); return sb.toString ();}
        else if (s.equals ("proper")) { sb.append("Proper "); return sb.toString ();}
        else sb.append("??? ");

        // Parse number
        s = s.substring (1);
        // The number letter is the first character left after gender.
        if (s.startsWith ("s")) sb.append("Singular ");
        else if (s.startsWith ("p")) sb.append("Plural ");
        else if (s.startsWith ("d")) sb.append("Dual ");
        else if (s.startsWith ("b")) sb.append("Both ");
        else if (s.startsWith ("c")) sb.append("Construct ");
        else sb.append("??? ");

        // Parse construct or determinate state
        s = s.substring (1);
        // A c or d in the next position adds construct or determinate state; anything else adds
        // nothing.
        if (s.startsWith ("c")) sb.append("Construct ");
        else if (s.startsWith ("d")) sb.append("Determinate ");

        // Each part ends with a space, and callers remove a trailing one.
        return sb.toString ();
    }

    /** Parse the Hebrew verb stem and tense, followed by person, gender and number */
    static String parseHebrewVerbMorph (String s)
    {
        // Expands stem, then tense, then person/gender/number: "Qal-Perf-3ms" gives "Qal Perfect
        // Third person Masculine Singular ". An unknown stem returns just "??? ".
        StringBuilder sb = new StringBuilder ();
        String left = "???";

        // Parse the name of the verb binyan
        if (s.startsWith ("Qal-")) { left = s.substring (4); sb.append("Qal ");}
        else if (s.startsWith ("Hifil-")) { left = s.substring (6); sb.append("Hiphil "); }
        else if (s.startsWith ("Hiphil-")) { left = s.substring (7); sb.append("Hiphil "); }
        else if (s.startsWith ("Hofal-")) { left = s.substring (6); sb.append("Hophal "); }
        else if (s.startsWith ("Hophal-")) { left = s.substring (7); sb.append("Hophal "); }
        else if (s.startsWith ("Piel-")) { left = s.substring (5); sb.append("Piel "); }
        else if (s.startsWith ("Pual-")) { left = s.substring (5); sb.append("Pual "); }
        else if (s.startsWith ("Hitpael-")) { left = s.substring (8); sb.append("Hithpael "); }
        else if (s.startsWith ("Nithpael-")) { left = s.substring (9); sb.append("Nithpael "); }
        else if (s.startsWith ("Nifal-")) { left = s.substring (6); sb.append("Nifal "); }
        else if (s.startsWith ("QalPass-")) { left = s.substring (8); sb.append("QalPass "); }
        else if (s.startsWith ("Tiftl-")) { left = s.substring (6); sb.append("Tiftl "); }
        else return "??? ";

        // left holds what follows the stem prefix and its hyphen.
        s = left;   // Use the temp string variable to continue parsing
        left = "???";

        // Tense
        if (s.startsWith ("Perf-")) { left = s.substring (5); sb.append("Perfect "); }
        else if (s.startsWith ("Imperf-")) { left = s.substring (7); sb.append("Imperfect "); }
        else if (s.startsWith ("Imperf.h-")) { left = s.substring (9); sb.append("Imperfect "); }
        else if (s.equals ("Imperf")) { left = s.substring (6); sb.append("Imperfect "); }
        else if (s.startsWith ("ConjPerf-")) { left = s.substring (9); sb.append("Conjunctive Perfect "); }
        else if (s.startsWith ("ConjImperf-")) { left = s.substring (11); sb.append("Conjunctive Imperfect "); }
        else if (s.startsWith ("ConsecImperf-")) { left = s.substring (13); sb.append("Consecutive Imperfect "); }
        else if (s.startsWith ("Prtcpl-")) { left = s.substring (7); sb.append("Participle "); }
        else if (s.startsWith ("QalPassPrtcpl-")) { left = s.substring (14); sb.append("Qal Passive Participle "); }
        else if (s.startsWith ("Imperf.Cohort-")) { left = s.substring (14); sb.append("Imperfect Cohortative "); }
        else if (s.startsWith ("ConjImperf.Cohort-")) { left = s.substring (18); sb.append("Conjunction Imperfect Cohortative "); }
        else if (s.startsWith ("Imperf.Jus-")) { left = s.substring (11); sb.append("Imperfect Jussive "); }
        else if (s.startsWith ("ConjImperf.Jus-") || s.startsWith ("ConjImperf.jus-")) { left = s.substring (15); sb.append("Conjunction Imperfect Jussive "); }
        else if (s.startsWith ("ConjImperf.h-")) { left = s.substring (13); sb.append("Conjunction Imperfect ??? "); }
        else if (s.equals ("Inf")) { left = s.substring (3); sb.append("Infinitive Construct "); }
        else if (s.equals ("InfAbs")) { left = s.substring (6); sb.append("Infinitive Absolute "); }
        else if (s.startsWith ("Imp-")) { left = s.substring (4); sb.append("Imperative "); }
        else    { sb.append("??? "); return sb.toString (); }

        // A ".Cohort" or ".Jus" still left here was not matched by a tense above, so it ends as
        // unknown.
        if (left.startsWith (".Cohort") || left.startsWith (".Jus")) { sb.append("??? "); return sb.toString (); }

        // "Imperf", "Inf" and "InfAbs" leave nothing after them, so no person/gender/number is
        // added.
        if (!"".equals (left)) sb.append (parseHebrewCaseGenderNumber (left));

        return sb.toString ();
    }

    /**
     * Shows the expanded Greek parse as a message.
     */
    void displayParseGreek (int wordInx, int vs)
    {
        // Show the parse information
        BART.msg (parseGreek (wordInx, vs));
    }

   /**
    * Expands a Greek parse code by its prefix; "N-NMS" becomes "Noun - Nominative Masculine
    * Singular".
    */
   String parseGreek (int wordInx, int vs)
    {
        // The word is found by absolute index.
        Word word = mainView.version.getWordFromCache (wordInx, vs);
        String parse = word.parse;
        StringBuilder sb = new StringBuilder ();

        // Prefix lengths in the substring calls must match the prefixes: 2 for "V-", 4 for "Adj-",
        // 5 for "DPro-" and 7 for "RecPro-".
        if (parse.startsWith ("V-")) sb.append ("Verb - ").append (parseVerbMorph (parse.substring (2)));
        else if (parse.startsWith ("N-")) sb.append ("Noun - ").append (parseCaseGenderNumber (parse.substring (2)));
        else if (parse.equals ("Adv")) sb.append ("Adverb");
        else if (parse.startsWith ("Adj-")) sb.append ("Adjective - ").append (parseCaseGenderNumber (parse.substring (4)));
        else if (parse.startsWith ("Art-")) sb.append ("Article - ").append (parseCaseGenderNumber (parse.substring (4)));
        else if (parse.startsWith ("DPro-")) sb.append ("Demonstrative pronoun - ").append (parseCaseGenderNumber (parse.substring (5)));
        else if (parse.startsWith ("IPro-")) sb.append ("Interrogative/Indefinite pronoun - ").append (parseCaseGenderNumber (parse.substring (5)));
        else if (parse.startsWith ("PPro-")) sb.append ("Personal / Possessive Pronoun - ").append (parseCaseGenderNumber (parse.substring (5)));
        else if (parse.startsWith ("RecPro-")) sb.append ("Reciprocal Pronoun - ").append (parseCaseGenderNumber (parse.substring (7)));
        else if (parse.startsWith ("RelPro-")) sb.append ("Relative Pronoun - ").append (parseCaseGenderNumber (parse.substring (7)));
        else if (parse.startsWith ("RefPro-")) sb.append ("Reflexive Pronoun - ").append (parseCaseGenderNumber (parse.substring (7)));
        else if (parse.equals ("Prep")) sb.append ("Preposition");
        else if (parse.equals ("Conj")) sb.append ("Conjunction");
        else if (parse.equals ("I")) sb.append ("Interjection");
        else if (parse.equals ("Prtcl")) sb.append ("Particle");
        else if (parse.startsWith ("Heb")) sb.append ("Hebrew Word ");
        else if (parse.startsWith ("Aram")) sb.append ("Aramaic Word ");
        else sb.append ("Unknown ").append (parse);

        // One trailing space is removed.
        return sb.toString ().replaceAll (" $","");
    }

    /**
     * Reads case, gender, an optional person digit and number, one character each: "NM3S" gives
     * "Nominative Masculine Third person Singular ".
     */
    String parseCaseGenderNumber (String s)
    {
        StringBuilder sb = new StringBuilder ();

        if (s.startsWith ("N")) sb.append("Nominative ");
        else if (s.startsWith ("G")) sb.append("Genitive ");
        else if (s.startsWith ("D")) sb.append("Dative ");
        else if (s.startsWith ("A")) sb.append("Accusative ");
        else if (s.startsWith ("V")) sb.append("Vocative ");
        else sb.append("??? ");

        // Each step drops the character just read.
        s = s.substring (1);
        if (s.startsWith ("M")) sb.append("Masculine ");
        else if (s.startsWith ("F")) sb.append("Feminine ");
        else if (s.startsWith ("N")) sb.append("Neuter ");
        else if (s.startsWith ("2")) sb.append("Second person ");
        else sb.append("??? ");

        s = s.substring (1);
        // A person digit may come between gender and number; it is consumed only when present.
        if (s.startsWith ("1") || s.startsWith ("2") || s.startsWith ("3"))
        {
            if (s.startsWith ("1")) sb.append("First person ");
            else if (s.startsWith ("2")) sb.append("Second person ");
            else if (s.startsWith ("3")) sb.append("Third person ");
            s = s.substring (1);
        }
        // Unknown letters in any position add "??? " so the output still has one word for each
        // position.
        if (s.startsWith ("S")) sb.append("Singular ");
        else if (s.startsWith ("P")) sb.append("Plural ");
        else if (s.startsWith ("D")) sb.append("Dual ");
        else sb.append("??? ");
        return sb.toString ();
    }

    /**
     * Reads tense, mood and voice, then an optional "-" part: "AIA-3S" gives "Aorist Indicative
     * Active  - Third person Singular ", and "PPA-NMS" gives a participle ending in case, gender
     * and number.
     */
    String parseVerbMorph (String s)
    {
        StringBuilder sb = new StringBuilder ();

        // Tense
        if (s.startsWith ("P")) sb.append("Present ");
        else if (s.startsWith ("I")) sb.append("Imperfect ");
        else if (s.startsWith ("F")) sb.append("Future ");
        else if (s.startsWith ("A")) sb.append("Aorist ");
        else if (s.startsWith ("R")) sb.append("Perfect ");
        else if (s.startsWith ("L")) sb.append("Pluperfect ");
        else sb.append("??? ");

        // Mood
        s = s.substring (1);
        // Participles take case/gender/number after the hyphen instead of person and number.
        boolean participle = false;
        if (s.startsWith ("I")) sb.append("Indicative ");
        else if (s.startsWith ("M")) sb.append("Imperative ");
        else if (s.startsWith ("S")) sb.append("Subjunctive ");
        else if (s.startsWith ("O")) sb.append("Optative ");
        else if (s.startsWith ("N")) sb.append("Infinitive ");
        else if (s.startsWith ("P")) { participle = true; sb.append("Participle "); }
        else sb.append("??? ");

        // Voice
        s = s.substring (1);
        // "M/P" uses three characters, so two extra are dropped here and the shared substring(1)
        // below drops the third.
        if (s.startsWith ("A")) sb.append("Active ");
        else if (s.startsWith ("M/P")) { sb.append("Middle or Passive "); s = s.substring (2);}
        else if (s.startsWith ("M")) sb.append("Middle ");
        else if (s.startsWith ("P")) sb.append("Passive ");
        else sb.append("??? ");

        // If there is an extra field, it will be followed by a hyphen
        s = s.substring (1);
        // An empty remainder adds nothing; anything not starting with a hyphen adds "??? ".
        if (!"".equals (s))
        {
            if (s.startsWith ("-"))
            {
                s = s.substring (1);
                sb.append (" - ");
                // The hyphen is removed before the participle fields are read.
                if (participle) sb.append(parseCaseGenderNumber(s));
                else
                {
                    if (s.startsWith ("1"))
                        sb.append ("First person ");
                    else if (s.startsWith ("2"))
                        sb.append ("Second person ");
                    else if (s.startsWith ("3"))
                        sb.append ("Third person ");
                    else
                        sb.append ("??? ");

                    // The person digit is dropped so the number letter comes next.
                    s = s.substring (1);
                    if (s.startsWith ("P"))
                        sb.append ("Plural ");
                    else if (s.startsWith ("S"))
                        sb.append ("Singular ");
                    else
                        sb.append ("??? ");
                }
            }
            else sb.append("??? ");
        }
        return sb.toString ();
    }

    @Override
    public boolean onDoubleTap (MotionEvent event)
    {
        // Returns false until the verse file is loaded.
        if (mainView.version.verseFile == null) return false;    // In BART files not loaded yet

        // Double click plays a verse or stops playing one
        if ((Player.myMediaPlayer != null) && Player.myMediaPlayer.isPlaying ())
            Player.stopVerse ();
        else
        {
            // A double tap stops playback when something is playing; otherwise it starts playing
            // from the tapped word.
            MotionEvent.PointerCoords coord = new MotionEvent.PointerCoords ();
            event.getPointerCoords (0, coord);
            float clickX = coord.x;
            float clickY = coord.y;
            // A miss returns vs -1 and plays nothing.
            WordDescriptor word = findVerseTapped (clickX, clickY);
            // vs must be 0 or more for playback to start.
            if (word.vs >= 0)
            {
                Verse verse = Verse.getVerseFromCache (mainView.version, word.vs);

                // If the verse is part of a verse range, play from the first verse of the range
                if (verse.range < 0)
                {
                    String ref = mainView.version.book[verse.bk - 1] + " " + verse.ch + ":" + (verse.vs + verse.range) + "-" + verse.vs;
                    BART.debug("Resetting ref " + ref + " back by " + verse.range);
                    // For a combined verse, playback moves back by the range: range -2 starts two
                    // verse entries earlier. The ref string is built only for the debug message.
                    word.vs += verse.range;
                }
                // The word offset is passed unchanged as the starting word.
                Player.startPlayingVerse (mainView.version, word.vs, word.wd);
            }
        }
        // Returns true even when nothing was tapped.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent (MotionEvent event)
    {
        // Not used
        return false;
    }

    /**
     * Find the verse that has been tapped or clicked on
     * @param x - x position of click
     * @param y - y position of click
     * @return WordDescriptor class containing vs, wd, hdrWd and field values
     */
    public WordDescriptor findVerseTapped (float x, float y)
    {
        // In right-to-left versions x values fall as text goes forward, so each horizontal test
        // below is mirrored.
        boolean bRTL = mainView.version.bRTL;

        // Check to see if the library is loaded
        if (mainView.verseHeight == null || mainView.bookHeight == null || mainView.version.chapToVerse == null || mainView.version.bookToChap == null)
        {
            // When the layout tables are missing, a message is shown and (0,0,0,0) is returned,
            // which callers read as verse 0, word 0, heading word 0.
            BART.msg ("Not able to load " + (BART.bBookApp ? "book" : "translation") + " or font");
            BART.debug (BART.class.getName() + " findVerseTapped", "Failed findVerseTapped " +
                    (mainView.verseHeight == null ? "verseHeight==null" : "") +
                    (mainView.bookHeight == null ? "bookHeight==null" : "") +
                    (mainView.version.chapToVerse == null ? "chapToVerse==null" : "") +
                    (mainView.version.bookToChap == null ? "bookToChap==null" : ""), Level.SEVERE);
            return new WordDescriptor(0, 0, 0, 0);
        }

        // h is the view height; th is the height of one full text line, interlinear lines
        // included.
        int h = mainView.getHeight ();
        int th = mainView.totalLineHeight;
        float[] temp = new float[12];
        mainView.translate.getValues(temp);
        // offset is the scroll distance in pixels, the negated vertical translation.
        int offset = -((int) temp[Matrix.MTRANS_Y]);
        if (BART.bDebugInfo) BART.debug ("Scroll position=" + offset + "Click y position=" + (int) y);

        int clickY = (int) y;
        // The click is turned into a content position (scroll plus click y minus top margin) to
        // find the verse there.
        int vsPosn = mainView.getVsAtPosn (offset + clickY - mainView.marginTopBottom);
        if (BART.bDebugInfo)
        {
            int posn = mainView.getPosnOfVerse (vsPosn);
            BART.debug ("verse at click " + vsPosn + " " + mainView.version.getRefFromVerse (vsPosn) + " top=" + posn);
        }

        // Step back over verses without words, then one more verse, since the click may be in an earlier verse
        if (vsPosn > 0)
        {
            // Verses before vsPosn that lay out to zero height are stepped over, so the scan
            // starts before them.
            while (vsPosn > 0 && mainView.getVerseWordPosns (vsPosn-1, 0) == 0)
            {
                vsPosn--;
                if (BART.bDebugInfo)
                {
                    int posn = mainView.getPosnOfVerse (vsPosn) + (int) mainView.textStyle.getPaint (0).ascent ();
                    BART.debug ("decrementing verse " + vsPosn + " " + mainView.version.getRefFromVerse(vsPosn) + " top=" + posn);
                }
            }
            // One more verse back is taken, since the click can fall in the last line of the verse
            // above.
            if (vsPosn > 0)
            {
                vsPosn--;
                if (BART.bDebugInfo)
                {
                    int posn = mainView.getPosnOfVerse (vsPosn)+(int)mainView.textStyle.getPaint (0).ascent ();
                    BART.debug ("decrementing verse " + vsPosn + " " + mainView.version.getRefFromVerse(vsPosn) + " top=" + posn);
                }
            }
        }

        // Get the position of the first verse
        int vsY = mainView.getPosnOfVerse (vsPosn) - offset + mainView.marginTopBottom;

        // Find the verse tapped, then the word in it
        for (int vsIdx = vsPosn; vsIdx < mainView.version.nbrVerses && vsY < h; vsIdx++)
        {
            // vsY is the screen y of each verse's top, and it grows by each verse's height; the
            // scan ends at the view bottom or after the last verse.
            Verse v = Verse.getVerseFromCache (mainView.version, vsIdx);

            // A verse with no words is skipped without moving vsY.
            if (v.firstWd == v.lastWd)
            {
                // Skip this verse - it has nothing to display
            }
            else
            {
                if (BART.bDebugInfo) BART.debug ("fvt checking verse " + mainView.version.getRefFromVerse (vsIdx) + " clickY=" + y + " y=" + vsY + " ");

                // getVerseWordPosns gives the verse's height, which is added to vsY when the verse
                // is not the one tapped.
                int vsHeight = mainView.getVerseWordPosns(vsIdx, 0);
                Word word = mainView.version.getWordFromCache (v.firstWd, vsIdx);
                short startX = v.startX;
                // start is the screen y of the verse's first word line.
                int start = vsY + word.y;

                // Check for a click in the headings above the verse
                boolean bInHeading = false;
                if (word.hdrWords != null)
                {
                    // The band from the first heading word down to the first word line counts as
                    // the heading area.
                    HeadingWord hdrWord = word.hdrWords[0];
                    BART.debug ("fvt checking for click in heading " + mainView.version.getRefFromVerse(vsIdx) + " clickX=" + x + " clickY=" + y + " hdrWord.y=" + (hdrWord.y + vsY) + " word.y=" + (word.y + vsY));
                    // Both bounds are inclusive here.
                    if (y >= hdrWord.y + vsY && y <= word.y + vsY)
                    {
                        BART.debug ("fvt click in heading " + mainView.version.getRefFromVerse (vsIdx) + " clickX=" + x + " clickY=" + y + " hdrWord.y=" + hdrWord.y + " word.y=" + word.y);
                        bInHeading = true;
                    }
                }

                // The verse ends after its last word, at index lastWd-1.
                Word wlast = mainView.version.getWordFromCache (v.lastWd - 1, vsIdx);

                // The end of the last word, including its footnote markers
                int wordRightTrans = wlast.x + (bRTL ? -wlast.fullWidth-(mainView.fnMarkerWidth+mainView.interWordSpace)*wlast.nbrFootnotes :
                        wlast.fullWidth +(mainView.fnMarkerWidth+mainView.interWordSpace)*wlast.nbrFootnotes);

                // Include the note marker at the end of the verse
                if (!mainView.version.bBook && BART.bNotes && Notes.hasNote (mainView.version.getRefFromVerse (vsIdx)))
                    wordRightTrans += (bRTL ? -mainView.fnMarkerWidth-mainView.fnMarkerWidth-mainView.interWordSpace :
                             mainView.fnMarkerWidth+mainView.fnMarkerWidth+mainView.interWordSpace);

                // end is the screen y of the verse's last line.
                int end = vsY + wlast.y;

                boolean bInVerse;
                // Rect.contains counts the left and top edges but not the right and bottom ones,
                // so a click on a rectangle's bottom edge falls to the next one.
                if (start == end)     // Verse on a single line
                {
                    // A single-line verse is hit between startX and the end of its last word.
                    Rect r = new Rect (bRTL ? wordRightTrans : startX, start, bRTL ? startX : wordRightTrans, end + th);
                    bInVerse = r.contains ((int) x, clickY);
                    BART.debug ("fvt checking same line verse " + mainView.version.getRefFromVerse (vsIdx) + " clickX=" + x + " clickY=" + y + " r=" + r + " bInVerse=" + bInVerse);
                }
                else     // Clicked in the first, middle or last part of a verse?
                {
                    // First line: from startX to the right edge of the view (to x=0 in
                    // right-to-left versions). Example: startX 120, start 400, th 50 gives
                    // (120,400)-(viewWidth,450).
                    Rect r = new Rect (bRTL ? 0 : startX, start, bRTL ? startX : BART.viewWidth, start + th);
                    bInVerse = r.contains ((int) x, clickY);
                    BART.debug ("fvt checking verse first part " + mainView.version.getRefFromVerse (vsIdx) + " clickX=" + x + " clickY=" + y + " r=" + r + " bInVerse=" + bInVerse);

                    if (!bInVerse)
                    {
                        // Middle lines span the whole width, from the first line's top down to the
                        // last line's top.
                        r = new Rect (0, start, BART.viewWidth, end);
                        bInVerse = r.contains ((int) x, clickY);
                        BART.debug ("fvt checking verse middle part " + mainView.version.getRefFromVerse (vsIdx) + " clickX=" + x + " clickY=" + y + " r=" + r + " bInVerse=" + bInVerse);

                        if (!bInVerse)
                        {
                            // Last line: from the line start to the end of the last word, note
                            // marker included.
                            r = new Rect (bRTL ? wordRightTrans : 0, end,
                                          bRTL ? BART.viewWidth : wordRightTrans, end + th);
                            bInVerse = r.contains ((int) x, clickY);
                            BART.debug ("fvt checking verse last part " + mainView.version.getRefFromVerse (vsIdx) + " clickX=" + x + " clickY=" + y + " r=" + r + " bInVerse=" + bInVerse);
                        }
                    }
                }

                // Click above this verse - nothing found
                if (!bInHeading && y < start)
                {
                    // A click above this verse's first line, outside its heading, means no verse
                    // was hit, since later verses lie lower.
                    return new WordDescriptor(-1, -1, -1, -1);
                }

                if (bInVerse || bInHeading) // Clicked in this verse?
                {
                    BART.debug ("fvt found click in verse " + mainView.version.getRefFromVerse(vsIdx));
                    // Table rows are treated as one line, so each word's hit area reaches the next
                    // word.
                    boolean bInTable = false;
                    for (int i = v.firstWd; i < v.lastWd; i++)
                    {
                        word = mainView.version.getWordFromCache (i, vsIdx);

                        // Table start and end markers only toggle bInTable and are never hit
                        // themselves.
                        if (word.word.startsWith ("\\tr")) bInTable = true;
                        else if (word.word.startsWith ("\\eTbl")) bInTable = false;
                        else
                        {
                            if (word.hdrWords != null)
                            {
                                // The first visible heading word whose bottom lies below the click
                                // and whose width holds the x wins; only the upper y bound is
                                // checked.
                                for (int j = 0; j < word.hdrWords.length; j++)
                                {
                                    // Skip hidden headings
                                    if (word.hdrWords[j].titleType == 16 ||
                                            word.hdrWords[j].titleType == 17 ||
                                            word.hdrWords [j].titleType == 39)
                                        continue;

                                    // Check to see if the click happened on a heading word
                                    int titleHeight = mainView.textStyle.getTitleLineHeight (word.hdrWords [j].titleType);

                                    // In right-to-left versions a heading word spans leftward from
                                    // its x by maxWidth.
                                    if (y < vsY + word.hdrWords [j].y+titleHeight && (bRTL ?
                                                x >= word.hdrWords [j].x-word.hdrWords [j].maxWidth && x <= word.hdrWords [j].x :
                                                x >= word.hdrWords [j].x && x <= word.hdrWords [j].x + word.hdrWords [j].maxWidth))
                                    {
                                        BART.debug("Click in heading word " + word.hdrWords[j].word + " " + (i - v.firstWd) + " of verse " + vsIdx + " " + mainView.version.book[v.bk - 1] + " " + v.ch + ":" + v.vs);
                                        return new WordDescriptor(vsIdx, i - v.firstWd, j, -1);
                                    }
                                }
                            }

                            // Is the next word on the same line as this word?
                            Word word2;
                            boolean bSameLine;
                            // The last word of a verse is compared with the next verse's first
                            // word; the last word of the last verse has no next word.
                            if (i == v.lastWd-1)
                            {
                                if (vsIdx >= mainView.version.nbrVerses-1)
                                {
                                    BART.debug ("fvt click in last word of last verse " + mainView.version.getRefFromVerse(vsIdx));
                                    word2 = null;
                                    bSameLine = false;
                                }
                                else
                                {
                                    BART.debug ("fvt click in last word of verse " + mainView.version.getRefFromVerse (vsIdx));
                                    // Index i+1 is the next verse's firstWd when verses are
                                    // contiguous.
                                    word2 = mainView.version.getWordFromCache (i + 1, vsIdx + 1);
                                    // Word y values are relative to their own verse, so the next
                                    // verse's word gets this verse's height added before the
                                    // compare.
                                    bSameLine = bInTable || word2.y + mainView.verseHeight [vsIdx] == word.y;
                                }
                            }
                            else
                            {
                                word2 = mainView.version.getWordFromCache (i + 1, vsIdx);
                                // Inside a verse, same line means equal y.
                                bSameLine = bInTable || word2.y == word.y;
                            }

                            // The word's click area extends to the next word on the line, or to the edge of the view
                            int wordLeftX;
                            int wordWidth;
                            // In right-to-left versions a word reaches left to the next word on
                            // its line, or to x=0 when it ends the line.
                            if (bRTL)
                            {
                                if (bSameLine)
                                {
                                    // A negative width is logged but the word is still tested.
                                    wordWidth = word.x - word2.x;
                                    if (wordWidth < 0)
                                        BART.debug ("GestureListener fvt", "fvt negative wordWidth in verse " + mainView.version.getRefFromVerse(vsIdx), Level.SEVERE);
                                    wordLeftX = word.x - wordWidth;
                                }
                                else
                                {
                                    // A word that ends its line covers everything left of its x.
                                    wordWidth = word.x;
                                    wordLeftX = 0;
                                }
                            }
                            else
                            {
                                // In left-to-right versions a word reaches right to the next word
                                // on its line, or to the view width when it ends the line.
                                int rightX;
                                // The view width is used for the last word of the last verse, for
                                // a missing next word and for a next word that is a table marker.
                                if (word2 != null && word2.word != null && (i != v.lastWd - 1 || vsIdx < mainView.version.nbrVerses - 1) &&
                                        !word2.word.startsWith ("\\tr") && !word2.word.startsWith ("\\eTbl"))
                                    rightX = bSameLine ? word2.x : BART.viewWidth;
                                else
                                    rightX = BART.viewWidth;
                                // The word's hit width runs from its own x to that right limit.
                                wordWidth = rightX - word.x;
                                wordLeftX = word.x;
                            }

                            if (BART.bDebugInfo) BART.debug ("Checking word " + i + " " + word.word + " clickX=" + x + " word.x=" + (int)word.x +
                                    " wordWidth=" + wordWidth + " clickY=" + y + " y=" + vsY + " word.y=" + word.y +
                                    " totalLineHeight=" + th + " totalY=" + (word.y + vsY + th));

                            // Click above this word - it belongs to the previous word
                            if (y < vsY + word.y)
                            {
                                // The click lies above this word's line, so it belongs to the
                                // previous word; for the verse's first word this gives wd -1,
                                // which callers treat as no word.
                                BART.debug ("clickY " + y + " past " + (word.y + vsY) + " y=" + vsY + " word.y=" + word.y + " totalLineHeight=" + th + " - returning word " + (i - v.firstWd - 1) + " in vs " + vsIdx + " " + mainView.version.getRefFromVerse(vsIdx));
                                if ("HEB".equals(mainView.version.version) || "GNT".equals(mainView.version.version))
                                {
                                    // The bands are measured from the current word's line.
                                    int lineY = vsY + word.y + mainView.wordLineHeight;
                                    if (y <= lineY)
                                        return new WordDescriptor(vsIdx, i - v.firstWd - 1, -1, clickInWord);
                                    if (mainView.interDisplay.bDisplayTranslit)
                                    {
                                        lineY += mainView.translitLineHeight;
                                        if (y <= lineY)
                                            return new WordDescriptor(vsIdx, i - v.firstWd - 1, -1, clickInTranslit);
                                    }
                                    if (mainView.interDisplay.bDisplayGloss)
                                    {
                                        lineY += mainView.glossLineHeight;
                                        if (y <= lineY)
                                            return new WordDescriptor(vsIdx, i - v.firstWd - 1, -1, clickInGloss);
                                    }
                                    if (mainView.interDisplay.bDisplayStrongs)
                                    {
                                        lineY += mainView.strongsLineHeight;
                                        if (y <= lineY)
                                            return new WordDescriptor(vsIdx, i - v.firstWd - 1, -1, clickInStrongs);
                                    }
                                    if (mainView.interDisplay.bDisplayParse)
                                    {
                                        lineY += mainView.parseLineHeight;
                                        if (y <= lineY)
                                            return new WordDescriptor(vsIdx, i - v.firstWd - 1, -1, clickInParse);
                                    }
                                    if (mainView.interDisplay.bDisplayWordRoot && y <= lineY + mainView.wordRootLineHeight)
                                        return new WordDescriptor(vsIdx, i - v.firstWd - 1, -1, clickInRoot);
                                }
                                // Outside HEB and GNT, or below every band, no field is reported.
                                return new WordDescriptor(vsIdx, i - v.firstWd - 1, -1, -1);
                            }

                            // Is the click within the word's line and its left/right limits?
                            if (y > vsY + word.y && y < vsY + word.y + th && (bRTL ? x > wordLeftX : x < word.x + wordWidth))
                            {
                                // Only the far edge of the word is tested, since earlier words in
                                // the loop have already taken clicks nearer the line start; the y
                                // bounds are strict.
                                BART.debug("Click in word " + (i - v.firstWd) + " " + word.word + " of vs " + vsIdx + " " + mainView.version.getRefFromVerse (vsIdx));

                                // Look for clicks in the interlinear layers
                                if ("HEB".equals(mainView.version.version) || "GNT".equals(mainView.version.version))
                                {
                                    int lineY = vsY + word.y + mainView.wordLineHeight;
                                    if (y <= lineY)
                                        return new WordDescriptor(vsIdx, i - v.firstWd, -1, clickInWord);
                                    if (mainView.interDisplay.bDisplayTranslit)
                                    {
                                        lineY += mainView.translitLineHeight;
                                        if (y <= lineY)
                                            return new WordDescriptor(vsIdx, i - v.firstWd, -1, clickInTranslit);
                                    }
                                    if (mainView.interDisplay.bDisplayGloss)
                                    {
                                        lineY += mainView.glossLineHeight;
                                        if (y <= lineY)
                                            return new WordDescriptor(vsIdx, i - v.firstWd, -1, clickInGloss);
                                    }
                                    if (mainView.interDisplay.bDisplayStrongs)
                                    {
                                        lineY += mainView.strongsLineHeight;
                                        if (y <= lineY)
                                            return new WordDescriptor(vsIdx, i - v.firstWd, -1, clickInStrongs);
                                    }
                                    if (mainView.interDisplay.bDisplayParse)
                                    {
                                        lineY += mainView.parseLineHeight;
                                        if (y <= lineY)
                                            return new WordDescriptor(vsIdx, i - v.firstWd, -1, clickInParse);
                                    }
                                    if (mainView.interDisplay.bDisplayWordRoot && y <= lineY + mainView.wordRootLineHeight)
                                        return new WordDescriptor(vsIdx, i - v.firstWd, -1, clickInRoot);
                                }
                                // Not an interlinear version, or below every band: the word is
                                // returned with field -1.
                                return new WordDescriptor(vsIdx, i - v.firstWd, -1, -1);
                            }
                        }
                    }

                    // The click must have been in the whitespace between words.
                    BART.debug ("Click in vs " + vsIdx + " "+mainView.version.getRefFromVerse (vsIdx)+" - no word found");
                    // The verse was hit but no word was, so wd is -1 and callers do nothing with
                    // the word.
                    return new WordDescriptor(vsIdx, -1, -1, -1);
                }
                // vsY moves to the next verse's top.
                vsY += vsHeight;
            }
        }

        // The scan ran past the view bottom or the last verse without a hit.
        return new WordDescriptor(-1, -1, -1, -1);
    }

    /**
     * Points every occurrence of word at gloss inx: through the concordance when its file exists,
     * otherwise by scanning the whole word index.
     */
    void replaceGloss (Word word, int inx)
    {
        // Use the concordance to find the word's occurrences if it exists,
        // otherwise offer to download it and search the whole word index
        File concordanceFile = new File (BART.root, mainView.version.version+"Conc");
        // The concordance file is <version>Conc in BART.root.
        if (concordanceFile.exists ())
        {
            concReplaceGloss (concordanceFile, word, inx);
        }
        else
        {
            // The dialog is shown without waiting; longReplaceGloss below runs right away,
            // whichever button is pressed later.
            AlertDialog.Builder alertConc = new AlertDialog.Builder (BART.BARTActivity);
            alertConc.setTitle("First replace gloss for " + mainView.version.version);
            alertConc.setMessage("Are you sure you want to download the concordance for " + mainView.version.version + "?");

            alertConc.setPositiveButton("YES", (dialog, which) ->
            {
                BART.debug ("Downloading concordance for "+mainView.version.version);
                // The download address is appUrl followed by <version>Concordance.zip.
                String url = BART.BARTActivity.appUrl + mainView.version.version + "Concordance.zip";
                DownloadFile newDownload = new DownloadFile();
                newDownload.versionName = mainView.version.version;
                newDownload.versionRoot = mainView.version.versionRoot;
                newDownload.bBook = mainView.version.bBook;
                newDownload.bNewVerseFormat = mainView.version.bNewVerseFormat;
                newDownload.version = mainView.version;
                newDownload.altUrduAudioDontDownload = mainView.version.altUrduAudioDontDownload;
                newDownload.bookToChap = mainView.version.bookToChap;
                newDownload.chapToVerse = mainView.version.chapToVerse;
                // The four arguments are the address, the file name, a display label and the kind
                // "concordance"; the version details are copied onto the task first.
                newDownload.execute(url, mainView.version.version+"Concordance.zip", mainView.version.version+" concordance", "concordance");
                BART.BARTActivity.currentView = 0;
                dialog.dismiss();
            });

            alertConc.setNegativeButton("NO", (dialog, which) ->
            {
                dialog.dismiss();
            });
            // BUILD builds the concordance on the device instead of downloading it.
            alertConc.setNeutralButton("BUILD", this::buildConcordance);
            AlertDialog alert2 = alertConc.create();
            alert2.show();
            BART.setDialogButtonLayout (alert2);

            // Concordance is not available. Replace all references in the word index
            longReplaceGloss (word, inx);
        }
    }

    private void buildConcordance(DialogInterface dialog, int which)
    {
        BART.debug ("Building concordance for "+mainView.version.version);
        // Starts the concordance build task, returns to view 0 and closes the dialog.
        BuildConcordance buildConc = new BuildConcordance();
        buildConc.execute();
        BART.BARTActivity.currentView = 0;
        dialog.dismiss();
    }

    void longReplaceGloss (Word word, int inx)
    {
        // Replace gloss by changing all occurences of the word's word index to the new gloss index
        try
        {
            // The word index has 8 bytes per entry, so a file of 80000 bytes holds 10000 entries.
            int nWords = (int)(mainView.version.wordPtrFile.length ()/8);       // File is 8 bytes per entry
            int nHits = 0;
            for (int wd = 0; wd < nWords; wd++)
            {
                // The word index of each entry sits in its first two bytes.
                mainView.version.wordPtrFile.seek (wd * 8);
                int wordIndex = mainView.version.wordPtrFile.readShort ();
                // Every entry pointing at the edited word's index is changed, not just the one
                // that was long-pressed.
                if (wordIndex == word.wordInx)
                {
                    // readShort has moved the file pointer two bytes, so this write lands on the
                    // gloss pointer at entry+2, the slot that the single-word path writes at
                    // WORD_INX*8+2.
                    mainView.version.wordPtrFile.writeShort (inx);
                    nHits++;
                }
            }
            BART.msg (Strings.getString("updated_gloss", "" + nHits));
        }
        catch (IOException e)
        { BART.debug ("longReplaceGloss", "IOException: "+e, Level.WARNING); }
    }

    void concReplaceGloss (File concordanceFile, Word word, int inx)
    {
        try
        {
            // Both concordance files are opened read-only; only the word index file is written.
            RandomAccessFile ofstFile = BART.openRandom(BART.root, mainView.version.version + "ConcOfst", "r");
            RandomAccessFile concFile = BART.openRandom(BART.root, mainView.version.version + "Conc", "r");
            // A file that cannot be opened ends the method with a message.
            if (ofstFile == null || concFile == null)
            {
                BART.msg("Error: Can't open concordance and wordlist files");
                return;
            }

            // Get the offset into the concordance of the word and the number of its verse hits
            ofstFile.seek(mainView.version.getStrippedWordInx (word.wordInx) * 4);
            // ConcOfst holds one 4-byte start per stripped word; the next word's start minus this
            // one gives the number of entries.
            int ofst = ofstFile.readInt ();
            // len counts 4-byte concordance entries, not bytes.
            int len = ofstFile.readInt () - ofst;

            int nHits = 0;
            // Starts are counted in entries, so the byte position is ofst*4.
            concFile.seek (ofst * 4);
            for (int i = 0; i < len; i++)
            {
                // Each entry packs a verse index above the low 8 bits and a word offset in them:
                // 74245 is 290*256+5, verse 290, word 5.
                int entry = concFile.readInt ();
                // The 8 bits hold word offsets up to 255 within a verse.
                int wd    = entry & 255;
                // entry >> 8 is the verse index, which supplies firstWd for the absolute word
                // position.
                Verse v   = Verse.getVerseFromCache (mainView.version, entry >> 8);
                if (BART.bDebugInfo)
                {
                    String ref = mainView.version.book [v.bk-1] + " " + v.ch + ":" + v.vs;
                    BART.debug ("Word \""+mainView.version.getStrippedWord (word.wordInx)+"\" verse " + ref + " word " + wd);
                }

                // Find the word in the physical wordlist and modify it
                mainView.version.wordPtrFile.seek ((v.firstWd + wd) * 8);
                // The stored word index is checked first, so only occurrences of this exact word
                // form are repointed.
                int wordIndex = mainView.version.wordPtrFile.readShort ();
                // As in longReplaceGloss, the write after readShort replaces the gloss pointer two
                // bytes into the 8-byte entry.
                if (wordIndex == word.wordInx)
                {
                    mainView.version.wordPtrFile.writeShort (inx);
                    nHits++;
                }
            }
            BART.msg (Strings.getString("updated_gloss", "" + nHits));
            ofstFile.close ();
            concFile.close ();
        }
        catch (IOException e)
        { BART.debug ("concReplaceGloss", "IOException: " + e, Level.WARNING); }
    }

}
