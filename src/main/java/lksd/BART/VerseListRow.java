package lksd.BART;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.logging.Level;
import java.util.regex.Matcher;

/**
 * One row of the verse-list editor (TagListView): the reference in bold, the verse's text, and a
 * button that removes the reference from the list. The text comes from the version of the pane
 * the editor acts on or of the other pane; a reference that neither pane can show (one that names
 * a book-type version, "IMI 3:1") is read from otherVersion, opened here and dropped by
 * BART.returnToMainView.
 */
public class VerseListRow extends LinearLayout {
    public static Version otherVersion;

    // Verses shown at most for one reference with a range ("Psa 119:1-176")
    private static final int MAX_RANGE_VERSES = 10;

    final TextView text;
    final Button remove;

    VerseListRow(BART bart) {
        super(bart);
        setOrientation(HORIZONTAL);
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        text = new TextView(bart);
        text.setTextColor(Theme.colorText);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * BART.verseListScaleFactor);
        addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        remove = new Button(bart);
        remove.setText("\u2715");
        remove.setContentDescription("Remove");
        // Not focusable, so that a tap on the rest of the row still reaches the list
        remove.setFocusable(false);
        remove.setBackgroundDrawable(null);
        remove.setTextColor(Theme.colorText);
        addView(remove, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // Shows ref and its text as read from the version that can show it
    void setRef(String ref, MainView mv) {
        Version v = versionFor(ref, mv);
        SpannableStringBuilder sb = new SpannableStringBuilder(ref);
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String verse = v == null ? "" : verseText(v, ref);
        if (verse.length() > 0)
            sb.append("  ").append(verse);
        text.setText(sb);
        text.setGravity(v != null && v.bRTL ? Gravity.RIGHT : Gravity.LEFT);
        Typeface face = v == null || v.mainView == null ? null : v.mainView.textStyle.mainTypeface;
        text.setTypeface(face);
    }

    /**
     * The version to read ref from: a reference whose first three letters are no Bible book names
     * a book-type version (BART.doNavigation switches to it the same way); any other reference is
     * read from a translation. The panes' versions are used when they fit, else otherVersion.
     * Null when no translation is shown for a Bible reference.
     */
    static Version versionFor(String ref, MainView mv) {
        if (ref.length() < 3)
            return null;
        String code = ref.substring(0, 3);
        boolean bBookRef = !BARTData.isBibleBookAbbreviation(code);
        MainView other = mv == BART.mainView ? BART.mainViewLower : BART.mainView;
        for (MainView pane : new MainView[] {mv, other}) {
            if (pane == null)
                continue;
            Version v = pane.version;
            if (bBookRef ? code.equals(v.version) : !v.bBook && v.verseFile != null)
                return v;
        }
        if (!bBookRef)
            return null;
        if (otherVersion == null || !code.equals(otherVersion.version)) {
            if (otherVersion != null)
                otherVersion.closeVersion();
            // A MainView of its own: the word loader measures words with version.mainView's style
            otherVersion = new MainView(BART.BARTActivity).version;
            otherVersion.version = code;
            if (!otherVersion.setVersion())
                BART.debug(VerseListRow.class.getName() + " versionFor", "Version " + code + " of " + ref + " is not installed", Level.INFO);
        }
        return otherVersion;
    }

    /**
     * The text of ref in v, "" when v does not have it. A range "a-b" gives the verses a to b of
     * the chapter, at most MAX_RANGE_VERSES of them.
     */
    static String verseText(Version v, String ref) {
        Matcher m = BART.refPattern.matcher(ref.trim());
        int vn = v.getVerseFromRef(ref);
        if (vn < 0 || !m.find())
            return "";
        int ch = Integer.parseInt(m.group(2));
        int vs = Integer.parseInt(m.group(3));
        int last = m.group(4) != null && m.group(4).length() > 1 ? Integer.parseInt(m.group(4).substring(1)) : vs;
        StringBuilder sb = new StringBuilder();
        for (int n = 0; vn < v.nbrVerses && n < MAX_RANGE_VERSES; vn++, n++) {
            Verse verse = Verse.getVerseFromCache(v, vn);
            if (verse.ch != ch || (n > 0 && (verse.vs > last || verse.firstInChap)))
                break;
            // getVerseFromRef falls back to an earlier verse of the chapter: only a verse that
            // covers the one asked for is shown
            if (n == 0 && (vs < verse.vs + Math.min(verse.range, 0) || vs > verse.vs + Math.max(verse.range, 0)))
                break;
            // The first entries of a combined verse hold no words; its last entry holds them
            if (verse.range > 0) {
                vn += verse.range;
                verse = Verse.getVerseFromCache(v, vn);
            }
            for (int wd = verse.firstWd; wd < verse.lastWd; wd++) {
                Word w = v.getWordFromCache(wd, vn);
                // Markup words and direction marks are not text
                if (w.word == null || w.word.isEmpty() || w.word.startsWith("\\") || w.directionMark != 0)
                    continue;
                sb.append(v.getFullWord(w)).append(' ');
            }
        }
        return sb.toString().trim();
    }
}
