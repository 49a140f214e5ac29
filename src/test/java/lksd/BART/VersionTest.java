package lksd.BART;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.SampleVersions;

// Versions opened and read through the app: Version, Verse, HeadingWord and TextStyle on the sample versions.
@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    static BART startWith(String... options) throws Exception {
        SampleVersions.write(Device.appFolder());
        String[] lines = Arrays.copyOf(options, options.length + 1);
        lines[options.length] = "LastUpdate=" + System.currentTimeMillis();
        Device.writeOptions(lines);
        return Device.start();
    }

    static void shiftKey(BART bart, int keyCode) {
        bart.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_SHIFT_ON));
    }

    static String verseText(Version v, int vs) {
        Verse verse = Verse.getVerseFromCache(v, vs);
        StringBuilder sb = new StringBuilder();
        for (int wd = verse.firstWd; wd < verse.lastWd; wd++)
            sb.append(wd > verse.firstWd ? " " : "").append(v.getWordFromCache(wd, vs).word);
        return sb.toString();
    }

    // "|type:words" per heading of a word
    static String headings(Word w) {
        StringBuilder sb = new StringBuilder();
        for (HeadingWord h : w.hdrWords)
            sb.append(h.beginNewHdr ? "|" + h.titleType + ":" : " ").append(h.getFullHeadingWord(BART.mainView.version));
        return sb.toString();
    }

    @Test
    public void startListsTheVersionsInStorageAndOpensTheOneInItsOptions() throws Exception {
        BART bart = startWith("VersionNames=WEB,XYZ,KJV", "Version=KJV", "VersionLower=WEB",
                "CurrentVerse=Gen 1:1", "ScaleFactors=KJV,2.0", "CurrentRef=KJV,Gen 1:1,WEB");

        // listed versions that exist keep their order, a missing one goes, the others are added
        assertEquals(Arrays.asList("WEB", "KJV"), Arrays.asList(BART.versionName).subList(0, 2));
        assertEquals(new HashSet<>(Arrays.asList("GNT", "HEB", "IMI", "VUL")),
                new HashSet<>(Arrays.asList(BART.versionName).subList(2, 6)));
        assertEquals(6, BART.versionName.length);
        assertEquals("KJV - King James Version", bart.getFullVersionList()[1]);

        Version kjv = BART.mainView.version;
        assertEquals("KJV", kjv.version);
        assertNotNull(kjv.verseFile);
        assertEquals(Device.appFolder().getCanonicalPath(), kjv.versionRoot.getCanonicalPath());
        assertEquals(19, kjv.nbrVerses);
        // Gen, then the empty books up to Mat, Mrk and Luk empty, Jhn, then empty to Rev
        assertEquals(66, kjv.nbrBooks);
        assertArrayEquals(new int[] {0, 3, 6, 9, 19}, kjv.chapToVerse);
        assertEquals(2, kjv.bookToChap[1]);       // an empty book starts where the next one does
        assertEquals(2, kjv.bookToChap[39]);
        assertEquals(3, kjv.bookToChap[40]);
        assertEquals(3, kjv.bookToChap[42]);
        assertEquals(4, kjv.bookToChap[43]);
        assertEquals(4, kjv.bookToChap[66]);

        // a last name without its reference is passed over
        assertEquals("{KJV=Gen 1:1}", BART.currRefArray.toString());

        // the version's scale factor sizes its paints
        assertEquals(2.0f, BART.mainView.mScaleFactor, 0.001f);
        assertEquals(36f, BART.mainView.textStyle.getPaint(0).getTextSize(), 0.01f);
    }

    @Test
    public void shiftKeysMoveByVerseChapterAndBookSkippingEmptyBooksAndWrapping() throws Exception {
        BART bart = startWith("VersionNames=KJV,WEB", "Version=KJV", "VersionLower=WEB", "CurrentVerse=Gen 1:1");
        File opt = new File(BART.root, "BART.opt");
        // from, shift key, to: the position doNavigation stores before the view redraws
        Object[][] steps = {
                {"Gen 1:1", KeyEvent.KEYCODE_DPAD_DOWN, "Gen 2:1"},     // next chapter
                {"Gen 1:3", KeyEvent.KEYCODE_DPAD_RIGHT, "Gen 2:1"},    // next verse, into the next chapter
                {"Gen 2:1", KeyEvent.KEYCODE_DPAD_RIGHT, "Gen 2:2"},    // the empty start of 2-3
                {"Gen 2:3", KeyEvent.KEYCODE_DPAD_RIGHT, "Mat 1:1"},    // into the next book
                {"Mat 1:1", KeyEvent.KEYCODE_DPAD_LEFT, "Gen 2:3"},
                {"Gen 2:3", KeyEvent.KEYCODE_PAGE_UP, "Gen 1:1"},       // not on a book's first verse: its start
                {"Gen 1:1", KeyEvent.KEYCODE_PAGE_UP, "Jhn 1:1"},       // back over the empty books, wrapping
                {"Jhn 1:2", KeyEvent.KEYCODE_DPAD_UP, "Jhn 1:1"},       // not on a chapter's first verse: its start
                {"Jhn 1:1", KeyEvent.KEYCODE_DPAD_UP, "Mat 1:1"},
                {"Mat 1:2", KeyEvent.KEYCODE_PAGE_DOWN, "Jhn 1:1"},     // skips Mrk and Luk
                {"Jhn 1:2", KeyEvent.KEYCODE_DPAD_DOWN, "Gen 1:1"},     // last chapter wraps to the first
                {"Gen 1:1", KeyEvent.KEYCODE_DPAD_UP, "Jhn 1:1"},       // and back
                {"Jhn 1:3", KeyEvent.KEYCODE_PAGE_DOWN, "Gen 1:1"},     // last book wraps to the first
                {"Gen 2:2", KeyEvent.KEYCODE_DPAD_DOWN, "Mat 1:1"},     // from a verse range's first entry
        };
        for (Object[] step : steps) {
            String[] from = ((String) step[0]).split("[ :]");
            BART.mainView.curBookStr = from[0];
            BART.mainView.curChap = Integer.parseInt(from[1]);
            BART.mainView.curVerse = Integer.parseInt(from[2]);
            shiftKey(bart, (Integer) step[1]);
            String written = new String(Files.readAllBytes(opt.toPath()), StandardCharsets.UTF_8);
            assertTrue(step[0] + " " + KeyEvent.keyCodeToString((Integer) step[1]) + ": " + written,
                    written.contains("CurrentVerse=" + step[2] + "\n"));
        }
    }

    @Test
    public void wordsHeadingsFootnotesAndVerseRangesOfKJVAndWEBReadBack() throws Exception {
        startWith("VersionNames=KJV,WEB", "Version=KJV", "CurrentVerse=Gen 1:1");
        Version v = BART.mainView.version;

        assertEquals("In the beginning God created the heaven and the earth.", verseText(v, 0));
        Word in = v.getWordFromCache(0, 0);
        assertEquals(1, in.format);      // paragraph start
        assertEquals("|1:The First Book of Moses|2:The Creation", headings(in));
        assertTrue(in.hasHeading());
        Word heaven = v.getWordFromCache(6, 0);
        assertEquals("heaven", heaven.word);
        assertEquals(1, heaven.nbrFootnotes);
        assertEquals("|16:Or, heavens", headings(heaven));
        assertFalse(heaven.hasHeading());
        assertNull(v.getWordFromCache(7, 0).hdrWords);
        assertEquals("earth", v.getStrippedWord(v.getWordFromCache(9, 0).wordInx));

        // Gen 2:2-3: the first entry covers the range and is empty, the last holds the words
        Verse first = Verse.getVerseFromCache(v, 4), last = Verse.getVerseFromCache(v, 5);
        assertEquals(1, first.range);
        assertEquals(first.firstWd, first.lastWd);
        assertEquals(-1, last.range);
        assertTrue(verseText(v, 5).startsWith("And on the seventh day"));

        // Mat 1:1: an introduction, a section heading and a reference heading
        int mat = v.getVerseFromRef("Mat 1:1");
        Word the = v.getWordFromCache(Verse.getVerseFromCache(v, mat).firstWd, mat);
        assertEquals("|18:Matthew tells of Jesus the Messiah, the son of David.|2:The Genealogy of Jesus|15:Luk 3:23", headings(the));
        assertTrue(TextStyle.isIntroHeader(the.hdrWords[0].titleType));
        assertFalse(TextStyle.isIntroHeader(the.hdrWords[10].titleType));
        v.initBookNameMap();
        assertEquals(v.bookToInx.get("Luk"), v.bookNameMap.get("luk"));
        assertEquals(v.getBookNbr("Luk"), (int) v.bookToInx.get("Luk"));

        // WEB keeps its headings in the old format
        v.version = "WEB";
        assertTrue(v.setVersion());
        assertFalse(v.bNewHeadingFormat);
        assertEquals("|2:The Creation", headings(v.getWordFromCache(0, 0)));
        assertEquals("In the beginning, God created the heavens and the earth.", verseText(v, 0));
    }

    @Test
    public void interlinearWordsOfGNTAndHEBReadBackWithTheirDictionaries() throws Exception {
        startWith("VersionNames=GNT,HEB", "Version=GNT", "CurrentVerse=Jhn 1:1");
        Version v = BART.mainView.version;
        assertTrue(v.bHasGloss && v.bFullParsing && v.bHasStrongs && !v.bHasBDB);
        int jhn = v.getVerseFromRef("Jhn 1:1");
        Word logos = v.getWordFromCache(Verse.getVerseFromCache(v, jhn).firstWd + 4, jhn);
        assertEquals(Arrays.asList("λόγος,", "Word", "logos", "3056", "N-NMS", "λόγος"),
                Arrays.asList(logos.word, logos.gloss, logos.translit, logos.strongs, logos.parse, logos.wordRoot));
        assertTrue(logos.glossWidth > 0);
        assertEquals("λογοσ".length(), v.getStrippedWord(logos.wordInx).length());

        v.version = "HEB";
        assertTrue(v.setVersion());
        assertTrue(v.bRTL && v.bLongWordIndexes && v.bNewVerseFormat && v.bHasStrongs && v.bHasBDB);
        Word first = v.getWordFromCache(0, 0);
        assertEquals(Arrays.asList("בְּרֵאשִׁית", "In [the] beginning", "bə·rê·šîṯ", "7225", "Prep-b, N-fs", "רֵאשִׁית"),
                Arrays.asList(first.word, first.gloss, first.translit, first.strongs, first.parse, first.wordRoot));
        assertEquals("|2:בְּרִיאַת הָעוֹלָם", headings(first));
        // the version's own book names
        assertEquals("שְׁמוֹת", v.refBook.get("EXO").word);
        v.initBookNameMap();
        assertEquals(2, (int) v.bookNameMap.get("שְׁמוֹת"));
        int exo = v.getVerseFromRef("Exo 1:1");
        assertEquals(3, exo);
        Word last = v.getWordFromCache(Verse.getVerseFromCache(v, exo).lastWd - 1, exo);
        assertEquals(Arrays.asList("בָּאוּ׃", "came", "935", "V-Qal-Perf-3cp"),
                Arrays.asList(last.word, last.gloss, last.strongs, last.parse));
        // a long word index beyond the forms of Genesis and its heading
        assertTrue(last.wordInx > 30);
    }

    @Test
    public void referencesRoundTripAndUnknownOnesAreRefused() throws Exception {
        startWith("VersionNames=KJV,IMI", "Version=KJV", "CurrentVerse=Gen 1:1");
        Version v = BART.mainView.version;
        for (int i = 0; i < v.nbrVerses; i++)
            assertEquals(v.getRefFromVerse(i), i, v.getVerseFromRef(v.getRefFromVerse(i)));
        assertEquals("Jhn 1:3", v.getRefFromVerse(11));
        assertEquals(-1, v.getVerseFromRef("Exo 1:1"));     // empty book
        assertEquals(-1, v.getVerseFromRef("Gen 3:1"));     // no such chapter
        assertEquals(-1, v.getVerseFromRef("Xyz 1:1"));
        assertEquals(-1, v.getVerseFromRef("Genesis"));
        assertEquals(2, v.getVerseFromRef("Gen 1:9"));      // past the chapter's end: its last verse
        assertEquals(1, v.absVerseToAbsChap(5));
        assertEquals(3, v.absVerseToAbsChap(18));

        // a book-type version: one book named by the version code
        v.version = "IMI";
        assertTrue(v.setVersion());
        assertTrue(v.bBook);
        assertArrayEquals(new String[] {"IMI"}, v.book);
        assertEquals(5, v.getVerseFromRef("IMI 2:1"));
        assertEquals("IMI 2:1", v.getRefFromVerse(5));
        assertEquals(34, v.getWordFromCache(Verse.getVerseFromCache(v, 5).firstWd, 5).format);
        assertEquals(-1, v.getVerseFromRef("Gen 1:1"));
    }

    @Test
    public void aMissingVerseFileLeavesTheAppWithoutText() throws Exception {
        SampleVersions.write(Device.appFolder(), "KJV", "WEB");
        assertTrue(new File(Device.appFolder(), "KJVVerse").delete());
        Device.writeOptions("VersionNames=KJV,WEB", "Version=KJV", "CurrentVerse=Gen 1:1",
                "LastUpdate=" + System.currentTimeMillis());
        Device.start();
        Version v = BART.mainView.version;
        assertNull(v.verseFile);
        assertTrue(BART.mainView.rebuildingFiles);
        assertEquals(0, v.nbrVerses);
        assertEquals(-1, v.getVerseFromRef());

        v.version = "XYZ";
        assertFalse(v.setVersion());
        assertNull(v.verseFile);
        v.version = "WEB";
        assertTrue(v.setVersion());
        assertNotNull(v.verseFile);
        v.closeVersion();
        assertNull(v.verseFile);
        assertNull(v.wordPtrFile);
    }
}
