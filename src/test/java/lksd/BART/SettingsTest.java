package lksd.BART;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import stubs.SampleVersions;

/**
 * The Settings screen, through BART on the sample KJV: key S opens it, its rows set the options
 * and save them, Back returns to the text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    BART app;

    Bitmap settle() {
        Device.idle(100);
        View decor = app.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bm));
        Device.idle(100);
        return bm;
    }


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
        Spinner themes = OutlineTest.find(screen, Spinner.class, null);
        for (int i = 0; i < themes.getCount(); i++)
            if ("Black".equals(themes.getItemAtPosition(i))) themes.setSelection(i);
        settle();
        assertEquals("Black", Theme.colorTheme);
        assertEquals(0xff000000, Theme.colorBackground);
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
        assertEquals(0xff000000, bm.getPixel(at[0] + BART.mainView.getWidth() - 3, at[1] + BART.mainView.getHeight() - 3));
    }
}
