package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stubs.SampleVersions;

/**
 * "Share <ref> as image": the screen draws the verse as a picture of the kept width, Share offers
 * it as a PNG, Save writes it to the document, a picked background sets its proportions, Back
 * returns to the text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareImageTest {
    static Button button(View v, String label) {
        if (v instanceof Button && label.equals(((Button) v).getText().toString())) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        return null;
    }

    static View content() {
        return BART.BARTActivity.findViewById(android.R.id.content);
    }

    // the PNG a click on Share offers
    static Bitmap shared() {
        button(content(), "Share").performClick();
        Intent chooser = shadowOf(BART.BARTActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://lksd.BART.fileprovider/share_ext/Gen_1_1_KJV.png", uri.toString());
        File file = new File(BART.BARTActivity.getExternalCacheDir(), "share/Gen_1_1_KJV.png");
        assertTrue(file.exists());
        return BitmapFactory.decodeFile(file.getPath());
    }

    @Test
    public void shareSaveBackgroundAndBack() throws Exception {
        SampleVersions.write(Device.appFolder(), "KJV");
        // The options line as WriteOptions leaves it with no background image: 600 px wide
        Device.writeOptions("VersionNames=KJV", "Version=KJV", "CurrentVerse=Gen 1:1", "LastUpdate=" + System.currentTimeMillis(),
                "ShareImage=1.0,0.5,-16777216,false,-16777216,false,0,0,0,1.0,-16777216,false,-16777216,-1,-1,true,-1,600,");
        Device.start();
        VerseCompareTest menus = new VerseCompareTest();
        menus.mv = BART.mainView;
        ListView menu = menus.longPress("Gen 1:1");
        int i = menus.row(menu, "Share Gen 1:1 as image");
        menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        Device.idle(300);
        assertEquals(20, BART.BARTActivity.currentView);
        assertTrue(VerseCompareTest.text(content()).contains("Share Gen 1:1 as image|"));

        Bitmap bm = shared();
        assertEquals(600, bm.getWidth());
        // The single word stands for the whole verse: more text than one line
        int plainHeight = bm.getHeight();
        assertTrue(plainHeight > 150);

        // Save: the document the user created gets the PNG
        File doc = new File(BART.BARTActivity.getCacheDir(), "saved.png");
        ((ShareImageView) BART.BARTActivity.currView).doSaveImage(Uri.fromFile(doc));
        assertEquals(600, BitmapFactory.decodeFile(doc.getPath()).getWidth());

        // A picked 300x600 image gives the picture its proportions and is kept in the options
        File picked = new File(BART.BARTActivity.getCacheDir(), "picked.png");
        try (FileOutputStream os = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        ((ShareImageView) BART.BARTActivity.currView).setBackgroundImage(Uri.fromFile(picked));
        assertEquals(1200, shared().getHeight());
        String opt = new String(Files.readAllBytes(new File(Device.appFolder(), "BART.opt").toPath()));
        assertTrue(opt, opt.contains(",600," + new File(BART.root, "ShareImageBkgd").getPath() + "\n"));
        // Cancelling the crop clears it again
        ((ShareImageView) BART.BARTActivity.currView).setBackgroundImage(null);
        assertEquals(plainHeight, shared().getHeight());

        menus.back();
        assertEquals(0, BART.BARTActivity.currentView);
        assertSame(BART.mainDrawerView, ((ViewGroup) content()).getChildAt(0));
    }
}
