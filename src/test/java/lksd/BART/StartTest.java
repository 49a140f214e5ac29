package lksd.BART;

import static org.junit.Assert.*;

import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnEmptyDevice() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        BART activity = Robolectric.buildActivity(BART.class).setup().get();
        assertNotNull(BART.root); System.out.println("ROOT " + BART.root + " need=" + BART.bNeedToFinishOnCreate);
        assertTrue(BART.root.isDirectory());
        assertTrue(new File(BART.root, "BART.opt").exists());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        ListView left = activity.findViewById(R.id.left_drawer_list);
        assertTrue(left.getAdapter().getCount() > 5);
    }
}
