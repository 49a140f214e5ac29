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
    }
}
