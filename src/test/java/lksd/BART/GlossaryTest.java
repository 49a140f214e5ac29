package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.SampleVersions;

/**
 * The glossary through the word menu on the sample WEB: "Definition for" an entry the word names
 * or begins, "List of definitions" opening the glossary screen; KJV has no glossary. The menu's
 * "Glossary" opens that screen too.
 */
@RunWith(RobolectricTestRunner.class)
public class GlossaryTest {
    NotesTest device = new NotesTest();

    void start(String version) throws Exception {
        BART.bLastTouchedMain = true;
        SampleVersions.write(Device.appFolder(), "KJV", "WEB");
        Device.writeOptions("VersionNames=KJV,WEB", "Version=" + version, "VersionLower=" + version, "CurrentVerse=Gen 1:1",
                "LastUpdate=" + System.currentTimeMillis());
        Device.start();
        device.mv = BART.mainView;
        while (shadowOf(BART.BARTActivity).getNextStartedActivity() != null) ;     // the first run's tutorial
    }

    // goes to the verse, long-presses its word k and returns the menu's rows
    List<String> menu(String bk, int ch, int v, int k) {
        GetVerseView.goToRef(bk, ch, v);
        Device.settle();
        int vs = device.mv.version.getVerseFromRef(bk + " " + ch + ":" + v);
        device.press(device.at(vs, device.word(vs, k), 4), 700);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(((CtxMenuItemData) list.getAdapter().getItem(i)).text);
        return rows;
    }

    static void click(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Device.idle(300);
    }

    @Test
    public void theWordMenuShowsEntriesAndTheGlossaryScreen() throws Exception {
        start("WEB");
        List<String> rows = menu("Mat", 1, 1, 4);
        assertTrue(rows.toString(), rows.contains("Definition for \"genealogy\""));
        assertFalse(rows.contains("List of definitions"));

        // "seventh" only begins the entry "seventh day"
        rows = menu("Gen", 2, 2, 2);
        int i = rows.indexOf("Definition for \"seventh day\"");
        assertEquals("List of definitions", rows.get(i + 1));
        click(ShadowAlertDialog.getLatestAlertDialog().getListView(), i);
        assertEquals("seventh day\n The Sabbath, the day on which God rested from his work.\n", device.shown(FootnoteActivity.class));

        menu("Gen", 2, 2, 2);
        click(ShadowAlertDialog.getLatestAlertDialog().getListView(), i + 1);
        assertEquals(15, BART.BARTActivity.currentView);
        ListView list = NotesTest.find(BART.BARTActivity.findViewById(android.R.id.content), ListView.class, null);
        assertEquals(3, list.getAdapter().getCount());
        click(list, 2);
        assertEquals("witness\n One who tells what he has seen and heard.\n", device.shown(FootnoteActivity.class));
        Device.key(android.view.KeyEvent.KEYCODE_BACK);
        assertEquals(0, BART.BARTActivity.currentView);
        Device.controller.pause().stop().destroy();

        start("KJV");
        rows = menu("Gen", 2, 2, 3);
        assertTrue(rows.contains("Highlight \"seventh\""));
        assertFalse(rows.toString(), rows.toString().contains("efinition"));
    }

    @Test
    public void theMenuOffersTheGlossaryOfAVersionThatHasOne() throws Exception {
        start("KJV");
        Device.settle();
        ListView menu = BART.BARTActivity.mDrawerListLeft;
        assertFalse(AboutVersionTest.rows(menu).contains("Glossary"));
        Device.key(android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
        AboutVersionTest.click(menu, "Glossary");
        assertEquals(15, BART.BARTActivity.currentView);
        android.view.View screen = BART.BARTActivity.findViewById(android.R.id.content);
        assertNotNull(NotesTest.find(screen, android.widget.TextView.class, "WEB - Glossary"));
        assertEquals(3, NotesTest.find(screen, ListView.class, null).getAdapter().getCount());
    }
}
