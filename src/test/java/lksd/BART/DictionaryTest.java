package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

import stubs.SampleVersions;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    // the shown text of a view tree, web pages included
    static String text(View v) {
        if (v instanceof WebView) return shadowOf((WebView) v).getLastLoadDataWithBaseURL().data;
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static String show(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        return text(activity.getWindow().getDecorView());
    }

    @Test
    public void strongsBdbAndDefinitionScreensShowTheEntryOfTheWord() throws Exception {
        SampleVersions.write(Device.appFolder(), "HEB");
        Device.writeOptions("VersionNames=HEB", "Version=HEB", "VersionLower=HEB", "CurrentVerse=Gen 1:1", "LastUpdate=" + System.currentTimeMillis());
        Device.start();
        GestureListener.versionName = "HEB";
        GestureListener.versionRoot = BART.mainView.version.versionRoot;
        GestureListener.strongs = 7225;

        assertTrue(show(StrongsActivity.class).contains("re'shiyth"));
        assertTrue(show(BDBActivity.class).contains("beginning, chief"));
        assertTrue(show(DefnActivity.class).contains("7225\nBeginning, first, chief"));

        // an entry the dictionary lacks (BDB keeps empty entries) is said to be missing
        GestureListener.strongs = 1;
        assertTrue(show(BDBActivity.class).contains("doesn't exist"));

        // an entry longer than the 1000 bytes inflated at a time, its two-byte letters starting at
        // an odd byte, so that one spans the chunks' boundary
        String hebrew = "\u05d0".repeat(700);
        entry1("HEBStrongs", "1\na" + hebrew);
        assertTrue(show(StrongsActivity.class).contains("a" + hebrew + "\n"));
        entry1("HEBDefn", "a" + hebrew);
        assertTrue(show(DefnActivity.class).contains("1\na" + hebrew + "\n"));
    }

    // makes text the only entry, number 1, of a dictionary of the installed HEB
    static void entry1(String dictionary, String text) throws Exception {
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        File folder = BART.mainView.version.versionRoot;
        Files.write(new File(folder, dictionary).toPath(), zlib.toByteArray());
        Files.write(new File(folder, dictionary + "Ofst").toPath(), ByteBuffer.allocate(8).putInt(0).putInt(zlib.size()).array());
    }
}
