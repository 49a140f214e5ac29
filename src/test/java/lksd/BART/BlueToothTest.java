/*
 * One Robolectric test of the drawer's Bluetooth Transfer for KJV. It starts the app, drains the
 * activities started at first start, clicks the drawer row and builds the BlueTooth activity from
 * the intent that was started. With the adapter off, a click on KJV only asks for Bluetooth to be
 * enabled. After RESULT_OK, an ACTION_SEND_MULTIPLE to the Bluetooth package carries one stream
 * per version file. Deleting the version while its list is shown makes the next click show a toast
 * and start nothing.
 */
package lksd.BART;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubs.SampleVersions;

/** Bluetooth Transfer: the menu's BlueTooth activity sends a version's files with the Bluetooth share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlueToothTest {
    @Test
    public void aVersionIsSentOnceBluetoothIsOnAndAVanishedOneGivesAMessage() throws Exception {
        BART.bLastTouchedMain = true;
        SampleVersions.write(Device.appFolder(), "KJV");
        Device.writeOptions("VersionNames=KJV", "Version=KJV", "CurrentVerse=Gen 1:1", "LastUpdate=" + System.currentTimeMillis());
        BART app = Device.start();
        Device.settle();
        while (shadowOf(app).getNextStartedActivity() != null) ;     // the first-start tutorial
        AboutVersionTest.click(app.mDrawerListLeft, "Bluetooth Transfer");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BlueTooth.class.getName(), started.getComponent().getClassName());
        Activity bt = Robolectric.buildActivity(BlueTooth.class, started).setup().get();
        ListView list = OutlineTest.find(bt.getWindow().getDecorView(), ListView.class, null);
        // Row 0 is the app itself and row 1 is KJV.
        assertEquals("BART app", list.getAdapter().getItem(0));
        assertTrue(list.getAdapter().getItem(1).toString().startsWith("KJV - "));

        // With the adapter off, the click has to go through the enable request first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        list.performItemClick(null, 1, 1);
        Intent enable = shadowOf(bt).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertNull("nothing is sent before Bluetooth is on", shadowOf(bt).getNextStartedActivity());
        // The adapter is turned on before the result comes back, as it would be on a device once
        // the user agrees.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(bt).receiveResult(enable, Activity.RESULT_OK, null);
        Intent send = shadowOf(bt).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(BlueTooth.BLUETOOTH_PACKAGE, send.getPackage());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One stream per file from versionFiles, so the app's own files (options, lists, log) are
        // not sent.
        assertEquals(VersionFileManagement.versionFiles(Device.appFolder(), "KJV").size(), files.size());
        // The toString of the URI list puts a comma after each element, so this matches a URI that
        // ends in the KJVVerse file.
        assertTrue(files.toString().contains("/Android/data/lksd.BART/KJVVerse,"));

        VersionFileManagement.deleteVersion(Device.appFolder(), "KJV");    // while the list shows it
        list.performItemClick(null, 1, 1);
        // Lets the click's posted work run so that the toast is shown.
        Device.idle(100);
        // deleteVersion removes KJVVersion.txt first, so the read fails before any file is sent.
        assertEquals("Unable to read KJVVersion.txt", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(bt).getNextStartedActivity());
    }
}
