/*
 * Robolectric tests that start the app on the sample versions KJV, WEB and IMI and check the
 * "About Version" row of the left drawer, both with the dialog it opens and as the current version
 * changes. start writes the versions and an options file and launches the app through Device. rows
 * reads the drawer's row names and click finds a row by its prefix, clicks it and lets the screen
 * settle. The first test changes versions through the title bar and the drawer, and the second
 * uses the right arrow key. BART.bLastTouchedMain and BART.mainView are static state shared with
 * the app.
 */
package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.SampleVersions;

/** A version's about page (<V>Splash.html): KJV and IMI have one, WEB none. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutVersionTest {
    // the names of a drawer's rows
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // Rows that are not ObjectDrawerItem get "", so list indexes stay equal to adapter
        // positions and click can pass them straight to performItemClick.
        for (int i = 0; i < a.getCount(); i++) rows.add(a.getItem(i) instanceof ObjectDrawerItem ? ((ObjectDrawerItem) a.getItem(i)).name : "");
        return rows;
    }

    // clicks the row of a drawer whose name starts with s
    static void click(ListView list, String s) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith(s)) {
                // The position and the id are both i, with no view; settle then runs the posted
                // work and draws a frame, so the drawer and dialogs reflect the click.
                list.performItemClick(null, i, i);
                Device.settle();
                return;
            }
        fail("no row " + s);
    }

    // starts on KJV, with WEB and IMI after it
    static BART start() throws Exception {
        // Static, so it is set before start to make the app act on the main view rather than the
        // lower one.
        BART.bLastTouchedMain = true;
        SampleVersions.write(Device.appFolder(), "KJV", "WEB", "IMI");
        // VersionNames gives the order that the right arrow key steps through: KJV, then WEB, then
        // IMI.
        Device.writeOptions("VersionNames=KJV,WEB,IMI", "Version=KJV", "CurrentVerse=Gen 1:1", "LastUpdate=" + System.currentTimeMillis());
        BART app = Device.start();
        Device.settle();
        return app;
    }

    @Test
    public void theMenuShowsTheAboutPageOfAVersionThatHasOne() throws Exception {
        BART app = start();
        ListView menu = app.mDrawerListLeft;
        click(menu, "About Version");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The WebView is the first child of the first child of the dialog's content view, so this
        // path follows the dialog's layout.
        WebView page = (WebView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<b>King James Version</b>"));
        // A full back press (down, then up) must close the dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());

        for (String code : new String[] {"WEB", "IMI"}) {
            TitleBarTest.find(BART.titleBar, BART.mainView.version.version).performClick();
            // The trailing space matches only the row for that code, not another name that merely
            // starts with it.
            click(menu, code + " ");
            app.setUpMainDrawer();      // as the drawer's closing does
            // Row 1 shows whether "About Version" is offered: WEB has "Go to Reference" there and
            // IMI has "About Book".
            assertEquals(code, "IMI".equals(code) ? "About Book" : "Go to Reference", rows(menu).get(1));
        }
    }

    @Test
    public void theMenuFollowsAVersionChangedByKey() throws Exception {
        BART app = start();
        Device.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("WEB", BART.mainView.version.version);
        assertFalse(rows(app.mDrawerListLeft).contains("About Version"));
        Device.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        List<String> rows = rows(app.mDrawerListLeft);
        assertEquals("About Book", rows.get(1));
        // rows.toString() is the failure message, so a failing run shows the whole drawer.
        assertFalse(rows.toString(), rows.contains("Go to Reference") || rows.contains("Daily Reading"));
    }
}
