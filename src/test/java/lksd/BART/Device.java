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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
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
        mediaDurations();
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

    // Robolectric's MediaPlayer plays a file (its clock runs, and it completes) once it is told the
    // file's length: each file that it is given gets the length read from its frames, as a device
    // plays it (a missing file fails to open)
    public static void mediaDurations() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field path = DataSource.class.getDeclaredField("dataSource");
                path.setAccessible(true);
                File file = new File((String) path.get(source));
                return file.isFile() ? new ShadowMediaPlayer.MediaInfo(mp3Millis(file), 0) : null;
            } catch (ReflectiveOperationException | IOException e) {
                return null;
            }
        });
    }

    // the length in ms of the MPEG-1 Layer III frames of a file, after its ID3v2 tag if it has one
    static int mp3Millis(File file) throws IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}, rates = {44100, 48000, 32000};
        int i = b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3'
                ? 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f)) : 0;
        long ms = 0;
        while (i + 4 <= b.length) {
            int bitrate = (b[i + 2] >> 4) & 15, rate = (b[i + 2] >> 2) & 3;
            if ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xfe) != 0xfa || bitrate == 0 || bitrate == 15 || rate == 3) {
                i++;    // no frame starts here
                continue;
            }
            ms += 1152_000_000L / rates[rate];      // in thousandths of a ms: 1152 samples
            i += 144_000 * kbps[bitrate] / rates[rate] + ((b[i + 2] >> 1) & 1);
        }
        return (int) (ms / 1000);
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
