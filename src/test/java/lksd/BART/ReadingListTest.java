/*
 * Checks the daily reading schedule on the sample KJV, starting at Mat 1:3. A long-press on the
 * title bar's reference opens the schedule, a list of 366 days that opens with today's row visible
 * and labelled. A reading whose first chapter is absent shows a toast and stays, one that is
 * present goes to that chapter, and Back returns to where the text was.
 */
package lksd.BART;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stubs.SampleVersions;

/** The daily reading schedule, through BART on the sample KJV (Gen 1-2, Mat 1, Jhn 1). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingListTest {
    // the reading i of day d (0-based) as its row shows it
    static TextView reading(ListView list, int d, int i) {
        // Child 0 of a day's row is its label and the readings follow, so i = -1 gives the label
        // and i = 0 the first reading.
        return (TextView) ((ViewGroup) list.getAdapter().getView(d, null, list)).getChildAt(i + 1);
    }

    @Test
    public void theScheduleOpensAtTodayAndAReadingGoesToItsFirstChapter() throws Exception {
        BART.bLastTouchedMain = true;
        BART.backArray.clear();
        SampleVersions.write(Device.appFolder(), "KJV");
        Device.writeOptions("VersionNames=KJV", "Version=KJV", "CurrentVerse=Mat 1:3", "LastUpdate=" + System.currentTimeMillis());
        BART app = Device.start();
        Device.settle();
        TitleBarTest.find(BART.titleBar, "Mat 1:3").performLongClick();
        Device.settle();
        assertEquals(10, app.currentView);
        ListView list = OutlineTest.find(app.getWindow().getDecorView(), ListView.class, null);
        assertEquals(366, list.getCount());
        // DAY_OF_YEAR counts from 1 and rows from 0, so 1 January is row 0, "Day 1 (today)".
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1;
        assertTrue(list.getFirstVisiblePosition() <= today && today <= list.getLastVisiblePosition());
        assertEquals("Day " + (today + 1) + " (today)", reading(list, today, -1).getText().toString());

        reading(list, 1, 0).performClick();     // Gen 4-6
        Device.settle();
        // Gen 4 is absent from the sample, so a toast names it and the schedule stays open.
        assertEquals("Gen 4 is not in KJV", ShadowToast.getTextOfLatestToast());
        assertEquals(10, app.currentView);
        reading(list, 0, 0).performClick();     // Gen 1-3
        Device.settle();
        assertEquals(0, app.currentView);
        assertEquals("Gen 1:1", TitleBar.titleRef.getText().toString());
        Device.key(KeyEvent.KEYCODE_BACK);
        assertEquals("Back goes to where the text was", "Mat 1:3", OutlineTest.ref(BART.mainView));
    }
}
