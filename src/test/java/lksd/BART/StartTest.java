/*
 * Starts BART on an empty app folder and checks that it creates its root folder and options file,
 * builds the main layout, and fills the left drawer menu, of which only the first two and last
 * three names are fixed.
 */
package lksd.BART;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnEmptyDeviceWithRootOptionsAndMainMenu() {
        // Nothing is written first, so BART must create the root folder and BART.opt itself.
        BART activity = Device.start();

        assertTrue(BART.root.isDirectory());
        assertTrue(new File(BART.root, "BART.opt").exists());
        assertNotNull(activity.findViewById(R.id.main_layout_with_toolbars));
        ListAdapter menu = ((ListView) activity.findViewById(R.id.left_drawer_list)).getAdapter();
        StringBuilder names = new StringBuilder();
        // Only ObjectDrawerItem rows count. Each name is followed by a comma, so startsWith and
        // endsWith match whole names, not prefixes.
        for (int i = 0; i < menu.getCount(); i++)
            if (menu.getItem(i) instanceof ObjectDrawerItem) names.append(((ObjectDrawerItem) menu.getItem(i)).name).append(',');
        assertTrue(names.toString(), names.toString().startsWith("Settings,Download New Translations,"));
        assertTrue(names.toString(), names.toString().endsWith("Help,Tutorial,Exit,"));
    }
}
