package lksd.BART;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test helper that plays the device: its storage (the app's folder Android/data/lksd.BART on the
 * external storage, where the app finds its options and versions) and the start of the app.
 */
public class Device {
    public static ActivityController<BART> controller;

    // the app's folder on the device's external storage; Android/data exists on every device
    public static File appFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/lksd.BART");
        folder.mkdirs();
        return folder;
    }

    // an options file as the app writes it, e.g. "VersionNames=KJV,WEB", "Version=KJV"
    public static void writeOptions(String... lines) throws IOException {
        try (FileWriter fw = new FileWriter(new File(appFolder(), "BART.opt"))) {
            for (String line : lines) fw.write(line + "\n");
        }
    }

    // starts the app as the launcher does and lets its delayed start-up work run
    public static BART start() {
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        // FileProvider keeps the folders it first saw, which were an earlier test's
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        controller = Robolectric.buildActivity(BART.class).setup();
        idle(2000);
        return controller.get();
    }

    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    // lets posted work run and draws a frame, as the screen does after each input
    public static void settle() {
        idle(100);
        View decor = controller.get().getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        idle(100);
    }

    // a key pressed and let go, with meta state if given (e.g. KeyEvent.META_SHIFT_ON), then the screen settles
    public static void key(int code, int... meta) {
        int m = meta.length > 0 ? meta[0] : 0;
        long t = SystemClock.uptimeMillis();
        controller.get().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, m));
        controller.get().dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, code, 0, m));
        settle();
    }
}
