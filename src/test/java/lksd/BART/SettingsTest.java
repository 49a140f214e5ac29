/*
 * Starts BART on sample versions and works the Settings screen through key S, clicks, a spinner
 * and raw touch events. The tests then check the static fields, the lines in the options file, and
 * what is shown after a restart. The tests cover a checkbox and the colour theme, dragging,
 * removing and selecting version rows, and moving the files to another storage folder, including
 * when the move fails. settle draws the window into a bitmap so that colours can be read back, and
 * row finds a version's row in whichever activity is current.
 */
package lksd.BART;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.SampleVersions;

/**
 * The Settings screen, through BART on the sample KJV: key S opens it, its rows set the options
 * and save them, Back returns to the text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    BART app;

    /**
     * Drawing the whole window between two idles forces a draw pass and returns the pixels for
     * colour checks. createBitmap throws if the decor has not been laid out to a nonzero size.
     */
    Bitmap settle() {
        Device.idle(100);
        View decor = app.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bm));
        Device.idle(100);
        return bm;
    }


    /**
     * Reads the file in Device.appFolder(), not BART.root, so it reflects the options only while
     * root is that folder.
     */
    static String options() throws Exception {
        return new String(Files.readAllBytes(new File(Device.appFolder(), "BART.opt").toPath()));
    }

    @Test
    public void keySOpensSettingsWhoseRowsSaveAndBackReturnsToTheText() throws Exception {
        BART.bLastTouchedMain = true;
        BART.backArray.clear();
        SampleVersions.write(Device.appFolder(), "KJV");
        Device.writeOptions("VersionNames=KJV", "Version=KJV", "CurrentVerse=Gen 1:1", "LastUpdate=" + System.currentTimeMillis());
        app = Device.start();
        settle();

        Device.key(KeyEvent.KEYCODE_S);
        assertEquals(6, app.currentView);
        assertTrue(app.currView instanceof SettingView);
        View screen = app.getWindow().getDecorView();

        CheckBox next = OutlineTest.find(screen, CheckBox.class, "Play next chapter automatically");
        assertTrue(next.isChecked());
        next.performClick();
        assertFalse(BART.bPlayNextChapterAutomatically);
        assertTrue(options().contains("PlayNextChapterAutomatically=false\n"));

        assertEquals("Plain", Theme.colorTheme);
        // The shown "Plain" text is the spinner's selected item view, so its parent is the Spinner
        // itself.
        Spinner themes = (Spinner) OutlineTest.find(screen, TextView.class, "Plain").getParent();
        for (int i = 0; i < themes.getCount(); i++)
            if ("Black".equals(themes.getItemAtPosition(i))) themes.setSelection(i);
        settle();
        assertEquals("Black", Theme.colorTheme);
        assertEquals(Color.BLACK, Theme.colorBackground);
        assertTrue(options().contains("colorTheme=Black\n"));
        // the screen is rebuilt in the new colours and its rows still show the values
        assertEquals(6, app.currentView);
        assertFalse(OutlineTest.find(app.getWindow().getDecorView(), CheckBox.class, "Play next chapter automatically").isChecked());

        Device.key(KeyEvent.KEYCODE_BACK);
        assertEquals(0, app.currentView);
        assertTrue(BART.mainView.isShown());
        // the text is drawn on the new theme's background
        int[] at = new int[2];
        BART.mainView.getLocationInWindow(at);
        Bitmap bm = settle();
        // Samples a point 3 px inside the lower right corner of the upper text pane, where the
        // test expects only background.
        assertEquals(Color.BLACK, bm.getPixel(at[0] + BART.mainView.getWidth() - 3, at[1] + BART.mainView.getHeight() - 3));
    }

    /**
     * Looks in the current activity's window through Device.controller, so it keeps working after
     * the screen is rebuilt. The test relies on it giving null once a row is gone.
     */
    static TextView row(String version) {
        return OutlineTest.find(Device.controller.get().getWindow().getDecorView(), TextView.class, version);
    }

    @Test
    public void theVersionRowsReorderRemoveAndSelect() throws Exception {
        BART.bLastTouchedMain = true;
        SampleVersions.write(Device.appFolder(), "KJV", "WEB", "GNT", "HEB");
        Device.writeOptions("VersionNames=KJV,WEB,GNT,HEB", "Version=KJV", "CurrentVerse=Gen 1:1", "LastUpdate=" + System.currentTimeMillis());
        app = Device.start();
        Device.key(KeyEvent.KEYCODE_S);

        // a finger drags HEB's row up onto KJV's
        int[] from = new int[2], to = new int[2];
        row("HEB - Hebrew Old Testament").getLocationInWindow(from);
        row("KJV - King James Version").getLocationInWindow(to);
        View decor = app.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, from[1] + 10, 0));
        // Five moves 20 ms apart, each covering one fifth of the gap. For i = 5, y reaches to[1] +
        // 10, where the finger lifts at 120 ms.
        for (int i = 1; i <= 5; i++)
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, 100, from[1] + 10 + (to[1] - from[1]) * i / 5f, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 100, to[1] + 10, 0));
        Device.settle();
        // The dragged HEB row takes KJV's place, and the rows it passed shift down one.
        assertEquals(Arrays.asList("HEB", "KJV", "WEB", "GNT"), Arrays.asList(BART.versionName));
        assertTrue(options().contains("VersionNames=HEB,KJV,WEB,GNT\n"));
        assertEquals(6, app.currentView);

        // a long press asks, and OK removes the version and its files
        row("GNT - Greek New Testament Interlinear").performLongClick();
        // The OK button is found by its id in the latest dialog shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_pc_OK_button).performClick();
        Device.settle();
        assertFalse(new File(Device.appFolder(), "GNTVersion.txt").exists());
        assertTrue(options().contains("VersionNames=HEB,KJV,WEB\n"));
        assertNull(row("GNT - Greek New Testament Interlinear"));

        // a tap shows the version in the pane last touched
        row("WEB - World English Bible").performClick();
        Device.settle();
        assertEquals(0, app.currentView);
        // bLastTouchedMain was set true at the start, so the tapped version opens in the upper
        // pane.
        assertEquals("WEB", BART.mainView.version.version);
    }

    @Test
    public void anotherStorageFolderTakesTheFilesOrTheyStayWhenTheMoveFails() throws Exception {
        SampleVersions.write(Device.appFolder(), "KJV");
        Device.writeOptions("VersionNames=KJV", "Version=KJV", "CurrentVerse=Gen 1:1", "LastUpdate=" + System.currentTimeMillis());
        app = Device.start();
        File appFolder = Device.appFolder(), bartFolder = new File(Environment.getExternalStorageDirectory(), "BART");
        // Two storage choices, in order: index 0 is the app folder and index 1 is BART on external
        // storage. setSelection(1) below picks the latter.
        assertEquals(Arrays.asList(appFolder.getPath(), bartFolder.getPath()), BART.secStgeAryList);

        // a file stands where the folder would be: nothing moves
        assertTrue(bartFolder.createNewFile());
        Device.key(KeyEvent.KEYCODE_S);
        // Passing null for the text finds a Spinner whatever it shows; this screen's storage
        // choice is assumed to be the one found.
        OutlineTest.find(app.getWindow().getDecorView(), Spinner.class, null).setSelection(1);
        Device.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not move the files"));
        assertEquals(appFolder, BART.root);
        assertTrue(new File(appFolder, "KJVVersion.txt").exists());

        assertTrue(bartFolder.delete());
        OutlineTest.find(app.getWindow().getDecorView(), Spinner.class, null).setSelection(1);
        Device.settle();
        assertEquals(bartFolder, BART.root);
        assertFalse(new File(appFolder, "KJVVersion.txt").exists());
        assertTrue(new File(bartFolder, "KJVVersion.txt").exists() && new File(bartFolder, "BART.opt").exists());

        // the next start reads the options and the version from there
        Device.controller.pause().stop().destroy();
        app = Device.start();
        assertEquals(bartFolder, BART.root);
        assertEquals(bartFolder, BART.mainView.version.versionRoot);
    }
}
