package lksd.BART;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;

/**
 * The reading surface: lays out the verses of the current version into lines, draws them with
 * their headings, verse numbers, footnote markers and interlinear lines, and turns touches into
 * scrolling, zooming and the gestures GestureListener handles.
 *
 * The whole version is one scrolled column. Verse vs lies at getPosnOfVerse(vs) and is
 * verseHeight[vs] tall, from the top of the line it starts on to the top of the line the next
 * verse starts on, so a verse that ends mid-line has the height of its lines less the last one.
 * Verses not laid out yet carry an estimated height until they come into view; the view's
 * position (translate) is kept on the verse at its top whenever an estimate above it is replaced.
 * Word.x/y, HeadingWord.x/y and Verse.startX are view x and y below the verse top; in a
 * right-to-left version x is the right edge of a word.
 */
public class MainView extends View {
    public MainView(Context context) {
        super(context);
        version = new Version();
        version.mainView = this;
        textStyle = new TextStyle();
        translate = new Matrix();
        selectedWord = -1;      // no word selected: GestureListener selects ranges from a selected word
        nbrFingers = 1;
        hilightColorNames = new String[] {"Yellow", "Green", "Blue", "Pink", "Orange", "Remove highlight"};
        gestureListener = new GestureListener(this);
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    /**
     * Highlighter colours in the order of hilightColorNames. The Highlighter file stores the
     * position in this list plus one, so 0 stays "not highlighted"; the last entry removes the
     * highlight and its colour is only the background of its row in the colour list.
     */
    public static int[] hilightColors = {0xfffff176, 0xffa5e6a5, 0xffa8d4ff, 0xffffb6d0, 0xffffcc80, 0xffffffff};

    public boolean bMainWindow = true;

    public int[] bookHeight;

    public boolean changedFontSize;

    public String curBookStr;

    public int curChap;

    public int curVerse;

    public int fnMarkerWidth;

    public int glossLineHeight;

    public String[] hilightColorNames;

    public InterDisplay interDisplay;

    public int interWordSpace;

    public float lastPercentExtraHeight;

    public int marginTopBottom;

    public float mScaleFactor;

    public int nbrFingers;

    public int parseLineHeight;

    public float percentExtraHeight;

    public boolean rebuildingFiles;

    public String ref = "";

    public int selectedWord;

    public boolean setVerse;

    public int strongsLineHeight;

    public TextStyle textStyle;

    public int totalHeight;

    public int totalLineHeight;

    public Matrix translate;

    public int translitLineHeight;

    public int[] verseHeight;

    public Version version;

    public int wordLineHeight;

    public int wordRootLineHeight;

    GestureListener gestureListener;
    private final GestureDetector gestureDetector;

    // Layout of the version, rebuilt when the version, the font size or the width changes
    private String layoutVersion = null;
    private Object layoutVerseFile = null;
    private int layoutWidth = 0;
    private boolean layoutStale = true;
    private boolean[] verseLaidOut;
    private int[] verseEndX;            // where the next verse may start, counted from the leading margin
    private int[] verseEndWords;        // words on the line the verse ends on, its own and earlier verses'
    private int[] lineFree, lineGaps;   // spread of the line a verse ends on, once a later verse fills it
    private byte[] breakCache;          // 0 unknown, 1 the verse continues the line, 2 it starts a new line
    private int[] bookFirstVerse;       // first verse of each book, and nbrVerses at the end
    private int sideMargin;
    private float gapsScale;            // mScaleFactor when the sizes were last set
    private int estimatedVerseHeight;
    private boolean bInterlinear, bGlossLine, bFullInterlinear;

    private final Paint fillPaint = new Paint();
    private final TextPaint messagePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    // Touch state: the most fingers down in this gesture, and whether they moved or pinched
    private long touchDownTime;
    private boolean bTouchMoved, bScaled, bMultiLongPress;
    private float pinchStartSpan, pinchStartScale;
    private final float[] downX = new float[10], downY = new float[10];

    // A running animated move (onAnimateMove)
    private long animStart;
    private int animDuration;
    private float animTotal, animDone;

    /** Colour of a selected word or range */
    static final int selectColor = 0x6633b5e5;
    /** Colour behind the words found by the last search */
    static final int searchHiliteColor = 0x55ff9800;
    /** Colour behind the verse that the player plays */
    static final int playerHiliteColor = 0x5543a047;

    // ================ sizes ================

    /**
     * Sets the text sizes from mScaleFactor and the gaps and line heights that follow from them,
     * and marks the layout for rebuilding. Called after zooming, on rotation and when display
     * options change.
     */
    public void setGaps() {
        float density = getResources().getDisplayMetrics().density;
        // TextStyle sizes its paints from mScaleFactor
        gapsScale = mScaleFactor;
        Paint wordPaint = textStyle.getPaint(0);
        interWordSpace = Math.max(1, (int) wordPaint.measureText(" "));
        marginTopBottom = (int) (8 * density);
        sideMargin = (int) (8 * density);
        wordLineHeight = lineHeight(wordPaint);
        translitLineHeight = lineHeight(textStyle.getPaint(9));
        glossLineHeight = lineHeight(textStyle.getPaint(2));
        strongsLineHeight = lineHeight(textStyle.getPaint(10));
        parseLineHeight = lineHeight(textStyle.getPaint(11));
        wordRootLineHeight = lineHeight(textStyle.getPaint(12));

        fnMarkerWidth = Math.max(1, (int) textStyle.getPaint(4).measureText("*"));
        layoutStale = true;
    }

    private static int lineHeight(Paint p) {
        if (p == null) return 0;
        // The font's own spacing plus a little lead so lines don't touch
        return (int) Math.ceil(p.descent() - p.ascent() + p.getTextSize() * 0.15f);
    }

    /** The interlinear lines shown for this version make up one line of text with the word */
    private void setLineHeights() {
        boolean bGNTHEB = "GNT".equals(version.version) || "HEB".equals(version.version);
        bInterlinear = version.bHasGloss && interDisplay.bDisplayInterlinear;
        bGlossLine = bInterlinear && interDisplay.bDisplayGloss;
        bFullInterlinear = bInterlinear && bGNTHEB;
        totalLineHeight = wordLineHeight;
        if (bGlossLine) totalLineHeight += glossLineHeight;
        if (bFullInterlinear) {
            // The same order as GestureListener tests them: translit, gloss, Strongs, parse, root
            if (interDisplay.bDisplayTranslit) totalLineHeight += translitLineHeight;
            if (interDisplay.bDisplayStrongs) totalLineHeight += strongsLineHeight;
            if (interDisplay.bDisplayParse) totalLineHeight += parseLineHeight;
            if (interDisplay.bDisplayWordRoot) totalLineHeight += wordRootLineHeight;
        }
    }

    // ================ version and layout state ================

    private boolean versionReady() {
        if (rebuildingFiles) {
            // The version's files are to be opened again, after a first start or a download
            if (version.verseFile == null && version.version != null && !"".equals(version.version))
                version.setVersion();
            rebuildingFiles = version.verseFile == null;
        }
        return version.verseFile != null && version.nbrVerses > 0 && version.chapToVerse != null;
    }

    /**
     * Brings the layout state up to date with the version, its display options, the font size
     * and the width. Returns false when there is nothing to lay out.
     */
    private boolean prepare() {
        if (!versionReady() || getWidth() == 0) return false;
        if (!version.version.equals(layoutVersion) || version.verseFile != layoutVerseFile
                || verseHeight == null || verseHeight.length != version.nbrVerses) {
            // Another version: its own zoom, display options and border
            layoutVersion = version.version;
            layoutVerseFile = version.verseFile;
            Float scale = BART.mScaleFactorArray.get(version.version);
            if (scale != null) mScaleFactor = scale;
            if (getParent() instanceof TextBorder) ((TextBorder) getParent()).setBorder(version);
            if (curBookStr == null) syncWithOtherView();
            setVerse = true;
            changedFontSize = true;
        }
        interDisplay = InterDisplay.getInterDisplay(version.version);
        if (changedFontSize || mScaleFactor != gapsScale) {
            setGaps();
            changedFontSize = false;
        }
        if (layoutStale || getWidth() != layoutWidth) {
            // Keep the reading position across the new layout
            if (!setVerse && verseHeight != null) {
                setVerse = true;
                if (percentExtraHeight == 0) percentExtraHeight = lastPercentExtraHeight;
            }
            resetLayout();
        }
        return true;
    }

    /** Forgets all verse positions and starts again from estimated heights */
    private void resetLayout() {
        int n = version.nbrVerses;
        layoutWidth = getWidth();
        layoutStale = false;
        setLineHeights();
        verseHeight = new int[n];
        verseLaidOut = new boolean[n];
        verseEndX = new int[n];
        verseEndWords = new int[n];
        lineFree = new int[n];
        lineGaps = new int[n];
        breakCache = new byte[n];

        // Books from bookToChap and chapToVerse; a version without them is one book
        int nb = version.bookToChap == null ? 1 : Math.max(1, version.bookToChap.length - 1);
        if (version.nbrBooks > 0 && version.bookToChap != null && version.nbrBooks < version.bookToChap.length) nb = version.nbrBooks;
        bookFirstVerse = new int[nb + 1];
        for (int b = 1; b <= nb; b++) {
            int first = n;
            if (version.bookToChap != null && b < version.bookToChap.length && version.bookToChap[b] < version.chapToVerse.length)
                first = Math.min(n, version.chapToVerse[version.bookToChap[b]]);
            bookFirstVerse[b] = b == nb ? n : Math.max(first, bookFirstVerse[b - 1]);
        }
        bookHeight = new int[nb];

        // An estimate from the average verse length until a verse is laid out
        int totalWords = 0;
        try {
            totalWords = Verse.getVerseFromCache(version, n - 1).lastWd;
        } catch (Throwable e) {
            BART.debug("MainView resetLayout", "No last verse: " + e, Level.WARNING);
        }
        float avgWord = textStyle.getPaint(0).measureText("abcde") + interWordSpace;
        if (bInterlinear) avgWord *= 1.6f;
        int lineWidth = Math.max(1, getWidth() - 2 * sideMargin);
        estimatedVerseHeight = Math.max(1, (int) (((float) totalWords / n) * avgWord * totalLineHeight / lineWidth));
        totalHeight = 0;
        for (int b = 0; b < nb; b++) {
            bookHeight[b] = estimatedVerseHeight * (bookFirstVerse[b + 1] - bookFirstVerse[b]);
            totalHeight += bookHeight[b];
        }
        for (int i = 0; i < n; i++) verseHeight[i] = estimatedVerseHeight;
        Word.flushWordCache(version);
    }

    private int bookOf(int vs) {
        // The last book that starts at or before vs; empty books start where the next one does
        int lo = 0, hi = bookFirstVerse.length - 2;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (bookFirstVerse[mid] <= vs) lo = mid;
            else hi = mid - 1;
        }
        return lo;
    }

    private int scrollOffset() {
        float[] v = new float[9];
        translate.getValues(v);
        return -(int) v[Matrix.MTRANS_Y];
    }

    private void setScrollOffset(int offset) {
        float[] v = new float[9];
        translate.getValues(v);
        v[Matrix.MTRANS_Y] = -offset;
        translate.setValues(v);
    }

    /** Keeps the view between the top of the text and its end */
    private void clampScroll() {
        int max = totalHeight - getHeight() + 10 + marginTopBottom * 2;
        int offset = scrollOffset();
        if (offset > max) offset = max;
        if (offset < 0) offset = 0;
        setScrollOffset(offset);
    }

    /**
     * Stores a verse's height. A verse above the top of the view moves the view with it, so the
     * text on screen stays where it is.
     */
    private void setVerseHeight(int vs, int h) {
        int delta = h - verseHeight[vs];
        if (delta == 0) return;
        int offset = scrollOffset();
        boolean bAbove = getPosnOfVerse(vs) + verseHeight[vs] <= offset && offset > 0;
        verseHeight[vs] = h;
        bookHeight[bookOf(vs)] += delta;
        totalHeight += delta;
        if (bAbove) setScrollOffset(offset + delta);
    }

    // ================ positions ================

    /** Top of verse vs in the scrolled column */
    public int getPosnOfVerse(int vs) {
        if (verseHeight == null) return 0;
        if (vs >= verseHeight.length) return totalHeight;
        if (vs < 0) return 0;
        int b = bookOf(vs);
        int posn = 0;
        for (int i = 0; i < b; i++) posn += bookHeight[i];
        for (int i = bookFirstVerse[b]; i < vs; i++) posn += verseHeight[i];
        return posn;
    }

    /** The verse whose lines hold position posn of the scrolled column */
    public int getVsAtPosn(int posn) {
        if (verseHeight == null || verseHeight.length == 0) return 0;
        if (posn < 0) return 0;
        int top = 0;
        int b = 0;
        while (b < bookHeight.length - 1 && top + bookHeight[b] <= posn) top += bookHeight[b++];
        for (int i = bookFirstVerse[b]; i < bookFirstVerse[b + 1]; i++) {
            if (posn < top + verseHeight[i]) return i;
            top += verseHeight[i];
        }
        return verseHeight.length - 1;
    }

    /**
     * Lays out the words of verse vs (and any verse before it in its chapter that it follows on
     * the same line) and returns its height. 0 means a verse without words or one that shares its
     * only line with the next verse. A non-zero force lays the verse out again even if its
     * positions are known.
     */
    public int getVerseWordPosns(int vs, int force) {
        if (verseHeight == null || vs < 0 || vs >= verseHeight.length) return 0;
        Verse v = Verse.getVerseFromCache(version, vs);
        // A word read again (after Word.flushWordCache) clears calculatedWordPositions: its place is lost
        for (int i = v.firstWd; i < v.lastWd; i++) Word.getWordFromCache(version, i, vs);
        if (force == 0 && verseLaidOut[vs] && v.calculatedWordPositions) return verseHeight[vs];
        if (vs > 0 && !verseLaidOut[vs - 1] && !breakBefore(vs)) {
            // The verse goes on from where the one before ended: lay out from the first verse of
            // this run whose end is not known
            int s = vs - 1;
            while (s > 0 && !verseLaidOut[s - 1] && !breakBefore(s)) s--;
            for (int i = s; i < vs; i++) layoutVerse(i);
        }
        layoutVerse(vs);
        return verseHeight[vs];
    }

    private boolean isHiddenHeading(HeadingWord hw) {
        return hw == null || hw.titleType == 16 || hw.titleType == 17 || hw.titleType == 39 ||
                !interDisplay.bDisplayIntroductions && TextStyle.isIntroHeader(hw.titleType);
    }

    private boolean hasVisibleHeading(Word w) {
        if (w.hdrWords == null) return false;
        for (HeadingWord hw : w.hdrWords)
            if (!isHiddenHeading(hw)) return true;
        return false;
    }

    private boolean startsParagraph(Word w) {
        return interDisplay.bDisplayParagraphs && w.format > 0;
    }

    /**
     * Whether verse vs starts on a new line: at the start of the text or of a chapter, and when
     * its first word has a heading or starts a paragraph. A verse without words passes the
     * question on to the next verse.
     */
    private boolean breakBefore(int vs) {
        int n = verseHeight.length;
        for (int i = vs; i < n; i++) {
            if (breakCache[i] != 0) return breakCache[i] == 2;
            Verse v = Verse.getVerseFromCache(version, i);
            if (i == 0 || v.firstInChap) {
                breakCache[i] = 2;
                return true;
            }
            if (v.firstWd >= v.lastWd) continue;
            Word w = Word.getWordFromCache(version, v.firstWd, i);
            boolean bBreak = hasVisibleHeading(w) || startsParagraph(w);
            breakCache[i] = (byte) (bBreak ? 2 : 1);
            return bBreak;
        }
        return true;
    }

    private int screenX(int lx) {
        return version.bRTL ? getWidth() - lx : lx;
    }

    private String verseNumber(Verse v) {
        if (version.bBook) return "";
        if (v.firstInChap) return "" + v.ch;
        if (v.range < 0) return (v.vs + v.range) + "-" + v.vs;
        if (v.range > 0) return v.vs + "-" + (v.vs + v.range);
        return "" + v.vs;
    }

    private int verseNumberWidth(Verse v) {
        String num = verseNumber(v);
        if (num.isEmpty()) return 0;
        return (int) textStyle.getPaint(v.firstInChap ? 3 : 1).measureText(num) + interWordSpace / 2 + 1;
    }

    private boolean hasNoteMarker(int vs) {
        return !version.bBook && BART.bNotes && Notes.hasNote(version.getRefFromVerse(vs));
    }

    /** Width of the word's column: the word, or the widest interlinear line under it */
    private int columnWidth(Word w) {
        int width = w.wordWidth;
        if (bGlossLine) width = Math.max(width, w.glossWidth);
        if (bFullInterlinear) {
            if (interDisplay.bDisplayTranslit) width = Math.max(width, w.translitWidth);
            if (interDisplay.bDisplayStrongs) width = Math.max(width, w.strongsWidth);
            if (interDisplay.bDisplayParse) width = Math.max(width, w.parseWidth);
            if (interDisplay.bDisplayWordRoot) width = Math.max(width, w.wordRootWidth);
        }
        return width;
    }

    private static int indentSpaces(int format) {
        switch (format) {
            case 1: return 2;
            case 4: case 8: case 9: return 4;
            case 5: return 6;
            case 6: return 8;
            case 7: return 10;
            default: return 0;
        }
    }

    /**
     * Places the headings of a word on lines from y down and returns the y below them. A new
     * heading (another title type) starts a new line.
     */
    private int layoutHeadings(Word w, int y, int left, int right) {
        int x = left;
        int lineH = 0;
        int prevType = -1;
        for (HeadingWord hw : w.hdrWords) {
            if (isHiddenHeading(hw)) continue;
            Paint p = textStyle.getTitlePaint(hw.titleType);
            int lh = textStyle.getTitleLineHeight(hw.titleType);
            String text = hw.word == null ? "" : hw.word;
            int ww = (int) p.measureText(text);
            int space = (int) p.measureText(" ");
            if (lineH > 0 && (hw.beginNewHdr || hw.titleType != prevType || x + ww > right)) {
                y += lineH;
                x = left;
                lineH = 0;
            }
            hw.x = (short) screenX(x);
            hw.y = y;
            hw.maxWidth = ww;
            x += ww + space;
            lineH = Math.max(lineH, lh);
            prevType = hw.titleType;
        }
        return y + lineH;
    }

    /** Lays out one verse whose predecessor's end is known, and stores its height */
    private void layoutVerse(int vs) {
        Verse v = Verse.getVerseFromCache(version, vs);
        int left = sideMargin;
        int right = getWidth() - sideMargin;
        int th = totalLineHeight;
        boolean bNewLine = breakBefore(vs);
        int x = bNewLine || vs == 0 ? left : verseEndX[vs - 1];
        int words = bNewLine || vs == 0 ? 0 : verseEndWords[vs - 1];

        if (v.firstWd >= v.lastWd) {
            // Nothing to show: the next verse starts where this one would have
            v.startX = (short) screenX(x);
            verseEndX[vs] = bNewLine ? left : x;
            verseEndWords[vs] = bNewLine ? 0 : words;
            verseLaidOut[vs] = true;
            v.calculatedWordPositions = true;
            setVerseHeight(vs, 0);
            return;
        }

        int y = 0;
        boolean bLineEmpty = bNewLine;
        int numWidth = verseNumberWidth(v);
        boolean bNote = hasNoteMarker(vs);
        int markerStep = fnMarkerWidth + interWordSpace;
        boolean bInTable = false;
        for (int i = v.firstWd; i < v.lastWd; i++) {
            Word w = Word.getWordFromCache(version, i, vs);
            if (hasVisibleHeading(w)) {
                if (!bLineEmpty) y += th;
                y = layoutHeadings(w, y, left, right);
                x = left;
                words = 0;
                bLineEmpty = true;
            }
            if (i == v.firstWd && v.firstInChap && numWidth > 0) {
                // The chapter number stands on the word baseline in its bigger paint: its line is lowered to hold it
                Paint wp = textStyle.getPaint(0);
                y += (int) Math.ceil(Math.max(0, wp.ascent() - textStyle.getPaint(3).ascent() - (wordLineHeight - wp.descent() + wp.ascent()) / 2));
            }
            boolean bMarkup = w.word != null && w.word.startsWith("\\");
            if (bMarkup && w.word.startsWith("\\tr")) bInTable = true;
            else if (bMarkup && w.word.startsWith("\\eTbl")) bInTable = false;
            if ((startsParagraph(w) || bMarkup && (w.word.startsWith("\\tr") || w.word.startsWith("\\eTbl"))) && !bLineEmpty) {
                y += th;
                x = left;
                words = 0;
                bLineEmpty = true;
            }
            if (startsParagraph(w) && bLineEmpty) x = left + indentSpaces(w.format) * interWordSpace;

            if (bMarkup || w.directionMark != 0) {
                // Markup and direction marks take no room
                if (i == v.firstWd) {
                    v.startX = (short) screenX(x);
                    x += numWidth;
                    bLineEmpty = false;
                }
                w.fullWidth = 0;
                w.x = (short) screenX(x);
                w.y = y;
            } else {
                int width = columnWidth(w);
                w.fullWidth = (short) width;
                int need = width + w.nbrFootnotes * markerStep +
                        (i == v.firstWd ? numWidth : 0) +
                        (i == v.lastWd - 1 && bNote ? fnMarkerWidth * 2 + interWordSpace : 0);
                // The word's advance (WordSpacing) moves it towards the word before it, as RefButton does
                int adv = bLineEmpty ? 0 : (int) (w.advance * 4 * mScaleFactor * textStyle.getFontSize(0) / 72f);
                if (!bLineEmpty && x - adv + need > right && !bInTable) {
                    // A full line: justified, its last word ends at the right margin
                    if (interDisplay.bDisplayJustify) justifyLine(v, vs, i, y, words, words - 1, right - x + interWordSpace);
                    y += th;
                    x = left;
                    words = 0;
                    adv = 0;
                }
                x -= adv;
                if (i == v.firstWd) {
                    v.startX = (short) screenX(x);
                    x += numWidth;
                }
                w.x = (short) screenX(x);
                w.y = y;
                x += width + w.nbrFootnotes * markerStep + interWordSpace;
                if (i == v.lastWd - 1 && bNote) x += fnMarkerWidth * 2 + interWordSpace;
                words++;
                bLineEmpty = false;
            }
            // Hidden headings and footnotes sit on the word's line, out of reach of a tap
            if (w.hdrWords != null)
                for (HeadingWord hw : w.hdrWords)
                    if (hw != null && isHiddenHeading(hw)) {
                        hw.y = w.y;
                        hw.x = -30000;
                        hw.maxWidth = 0;
                    }
        }
        verseEndX[vs] = x;
        verseEndWords[vs] = words;
        if (lineGaps[vs] > 0) justifyLine(v, vs, v.lastWd, y, words, lineGaps[vs], lineFree[vs]);
        verseLaidOut[vs] = true;
        v.calculatedWordPositions = true;
        boolean bNextBreak = vs + 1 >= verseHeight.length || breakBefore(vs + 1);
        setVerseHeight(vs, y + (bNextBreak ? th : 0));
    }

    /**
     * Spreads free px over the gaps of the line on y that holds words words before word end of
     * verse vs: the word after gap k moves free * k / gaps. Verses before vs on the line are
     * marked to be laid out again with the same spread.
     */
    private void justifyLine(Verse v, int vs, int end, int y, int words, int gaps, int free) {
        if (gaps <= 0) return;
        int k = words;
        for (int i = end - 1; i >= v.firstWd; i--) {
            Word w = Word.getWordFromCache(version, i, vs);
            if (w.y != y) return;
            // Markup and direction marks take no room and move with the word after them
            if (!(w.word != null && w.word.startsWith("\\")) && w.directionMark == 0) k--;
            int d = (version.bRTL ? -free : free) * Math.min(k, gaps) / gaps;
            w.x += d;
            if (i == v.firstWd) v.startX += d;
        }
        for (int s = vs - 1; k > 0 && s >= 0 && (lineFree[s] != free || lineGaps[s] != gaps); s--) {
            lineFree[s] = free;
            lineGaps[s] = gaps;
            Verse.getVerseFromCache(version, s).calculatedWordPositions = false;
            if (verseHeight[s] != 0 || breakBefore(s)) break;
        }
    }

    /** Lays out the verses on screen and the one above them */
    private void layoutVisible() {
        if (verseHeight == null) return;
        int vs = getVsAtPosn(scrollOffset());
        if (vs > 0) getVerseWordPosns(vs - 1, 0);
        int y = getPosnOfVerse(vs) - scrollOffset() + marginTopBottom;
        for (; vs < verseHeight.length && y < getHeight(); vs++)
            y += getVerseWordPosns(vs, 0);
    }

    // ================ position on a reference ================

    /** Puts curBookStr curChap:curVerse at the top, percentExtraHeight percent into the verse */
    private void positionOnCurrentVerse() {
        int vs = curBookStr == null ? -1 : version.getVerseFromRef();
        if (vs < 0 || vs >= verseHeight.length) vs = 0;
        // The verse and the ones before it on its line, then the screen below it
        getVerseWordPosns(vs, 0);
        int h = verseHeight[vs];
        setScrollOffset(getPosnOfVerse(vs) + (int) (h * percentExtraHeight / 100));
        layoutVisible();
        setScrollOffset(getPosnOfVerse(vs) + (int) (verseHeight[vs] * percentExtraHeight / 100));
        clampScroll();
        layoutVisible();
        percentExtraHeight = 0;
        setVerse = false;
    }

    /**
     * The verse at the top of the view becomes the current reference, and lastPercentExtraHeight
     * how far into it the view is.
     */
    private void updateTopVerse(boolean bUserMove) {
        int offset = scrollOffset();
        int vs = getVsAtPosn(offset);
        Verse v = Verse.getVerseFromCache(version, vs);
        boolean bChanged = curBookStr == null || v.ch != curChap || v.vs != curVerse;
        if (version.book != null && v.bk > 0 && v.bk <= version.book.length) curBookStr = version.book[v.bk - 1];
        curChap = v.ch;
        curVerse = v.vs;
        int h = verseHeight[vs];
        lastPercentExtraHeight = h > 0 ? 100f * (offset - getPosnOfVerse(vs)) / h : 0;
        ref = (version.bBook ? version.version : curBookStr) + " " + curChap + ":" + curVerse;
        if (bUserMove && TitleBar.titleRef != null && (!BART.bSplitLayout || BART.bLastTouchedMain == bMainWindow))
            TitleBar.titleRef.setText(ref);
        if (bUserMove && bChanged) syncOtherView();
    }

    private MainView otherView() {
        return this == BART.mainView ? BART.mainViewLower : BART.mainView;
    }

    /** With windows kept in step, the other pane follows this one's reference */
    private void syncOtherView() {
        MainView other = otherView();
        if (!BART.bSplitLayout || !BART.bSyncWindows || other == null || version.bBook || other.version.bBook) return;
        other.curBookStr = curBookStr;
        other.curChap = curChap;
        other.curVerse = curVerse;
        other.setVerse = true;
        other.reDraw();
    }

    /** A pane that has no reference yet starts where the other pane is */
    private void syncWithOtherView() {
        MainView other = otherView();
        if (other != null && other.curBookStr != null && !other.version.bBook && !version.bBook) {
            curBookStr = other.curBookStr;
            curChap = other.curChap;
            curVerse = other.curVerse;
        }
    }

    /**
     * Shows the text again after a change. With setVerse set (or percentExtraHeight pending), the
     * view moves to curBookStr curChap:curVerse first.
     */
    public void reDraw() {
        refresh();
        invalidate();
    }

    /** Brings the layout and the position up to date with changes made since the last one */
    private void refresh() {
        if (prepare()) {
            if (setVerse || percentExtraHeight != 0) positionOnCurrentVerse();
            clampScroll();
            layoutVisible();
            updateTopVerse(false);
        }
    }

    /** Goes to a reference, or to its chapter when the verse isn't in this version */
    public void tryGoToRef(String bk, int ch, int vs) {
        String saveBk = curBookStr;
        int saveCh = curChap, saveVs = curVerse;
        curBookStr = bk;
        curChap = ch;
        curVerse = vs;
        if (versionReady() && version.getVerseFromRef() < 0) {
            curVerse = 1;
            if (version.getVerseFromRef() < 0) {
                BART.debug("MainView tryGoToRef", "No reference " + bk + " " + ch + ":" + vs + " in " + version.version, Level.INFO);
                curBookStr = saveBk;
                curChap = saveCh;
                curVerse = saveVs;
                return;
            }
        }
        percentExtraHeight = 0;
        setVerse = true;
    }

    /** Shows the next (or previous) version of BART.versionName at the same reference */
    public void changeVersion(boolean bNext) {
        String[] names = BART.versionName;
        if (names == null || names.length < 2) return;
        int i = 0;
        while (i < names.length && !names[i].equals(version.version)) i++;
        if (i == names.length) i = 0;
        else i = bNext ? (i + 1) % names.length : (i - 1 + names.length) % names.length;
        boolean bWasBook = version.bBook;
        BART.debug("MainView changeVersion", "From " + version.version + " to " + names[i], Level.INFO);
        version.version = names[i];
        version.setVersion();
        selectedWord = -1;      // a word number of the other version
        if (BART.navigationBar != null) BART.navigationBar.setIcons(version.bBook);
        // A book has no references in common with a Bible: start it at its beginning
        if (bWasBook || version.bBook || versionReady() && version.getVerseFromRef() < 0) curBookStr = null;
        percentExtraHeight = 0;
        setVerse = true;
        reDraw();
        if (!versionReady()) ref = version.version;
        BART.WriteOptions();
        BART.BARTActivity.setUpMainDrawer();    // the menu follows the version, as a pick from the drawer does
    }

    // ================ highlights, selection, fonts ================

    /**
     * Colours word wd of verse vs (or the selected range it belongs to) with highlighter colour
     * colorIndex of hilightColors, in the version's Highlighter file: one byte per word.
     */
    public void setHighlight(int wd, int vs, int colorIndex) {
        int first = wd, last = wd;
        if (gestureListener.selectedFirstWord >= 0 && wd >= gestureListener.selectedFirstWord && wd <= gestureListener.selectedLastWord) {
            first = gestureListener.selectedFirstWord;
            last = gestureListener.selectedLastWord;
        }
        byte value = (byte) (colorIndex >= hilightColors.length - 1 ? 0 : colorIndex + 1);
        // The user's highlights are kept in the app's folder unless the version brought its own
        String name = version.version + "Highlighter";
        File file = new File(BART.root, name);
        if (!file.exists() && version.versionRoot != null && new File(version.versionRoot, name).exists())
            file = new File(version.versionRoot, name);
        try {
            RandomAccessFile hilite = new RandomAccessFile(file, "rw");
            if (hilite.length() < last + 1) hilite.setLength(last + 1);
            for (int p = first; p <= last; p++) {
                hilite.seek(p);
                hilite.writeByte(value);
            }
            if (version.highlightFile != null) version.highlightFile.close();
            version.highlightFile = hilite;
        } catch (IOException e) {
            BART.debug("MainView setHighlight", "Cannot write " + file + ": " + e, Level.SEVERE);
            BART.msg("Unable to save the highlight");
            return;
        }
        // Words are read again with their new highlight
        Word.flushWordCache(version);
        BART.debug("MainView setHighlight", "Words " + first + "-" + last + " of verse " + vs + " colour " + value, Level.INFO);
    }

    /** A tap on the selected word unselects it; any other word becomes the selected word */
    public void selectUnselectWord(int wd, int vs) {
        selectedWord = selectedWord == wd ? -1 : wd;
        invalidate();
    }

    /** The interface font of the version, a file in the app's folder */
    public void loadInterfaceFont() {
        if (version.interfaceFontFileName != null && !"".equals(version.interfaceFontFileName))
            version.interfaceFont = new File(BART.root, version.interfaceFontFileName);
        else
            version.interfaceFont = null;
    }

    // ================ moving ================

    /** Moves the text with a finger by (dx, dy) */
    public void onMove(float dx, float dy) {
        // Three and four finger swipes navigate (GestureListener.onFling) and don't scroll
        if (nbrFingers >= 3 || bScaled) return;
        moveBy(dy);
    }

    private void moveBy(float dy) {
        if (verseHeight == null || !prepare()) return;
        translate.postTranslate(0, (int) dy);
        clampScroll();
        layoutVisible();
        updateTopVerse(true);
        invalidate();
    }

    /** Moves the text by dy over the given milliseconds, slowing down towards the end */
    public void onAnimateMove(float dx, float dy, int duration) {
        animStart = SystemClock.uptimeMillis();
        animDuration = Math.max(1, duration);
        animTotal = dy;
        animDone = 0;
        removeCallbacks(animStep);
        post(animStep);
    }

    private final Runnable animStep = new Runnable() {
        @Override
        public void run() {
            float t = Math.min(1f, (SystemClock.uptimeMillis() - animStart) / (float) animDuration);
            float target = animTotal * (1 - (1 - t) * (1 - t));
            int step = (int) (target - animDone);
            animDone += step;
            if (step != 0) moveBy(step);
            if (t < 1f) postDelayed(this, 16);
        }
    };

    // ================ touch ================

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Sizes and options may have changed without a redraw since the last touch
                refresh();
                BART.bLastTouchedMain = bMainWindow;
                nbrFingers = 1;
                touchDownTime = event.getEventTime();
                bTouchMoved = bScaled = bMultiLongPress = false;
                removeCallbacks(animStep);
                removeCallbacks(multiLongPress);
                downX[0] = event.getX();
                downY[0] = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                nbrFingers = Math.max(nbrFingers, event.getPointerCount());
                int inx = event.getActionIndex();
                int id = event.getPointerId(inx);
                if (id < downX.length) {
                    downX[id] = event.getX(inx);
                    downY[id] = event.getY(inx);
                }
                removeCallbacks(multiLongPress);
                pinchStartSpan = event.getPointerCount() == 2 ? span(event) : 0;
                pinchStartScale = mScaleFactor;
                if (event.getPointerCount() == 3)
                    postDelayed(multiLongPress, ViewConfiguration.getLongPressTimeout());
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 2 && pinchStartSpan > 0) pinch(span(event), slop);
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int id = event.getPointerId(i);
                    if (id < downX.length && Math.hypot(event.getX(i) - downX[id], event.getY(i) - downY[id]) > slop) {
                        bTouchMoved = true;
                        removeCallbacks(multiLongPress);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(multiLongPress);
                pinchStartSpan = 0;
                if (bScaled) BART.WriteOptions();
                if (nbrFingers > 1 && !bTouchMoved && !bScaled && !bMultiLongPress &&
                        event.getEventTime() - touchDownTime < ViewConfiguration.getLongPressTimeout())
                    multiFingerTap(nbrFingers);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pinchStartSpan = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(multiLongPress);
                break;
        }
        if (bScaled) {
            // A pinch neither scrolls nor flings
            if (action == MotionEvent.ACTION_UP) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                gestureDetector.onTouchEvent(cancel);
                cancel.recycle();
            }
            return true;
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** Two fingers split the window, three show the navigation bar, four the player bar */
    private void multiFingerTap(int fingers) {
        final BART bart = BART.BARTActivity;
        if (bart == null) return;
        BART.debug("MainView", fingers + " finger tap", Level.INFO);
        if (fingers == 2 && !BART.bBookApp) {
            BART.bSplitLayout = !BART.bSplitLayout;
            if (BART.bSplitLayout) BART.mainViewLower.version.setVersion();
            else if (Player.myMediaPlayer != null && Player.myMediaPlayer.isPlaying()) Player.stopVerse();
        } else if (fingers == 3) {
            BART.bDisplayNavigation = !BART.bDisplayNavigation;
        } else if (fingers == 4 && !BART.bBookApp) {
            BART.bDisplayPlayer = !BART.bDisplayPlayer;
        } else return;
        // The layout is rebuilt after this touch has been handled
        post(() -> {
            bart.SetMainViewWithToolBars();
            BART.WriteOptions();
        });
    }

    /** A long press with three fingers shows or hides the interlinear lines */
    private final Runnable multiLongPress = new Runnable() {
        @Override
        public void run() {
            bMultiLongPress = true;
            if (BART.bReducedMenu || BART.BARTActivity == null) return;
            BART.BARTActivity.toggleGlossDisplay();
            changedFontSize = true;
            setVerse = true;
            percentExtraHeight = lastPercentExtraHeight;
            BART.WriteOptions();
            reDraw();
        }
    };

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /**
     * Two fingers moving apart or together zoom the text, within BART's bounds, for this version.
     * The position in the text is kept.
     */
    private void pinch(float span, int slop) {
        if (!bScaled && Math.abs(span - pinchStartSpan) < 2 * slop) return;
        bScaled = true;
        removeCallbacks(multiLongPress);
        float scale = pinchStartScale * span / pinchStartSpan;
        scale = Math.max(BART.minScaleFactor, Math.min(scale, BART.maxScaleFactor));
        // Small steps aren't worth a new layout
        if (Math.abs(scale - mScaleFactor) < mScaleFactor * 0.02f && scale != BART.minScaleFactor && scale != BART.maxScaleFactor) return;
        if (scale == mScaleFactor) return;
        mScaleFactor = scale;
        BART.mScaleFactorArray.put(version.version, mScaleFactor);
        float pct = lastPercentExtraHeight;
        setGaps();
        changedFontSize = true;
        setVerse = true;
        percentExtraHeight = pct;
        reDraw();
    }

    // ================ drawing ================

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0) reDraw();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Theme.colorBackground);
        if (!prepare()) {
            if (rebuildingFiles || version.verseFile == null) drawMessage(canvas);
            return;
        }
        if (setVerse || percentExtraHeight != 0) positionOnCurrentVerse();
        int offset = scrollOffset();
        int vs = getVsAtPosn(offset);
        while (vs > 0 && verseHeight[vs - 1] == 0) vs--;      // verses wholly on the top line, or empty
        if (vs > 0) vs--;       // it may end on the top line
        int y = getPosnOfVerse(vs) - offset + marginTopBottom;
        for (; vs < verseHeight.length && y < getHeight(); vs++) {
            int h = getVerseWordPosns(vs, 0);
            drawVerse(canvas, vs, y);
            y += h;
        }
    }

    /** With no text to show, the view invites a download: a tap starts GetUpdates */
    private void drawMessage(Canvas canvas) {
        messagePaint.setColor(Theme.colorText);
        messagePaint.setTextSize(18 * getResources().getDisplayMetrics().density);
        String msg = "No " + (BART.bBookApp ? "book" : "translation") + " is loaded yet.\n\nTap here to download one.";
        int width = Math.max(1, getWidth() - 4 * Math.max(sideMargin, 8));
        StaticLayout layout = new StaticLayout(msg, messagePaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        canvas.save();
        canvas.translate((getWidth() - width) / 2f, getHeight() / 3f);
        layout.draw(canvas);
        canvas.restore();
    }

    private void drawVerse(Canvas canvas, int vs, int top) {
        Verse v = Verse.getVerseFromCache(version, vs);
        if (v.firstWd >= v.lastWd) return;
        boolean bRTL = version.bRTL;
        Paint wordPaint = textStyle.getPaint(0);
        wordPaint.setColor(Theme.colorText);
        float wordBase = -wordPaint.ascent() + (wordLineHeight - (wordPaint.descent() - wordPaint.ascent())) / 2;
        int markerStep = fnMarkerWidth + interWordSpace;
        boolean bNote = hasNoteMarker(vs);
        boolean bPlaying = Player.highlights(version, vs);
        int rangeFirst = selectedWord >= 0 && gestureListener.selectedFirstWord >= 0 ? gestureListener.selectedFirstWord : selectedWord;
        int rangeLast = selectedWord >= 0 && gestureListener.selectedFirstWord >= 0 ? gestureListener.selectedLastWord : selectedWord;

        for (int i = v.firstWd; i < v.lastWd; i++) {
            Word w = Word.getWordFromCache(version, i, vs);
            if (w.hdrWords != null) drawHeadings(canvas, w, top);
            if (i == v.firstWd) {
                String num = verseNumber(v);
                if (!num.isEmpty()) {
                    // TextStyle's paints 3 (chapter number) and 1 (verse number)
                    Paint p = textStyle.getPaint(v.firstInChap ? 3 : 1);
                    float nw = p.measureText(num);
                    float base = top + w.y + wordBase;
                    canvas.drawText(num, bRTL ? v.startX - nw : v.startX, v.firstInChap ? base : base - wordPaint.getTextSize() * 0.35f, p);
                }
            }
            if (w.word == null || w.word.startsWith("\\") || w.directionMark != 0) continue;

            int lineTop = top + w.y;
            int left = bRTL ? w.x - w.fullWidth : w.x;
            int notesWidth = w.nbrFootnotes * markerStep;
            int textLeft = BART.bFootnoteMarkerBefore ? (bRTL ? left - notesWidth : left + notesWidth) : left;
            // Backgrounds: highlighter, search hits, selection
            int bg = 0;
            if (w.highlight > 0 && w.highlight < hilightColors.length) bg = hilightColors[w.highlight - 1];
            if (BART.wordHiliteMap != null && BART.wordHiliteMap.containsKey(i)) bg = bg == 0 ? searchHiliteColor : bg;
            if (bg != 0) {
                fillPaint.setColor(bg);
                canvas.drawRect(textLeft, lineTop, textLeft + w.fullWidth, lineTop + wordLineHeight, fillPaint);
            }
            boolean bSelected = selectedWord >= 0 && i >= rangeFirst && i <= rangeLast;
            if (bSelected || bPlaying) {
                fillPaint.setColor(bSelected ? selectColor : playerHiliteColor);
                canvas.drawRect(textLeft - interWordSpace / 2f, lineTop, textLeft + w.fullWidth + interWordSpace / 2f, lineTop + totalLineHeight, fillPaint);
            }

            // The word, in its own style
            wordPaint.setFakeBoldText(w.bold);
            wordPaint.setTextSkewX(w.italics ? -0.25f : 0);
            wordPaint.setUnderlineText(w.underline);
            if (version.bDisplayGlyphs && w.wordGlyph != null) {
                float scale = mScaleFactor * textStyle.getFontSize(0) / 72f;
                char[] ch = new char[1];
                for (int g = 0; g < w.wordGlyph.length; g++) {
                    ch[0] = (char) (w.wordGlyph[g] | 0xf000);
                    canvas.drawText(ch, 0, 1, textLeft + w.wordGlyphX[g] * scale, lineTop + wordBase + w.wordGlyphY[g] * scale, wordPaint);
                }
            } else {
                canvas.drawText(w.word, bRTL ? textLeft + w.fullWidth - w.wordWidth : textLeft, lineTop + wordBase, wordPaint);
            }
            wordPaint.setFakeBoldText(false);
            wordPaint.setTextSkewX(0);
            wordPaint.setUnderlineText(false);

            // Interlinear lines under the word, in GestureListener's order
            int lineY = lineTop + wordLineHeight;
            if (bFullInterlinear && interDisplay.bDisplayTranslit) lineY = drawInterLine(canvas, 9, w.translit, textLeft, w.fullWidth, lineY, translitLineHeight);
            if (bGlossLine) lineY = drawInterLine(canvas, 2, w.gloss, textLeft, w.fullWidth, lineY, glossLineHeight);
            if (bFullInterlinear && interDisplay.bDisplayStrongs) lineY = drawInterLine(canvas, 10, w.strongs, textLeft, w.fullWidth, lineY, strongsLineHeight);
            if (bFullInterlinear && interDisplay.bDisplayParse) lineY = drawInterLine(canvas, 11, w.parse, textLeft, w.fullWidth, lineY, parseLineHeight);
            if (bFullInterlinear && interDisplay.bDisplayWordRoot) drawInterLine(canvas, 12, w.wordRoot, textLeft, w.fullWidth, lineY, wordRootLineHeight);

            // Footnote markers, one per footnote, before or after the word
            Paint markerPaint = textStyle.getPaint(4);
            markerPaint.setColor(0xff1565c0);
            float raise = lineTop + wordBase - wordPaint.getTextSize() * 0.35f;
            for (int k = 0; k < w.nbrFootnotes; k++) {
                float mx;
                if (BART.bFootnoteMarkerBefore) mx = bRTL ? w.x - (k + 1) * markerStep + interWordSpace / 2f : w.x + k * markerStep + interWordSpace / 2f;
                else mx = bRTL ? w.x - w.fullWidth - (k + 1) * markerStep + interWordSpace / 2f : w.x + w.fullWidth + k * markerStep + interWordSpace / 2f;
                canvas.drawText("*", mx, raise, markerPaint);
            }
            // The note marker ends the verse
            if (bNote && i == v.lastWd - 1) {
                int start = w.fullWidth + notesWidth + interWordSpace;
                float nx = bRTL ? w.x - start - fnMarkerWidth * 2 : w.x + start;
                fillPaint.setColor(0xffef6c00);
                canvas.drawRect(nx, raise - fnMarkerWidth * 1.5f, nx + fnMarkerWidth * 2, raise, fillPaint);
            }
        }
    }

    private int drawInterLine(Canvas canvas, int paintInx, String text, int left, int width, int lineY, int height) {
        Paint p = textStyle.getPaint(paintInx);
        if (text != null && !text.isEmpty()) {
            float tw = p.measureText(text);
            float x = version.bRTL ? left + width - tw : left;
            canvas.drawText(text, x, lineY - p.ascent(), p);
        }
        return lineY + height;
    }

    private void drawHeadings(Canvas canvas, Word w, int top) {
        for (HeadingWord hw : w.hdrWords) {
            if (isHiddenHeading(hw) || hw.word == null) continue;
            Paint p = textStyle.getTitlePaint(hw.titleType);
            int lh = textStyle.getTitleLineHeight(hw.titleType);
            float x = version.bRTL ? hw.x - hw.maxWidth : hw.x;
            canvas.drawText(hw.word, x, top + hw.y + lh - p.descent(), p);
        }
    }
}
