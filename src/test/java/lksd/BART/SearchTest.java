/*
 * Drives the search screen of a running BART through keys, clicks and the search field, then
 * checks the result list BART keeps under "Search", the highlighted words, the options file and
 * the shown reference. Each test first calls start, which resets BART's static search state,
 * writes the KJV and GNT samples and an options file, and then starts the activity. search and
 * chooseRange need the search screen to be current, and key F brings it up. Only the download test
 * starts a local update server, and tearDown stops it. Views are found by walking the content view
 * with list and TitleBarTest.find.
 */
package lksd.BART;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.SampleVersions;
import stubs.UpdateServer;

// The search screen on the sample versions' concordances: words, phrases, ranges, diacritics,
// root search, going to a verse found, and the concordance download.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
    BART app;
    /**
     * Set only by versionWithoutConcordanceOffersItsDownload; every other test leaves it null.
     */
    UpdateServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Must run first in every test. The version picks the starting verse as well: "KJV" starts at
     * Gen 1:1, and any other value starts at Mat 1:1, where the GNT sample begins.
     */
    void start(String version) throws Exception {
        // BART keeps its state in statics, which outlive an activity
        BART.bLastTouchedMain = true;
        // Later assertions depend on these defaults: the range button's label starts from "All",
        // and θεον matches unaccented text only while diacritics are ignored.
        BART.currentList = "";
        BART.searchRange = "All";
        BART.bIgnoreDiacritics = true;
        BART.beforeSearchArray.clear();
        SampleVersions.write(Device.appFolder(), "KJV", "GNT");
        Device.writeOptions("VersionNames=KJV,GNT", "Version=" + version,
                "CurrentVerse=" + (version.equals("KJV") ? "Gen 1:1" : "Mat 1:1"), "LastUpdate=" + System.currentTimeMillis());
        app = Device.start();
        Device.settle();
    }



    /**
     * The activity's content root, from which every view lookup in these tests walks down.
     */
    View content() {
        return app.findViewById(android.R.id.content);
    }

    // types into the search field and presses Search; gives the Search list
    List<String> search(String words) {
        // The cast throws unless the search screen is the current view, so callers press F first.
        SearchView sv = (SearchView) app.currView;
        sv.textView.setText(words);
        // The button is matched by its exact shown text. If no shown view has it, find gives null
        // and the click throws.
        TitleBarTest.find(content(), "Search").performClick();
        Device.idle(100);
        // Reads the shared list under "Search", which chooseRange also re-reads after a range
        // change.
        return BART.tagList.get("Search");
    }

    /**
     * Depth-first over children in order; the first ListView met is returned, or null when there
     * is none.
     */
    static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = list(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    void chooseRange(String row) {
        // The button's label follows BART.searchRange, so it reads "Range: " plus the current
        // range's name, whatever earlier calls chose.
        TitleBarTest.find(content(), "Range: " + SearchRangeSelector.rangeName(BART.searchRange)).performClick();
        assertEquals(9, app.currentView);
        ListView rows = list(content());
        // Every row whose text equals row is clicked; position and id are both the row index.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (row.equals(rows.getAdapter().getItem(i))) rows.performItemClick(null, i, i);
        assertEquals("the range selector comes back to the search", 4, app.currentView);
    }

    @Test
    public void keyFSearchesAWordAndARowGoesToTheVerseWithTheWordHighlighted() throws Exception {
        start("KJV");
        Device.key(KeyEvent.KEYCODE_F);
        assertEquals(4, app.currentView);
        assertEquals(List.of("Gen 1:3", "Jhn 1:4", "Jhn 1:5", "Jhn 1:7", "Jhn 1:8", "Jhn 1:9"), search("light"));
        ListView rows = list(content());
        // Builds row 0's view directly to read its text, which is the reference followed by the
        // verse.
        CharSequence first = ((TextView) rows.getAdapter().getView(0, null, rows)).getText();
        assertEquals("Gen 1:3 And God said, Let there be light: and there was light.", first.toString());

        String before = BART.mainView.version.getCurrentRef();
        // Index 1 is the second result, "Jhn 1:4".
        rows.performItemClick(null, 1, 1);
        Device.settle();
        assertEquals(0, app.currentView);
        assertEquals("Jhn 1:4", BART.mainView.version.getCurrentRef());
        // Going to a result makes "Search" the current list, which the next test's period and
        // comma keys step through.
        assertEquals("Search", BART.currentList);
        Version kjv = BART.mainView.version;
        Verse v = Verse.getVerseFromCache(kjv, kjv.getVerseFromRef("Jhn 1:4"));
        int inVerse = 0;
        for (int wd : BART.wordHiliteMap.keySet()) {
            assertEquals("light", kjv.getStrippedWord(Word.getWordFromCache(kjv, wd, 0).wordInx));
            // A word lies in a verse when firstWd <= wd < lastWd, so lastWd is exclusive. Jhn 1:4
            // holds one of the 8 highlighted words.
            if (wd >= v.firstWd && wd < v.lastWd) inVerse++;
        }
        assertEquals(1, inVerse);
        assertEquals(8, BART.wordHiliteMap.size());
        String options = new String(Files.readAllBytes(new File(BART.root, "BART.opt").toPath()));
        assertTrue(options.contains("SearchArg=light\n"));
        assertTrue(options.contains("LastSearchVersion=KJV\n"));

        Device.key(KeyEvent.KEYCODE_0);    // back to where the search started
        // Guards against a trivial pass: the start position must differ from the found verse.
        assertNotEquals("Jhn 1:4", before);
        assertEquals(before, BART.mainView.version.getCurrentRef());
        Device.key(KeyEvent.KEYCODE_F);    // the search screen shows the last search again
        assertEquals("light", ((SearchView) app.currView).textView.getText().toString());
        // The same 6 rows the search gave above.
        assertEquals(6, list(content()).getAdapter().getCount());
    }

    @Test
    public void afterATappedResultNextAndPreviousInListStepThroughTheResults() throws Exception {
        start("KJV");
        Device.key(KeyEvent.KEYCODE_F);
        search("light");
        list(content()).performItemClick(null, 1, 1);
        Device.settle();
        // From Jhn 1:4 (index 1 of the results), period steps to index 2, Jhn 1:5. Two commas then
        // go back to index 0, Gen 1:3.
        Device.key(KeyEvent.KEYCODE_PERIOD);
        assertEquals("Jhn 1:5", BART.mainView.version.getCurrentRef());
        Device.key(KeyEvent.KEYCODE_COMMA);
        Device.key(KeyEvent.KEYCODE_COMMA);
        assertEquals("Gen 1:3", BART.mainView.version.getCurrentRef());
    }

    @Test
    public void phraseWordsMustFollowEachOtherAndTheRangeLimitsTheBooks() throws Exception {
        start("KJV");
        Device.key(KeyEvent.KEYCODE_F);
        assertEquals("Gen 1:3 has both words apart", List.of("Jhn 1:4", "Jhn 1:5", "Jhn 1:7"), search("the light"));
        // "the light" counts as two words that must be adjacent and in order, so the reversed
        // "light the" finds nothing.
        assertEquals(2, BART.searchNbrWordsInPhrase);
        assertTrue(search("light the").isEmpty());
        // Capitals and the trailing comma don't prevent a match: the result equals the one for
        // "the beginning" in the download test.
        assertEquals(List.of("Gen 1:1", "Jhn 1:1", "Jhn 1:2"), search("The beginning,"));

        // Changing the range reruns the last phrase. "New Testament" drops Gen 1:1, and "Gen"
        // keeps only it.
        chooseRange("New Testament");
        assertEquals(List.of("Jhn 1:1", "Jhn 1:2"), BART.tagList.get("Search"));
        chooseRange("Gen");
        assertEquals(List.of("Gen 1:1"), BART.tagList.get("Search"));
        assertTrue(new String(Files.readAllBytes(new File(BART.root, "BART.opt").toPath())).contains("SearchRange=Gen\n"));
    }

    @Test
    public void diacriticsMatterOnlyWhenNotIgnoredAndRootSearchFindsEveryForm() throws Exception {
        start("GNT");
        Device.key(KeyEvent.KEYCODE_F);
        // Diacritics are ignored here, so the unaccented form matches; 2 words are highlighted.
        assertEquals(List.of("Jhn 1:1", "Jhn 1:2"), search("θεον"));
        assertEquals(2, BART.wordHiliteMap.size());
        CheckBox ignore = (CheckBox) TitleBarTest.find(content(), "Ignore diacritics");
        ignore.performClick();
        assertFalse(BART.bIgnoreDiacritics);
        // Once diacritics count, only the accented spelling matches.
        assertTrue(search("θεον").isEmpty());
        assertEquals(List.of("Jhn 1:1", "Jhn 1:2"), search("θεόν"));

        // as the context menu's "Search for root" of θεόν starts it
        SearchView.glossInx = 2316;
        BART.lastSearchArg = "θεός";
        // The results are read straight after construction with no click on Search, so building
        // this view runs the search.
        app.currView = new SearchView(app, true, 2);
        assertEquals(List.of("Jhn 1:1", "Jhn 1:2"), BART.tagList.get("Search"));
        assertEquals("θεόν twice and θεὸς", 3, BART.wordHiliteMap.size());
    }

    @Test
    public void versionWithoutConcordanceOffersItsDownload() throws Exception {
        UpdateServer.trustIt();
        // The server runs before start so that the download can reach it at UpdateServer.PORT.
        server = UpdateServer.start(UpdateServer.PORT, null, "KJV");
        start("KJV");
        // Deleting both concordance files leaves KJV without one.
        for (String f : new String[]{"KJVConc", "KJVConcOfst"}) new File(Device.appFolder(), f).delete();
        Device.key(KeyEvent.KEYCODE_F);
        assertEquals("no search without a concordance", 0, app.currentView);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the offset file and for the zip to be gone. The download counts as finished
        // only once the zip is removed.
        UpdatesTest.waitFor(() -> new File(BART.root, "KJVConcOfst").exists() && !new File(BART.root, "KJVConcordance.zip").exists());

        Device.key(KeyEvent.KEYCODE_F);
        assertEquals(4, app.currentView);
        assertEquals(List.of("Gen 1:1", "Jhn 1:1", "Jhn 1:2"), search("the beginning"));
    }

    @Test
    public void withoutConcordanceBuildMakesTheOneThatIsDownloaded() throws Exception {
        start("KJV");
        // A second copy of the KJV sample, kept apart, is the reference the built concordance must
        // match byte for byte.
        File published = new File(Device.appFolder(), "published");
        SampleVersions.write(published, "KJV");
        for (String f : new String[]{"KJVConc", "KJVConcOfst"}) new File(Device.appFolder(), f).delete();
        Device.key(KeyEvent.KEYCODE_F);
        // The neutral button builds the concordance on the device instead of downloading it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        UpdatesTest.waitFor(() -> new File(BART.root, "KJVConcOfst").exists());
        for (String f : new String[]{"KJVConc", "KJVConcOfst"})
            assertArrayEquals(f, Files.readAllBytes(new File(published, f).toPath()), Files.readAllBytes(new File(BART.root, f).toPath()));
    }
}
