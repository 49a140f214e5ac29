/*
 * Checks the audio player on the sample KJV, which has audio, and WEB, which has none. Before each
 * test the statics of BART and Player are reset, both versions and options placing Gen 1:2 at the
 * top are written, and the app is started. The tests send touches and keys, then read Player's
 * statics, the main view's drawing and the saved BART.opt file. They cover a double tap that plays
 * a verse, the move to the next verse and chapter, Space stopping play, the player bar from the
 * View menu, the speed kept across a restart, and Set recording verse starts.
 */
package lksd.BART;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import stubs.SampleVersions;

/**
 * Audio on the sample KJV (Gen 1 and 2 have it, WEB none), through BART: a double tap plays a
 * verse and the verses move on as time passes, the player bar and its speed, the next chapter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest {
    MainView mv;

    @Before
    public void start() throws Exception {
        // BART and Player keep their state in statics, which outlive an activity
        BART.bLastTouchedMain = true;
        // Speed 3 differs from the 5 the speed test sets, and the nulls drop any player left by an
        // earlier test.
        BART.playerSpeed = 3;
        Player.myMediaPlayer = null;
        Player.fileName = null;
        SampleVersions.write(Device.appFolder(), "KJV", "WEB");
        Device.writeOptions("VersionNames=KJV,WEB", "Version=KJV", "CurrentVerse=Gen 1:2", "LastUpdate=" + System.currentTimeMillis());
        Device.start();
        mv = BART.mainView;
    }

    void touch(View v, int action, float x, float y) {
        // Down and event time are both now, so each call is its own event and taps are told apart
        // by their spacing.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void doubleTapPlaysTheVerseWhichMovesOnAsTimePassesAndSpaceStops() {
        assertTrue(mv.version.bVersionHasAudio);
        int v2 = mv.version.getVerseFromRef("Gen 1:2");
        // Gen 1:2 stands at the top
        for (int i = 0; i < 2; i++) {
            // Two taps 50 ms apart, at mid-width on the first line below the top margin, make a
            // double tap on the top verse, Gen 1:2.
            touch(mv, MotionEvent.ACTION_DOWN, mv.getWidth() / 2f, mv.marginTopBottom + mv.wordLineHeight / 2f);
            Device.idle(50);
            touch(mv, MotionEvent.ACTION_UP, mv.getWidth() / 2f, mv.marginTopBottom + mv.wordLineHeight / 2f);
            Device.idle(50);
        }
        assertTrue(Player.myMediaPlayer.isPlaying());
        assertEquals(v2, Player.playingVerse);

        // After 1000 ms of play the verse has moved on by one, which rests on the sample audio's
        // verse starts.
        Device.idle(1000);
        assertEquals(v2 + 1, Player.playingVerse);
        // the text has moved on to Gen 1:3, which is highlighted
        Device.settle();
        assertEquals(3, mv.curVerse);
        Bitmap bm = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
        mv.draw(new Canvas(bm));
        Word w = Word.getWordFromCache(mv.version, Verse.getVerseFromCache(mv.version, v2 + 1).firstWd, v2 + 1);
        // After settling, Gen 1:3 is at the top, so its first word sits at the top margin plus
        // w.y; a pixel just inside it that is not the background shows the highlight.
        assertNotEquals(Theme.colorBackground, bm.getPixel(w.x + 1, mv.marginTopBottom + w.y + 1));

        // Space stops the player but keeps the verse it reached.
        Device.key(KeyEvent.KEYCODE_SPACE);
        assertFalse(Player.myMediaPlayer.isPlaying());
        assertEquals(v2 + 1, Player.playingVerse);
    }

    @Test
    public void viewMenuShowsTheBarWhoseSpeedIsKeptAndWebHasNone() throws Exception {
        BART app = BART.BARTActivity;
        assertFalse(BART.playerBar.isShown());
        app.setViewMenu();
        // Row 3 of the View menu is Player Bar here, since KJV has audio.
        app.clickViewMenuItem(3);
        assertEquals("Player Bar", ((ObjectDrawerItem) app.mDrawerListLeft.getAdapter().getItem(3)).name);
        Device.settle();
        assertTrue(BART.playerBar.isShown());

        // a touch on the speed bar's sixth step
        View bar = PlayerBar.seekBarPlaySpeed;
        // Left padding plus five sixths of the track: a 640 px bar with 20 px padding on each side
        // gives 20 + 600 * 5 / 6 = 520.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 5 / 6f;
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        assertEquals(5, BART.playerSpeed);
        assertTrue(new String(Files.readAllBytes(new File(Device.appFolder(), "BART.opt").toPath())).contains("PlayerSpeed=5\n"));

        // after a restart; with SetPositions=true, Set marks where the next verse starts
        Device.controller.pause().stop().destroy();
        // SetPositions=true is added to the saved options, and the speed is set back to 3, so a
        // restored 5 can only come from the file.
        Files.write(new File(Device.appFolder(), "BART.opt").toPath(), "SetPositions=true\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        BART.playerSpeed = 3;
        app = Device.start();
        assertEquals(5, PlayerBar.seekBarPlaySpeed.getProgress());
        assertTrue(BART.playerBar.isShown());
        // Play starts from verse 0; after 500 ms, Set moves on to verse 1 and records its start,
        // so the recorded start falls between 500 and 1000.
        Player.playingVerse = 0;
        Device.key(KeyEvent.KEYCODE_SPACE);
        Device.idle(500);
        OutlineTest.find(BART.playerBar, Button.class, "Set").performClick();
        assertEquals(1, Player.playingVerse);
        int start = Player.readStarts(BART.mainView.version)[1];
        assertTrue(start + "", start > 500 && start < 1000);

        // on WEB the View menu has no player bar
        Device.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("WEB", BART.mainView.version.version);
        app.setViewMenu();
        assertEquals("Split Screen", ((ObjectDrawerItem) app.mDrawerListLeft.getAdapter().getItem(3)).name);
    }

    @Test
    public void theLastVerseGoesOnToTheNextChapter() {
        // Gen 1:3 is the last verse of Gen 1 here, so after its audio ends, playing moves on to
        // the file for chapter 2 and to Gen 2:1.
        Player.playingVerse = mv.version.getVerseFromRef("Gen 1:3");
        Device.key(KeyEvent.KEYCODE_SPACE);
        assertTrue(Player.fileName.endsWith("KJV01001.mp3"));
        Device.idle(1100);
        assertTrue(Player.myMediaPlayer.isPlaying());
        assertTrue(Player.fileName.endsWith("KJV01002.mp3"));
        assertEquals(mv.version.getVerseFromRef("Gen 2:1"), Player.playingVerse);
    }
}
