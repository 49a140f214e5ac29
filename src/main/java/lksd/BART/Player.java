package lksd.BART;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Plays a version's audio verse by verse; all static, as its callers use it.
 *
 * Where the audio is: BART.audioFileRoot (the AudioFolder preference, else the app's folder),
 * flat, like the versions. With A = BART.getAudioVersion(V) for a version V:
 * - one file a chapter, <A><book number, 2 digits><chapter, 3 digits>.mp3 (the book number as in
 *   the verse file, from 1), e.g. KJV01002.mp3 for Gen 2;
 * - the verse positions, BART.getAudioPositionFileName(A) (<A>.versePosn.bin): one big-endian int
 *   a verse of <V>Verse, in its order, the time in ms at which that verse starts in its chapter's
 *   file (-1: no audio for it). A verse lasts until the next verse of its chapter that has audio
 *   starts, the last one until its file ends; a combined verse's entries share one start.
 * Version sets bVersionHasAudio when the positions file is there.
 */
public class Player {
    public static MediaPlayer myMediaPlayer;

    /** The verse playing, or the last one played: an index into the verse file of version */
    public static int playingVerse;

    static Version version;         // the version whose audio plays (a pane's version)
    static int[] starts;            // its verse positions
    static String fileName;         // the chapter file the player holds
    static Version leader;          // the version whose verses follow each other (the upper pane's when two alternate)
    static int leaderVerse;
    private static Handler handler;

    // at the end of the playing verse, the next one
    private static final Runnable tick = () -> {
        int end = isPlaying() ? verseEnd() : -1;
        if (end >= 0 && myMediaPlayer.getCurrentPosition() >= end) verseEnded();
        else schedule();
    };

    /**
     * Plays from the start of verse vs (a combined verse from its first verse) at
     * BART.speed[BART.playerSpeed], then on to the end of its chapter (only that verse with
     * bPlayOne) and into the next chapter with bPlayNextChapterAutomatically. word is not used:
     * the positions are a verse's.
     */
    public static void startPlayingVerse(Version v, int vs, int word) {
        if (v == null || v.verseFile == null) return;
        Verse verse = Verse.getVerseFromCache(v, vs);
        if (verse.range < 0) vs += verse.range;
        // Alternating panes count the verses in the upper one, which plays each verse first
        if (v == follower()) {
            int upper = BART.mainView.version.getVerseFromRef(v.getRefFromVerse(vs));
            if (upper >= 0) {
                v = BART.mainView.version;
                vs = upper;
            }
        }
        BART.debug(Player.class.getName() + " startPlayingVerse", v.version + " " + v.getRefFromVerse(vs), Level.INFO);
        leader = v;
        leaderVerse = vs;
        play(v, vs);
    }

    /** Stops playing and keeps the place (playingVerse) */
    public static void stopVerse() {
        if (isPlaying()) myMediaPlayer.pause();
        changed();
    }

    /** Lets the player go (the app ends) */
    public static void stop() {
        if (myMediaPlayer != null) myMediaPlayer.release();
        myMediaPlayer = null;
        fileName = null;
        changed();
    }

    static boolean isPlaying() {
        return myMediaPlayer != null && myMediaPlayer.isPlaying();
    }

    /** The verse that MainView shows highlighted (playerHighlightMode "verse") while it plays */
    static boolean highlights(Version v, int vs) {
        return v == version && vs == playingVerse && "verse".equals(BART.playerHighlightMode) && isPlaying();
    }

    // With split screen and audio in both panes, the lower pane's version, which plays each
    // verse after the upper one (bPlayTwoWindowsAlternating); else null
    static Version follower() {
        Version upper = BART.mainView.version, lower = BART.mainViewLower.version;
        return BART.bPlayTwoWindowsAlternating && BART.bSplitLayout && upper.bVersionHasAudio && lower.bVersionHasAudio
                && !BART.getAudioVersion(upper.version).equals(BART.getAudioVersion(lower.version)) ? lower : null;
    }

    static File positionsFile(Version v) {
        return new File(BART.audioFileRoot, BART.getAudioPositionFileName(BART.getAudioVersion(v.version)));
    }

    // the version's verse positions, or null
    static int[] readStarts(Version v) {
        File f = positionsFile(v);
        if (!f.exists()) return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            int[] posn = new int[(int) (f.length() / 4)];
            for (int i = 0; i < posn.length; i++) posn[i] = in.readInt();
            return posn;
        } catch (IOException e) {
            BART.debug(Player.class.getName() + " readStarts", "IOException: " + f + " " + e.getMessage(), Level.SEVERE);
            return null;
        }
    }

    // the chapter file of verse vs when the verse has audio, else null
    static File audioFile(Version v, int vs, int[] posn) {
        if (posn == null || vs < 0 || vs >= posn.length || vs >= v.nbrVerses || posn[vs] < 0) return null;
        Verse verse = Verse.getVerseFromCache(v, vs);
        File f = new File(BART.audioFileRoot, String.format(Locale.US, "%s%02d%03d.mp3", BART.getAudioVersion(v.version), verse.bk, verse.ch));
        return f.exists() ? f : null;
    }

    // plays verse vs of v from its start; without audio for it, says so and stops
    static boolean play(Version v, int vs) {
        int[] posn = readStarts(v);
        File file = audioFile(v, vs, posn);
        if (file == null) {
            stopVerse();
            BART.msg("No audio for " + v.version + " " + v.getRefFromVerse(vs));
            return false;
        }
        try {
            if (myMediaPlayer == null) myMediaPlayer = new MediaPlayer();
            if (!file.getPath().equals(fileName)) {
                myMediaPlayer.reset();
                fileName = null;
                myMediaPlayer.setDataSource(file.getPath());
                myMediaPlayer.prepare();
                fileName = file.getPath();
                myMediaPlayer.setOnCompletionListener(mp -> verseEnded());
            }
            myMediaPlayer.seekTo(posn[vs]);
            myMediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            BART.debug(Player.class.getName() + " play", "Cannot play " + file + ": " + e, Level.SEVERE);
            stop();
            BART.msg("Unable to play " + file.getName());
            return false;
        }
        version = v;
        starts = posn;
        playingVerse = wordsOf(v, vs);
        if (v == leader) leaderVerse = playingVerse;
        setSpeed();
        changed();
        return true;
    }

    // the entry of a combined verse that holds its words (its last), which plays and shows for it
    static int wordsOf(Version v, int vs) {
        return vs + Math.max(0, Verse.getVerseFromCache(v, vs).range);
    }

    // where the playing verse ends in its file: the start of the next verse of its chapter that
    // has audio; -1 for the chapter's last (it ends with the file)
    static int verseEnd() {
        int i = nextWithAudio(version, starts, playingVerse + 1, playingVerse);
        return i < 0 ? -1 : starts[i];
    }

    // the first verse from vs on in the chapter of verse inChapter that has audio, or -1
    static int nextWithAudio(Version v, int[] posn, int vs, int inChapter) {
        if (posn == null) return -1;
        int end = v.chapToVerse[v.absVerseToAbsChap(inChapter) + 1];
        for (int i = vs; i < end && i < posn.length; i++)
            if (posn[i] >= 0) return i;
        return -1;
    }

    // The playing verse has ended: next the other pane's verse, the next verse, the next chapter
    static void verseEnded() {
        Version other = follower();
        if (other != null && other != leader && version == leader) {
            int vs = other.getVerseFromRef(leader.getRefFromVerse(leaderVerse));
            if (audioFile(other, vs, readStarts(other)) != null && play(other, vs)) return;
        }
        if (BART.bPlayOne) {
            stopVerse();
            return;
        }
        int[] posn = version == leader ? starts : readStarts(leader);
        int next = nextWithAudio(leader, posn, leaderVerse + 1, leaderVerse);
        if (next >= 0 && version == leader && isPlaying()) {
            // the file goes on with the next verse
            playingVerse = leaderVerse = wordsOf(leader, next);
            changed();
            return;
        }
        int chap = leader.absVerseToAbsChap(leaderVerse);
        if (next < 0 && BART.bPlayNextChapterAutomatically && chap + 2 < leader.chapToVerse.length) {
            next = nextWithAudio(leader, posn, leader.chapToVerse[chap + 1], leader.chapToVerse[chap + 1]);
            if (next < 0) next = leader.chapToVerse[chap + 1];
        }
        if (next < 0) {
            stopVerse();
            return;
        }
        leaderVerse = next;
        play(leader, next);
    }

    // The playing version's verse before (-1) or after (1) the one playing, or last played,
    // plays (PlayerBar's buttons)
    static void step(int dir) {
        Version v = leader != null ? leader : TitleBar.activeView().version;
        int vs = leader != null ? leaderVerse : playingVerse;
        Verse verse = Verse.getVerseFromCache(v, vs);
        // over the other entries of a combined verse
        if (dir < 0 && verse.range < 0) vs += verse.range;
        if (dir > 0 && verse.range > 0) vs += verse.range;
        if (vs + dir >= 0 && vs + dir < v.nbrVerses) startPlayingVerse(v, vs + dir, 0);
    }

    // BART.speed[BART.playerSpeed] on the audio playing (PlayerBar's speed bar)
    static void setSpeed() {
        if (isPlaying() && BART.bUsePlaybackSpeedBar)
            myMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(BART.speed[BART.playerSpeed]));
        schedule();
    }

    /**
     * Setting verse positions (bSettingPositions, PlayerBar's Set button): the verse after the one
     * playing starts now. Its time goes into the positions file, and it becomes the verse playing;
     * verses move on only so while positions are set.
     */
    static void setNextVerseStart() {
        if (!isPlaying() || version == null) return;
        int next = playingVerse + 1;
        if (next >= version.nbrVerses || next >= starts.length || version.absVerseToAbsChap(next) != version.absVerseToAbsChap(playingVerse)) return;
        int range = Math.max(0, Verse.getVerseFromCache(version, next).range);
        int time = myMediaPlayer.getCurrentPosition();
        try (RandomAccessFile f = new RandomAccessFile(positionsFile(version), "rw")) {
            for (int i = next; i <= next + range && i < starts.length; i++) {
                starts[i] = time;
                f.seek(4L * i);
                f.writeInt(time);
            }
        } catch (IOException e) {
            BART.debug(Player.class.getName() + " setNextVerseStart", "IOException: " + e.getMessage(), Level.SEVERE);
            BART.msg("Unable to save the verse positions");
        }
        BART.debug(Player.class.getName() + " setNextVerseStart", version.getRefFromVerse(next) + " starts at " + time, Level.INFO);
        playingVerse = Math.min(next + range, starts.length - 1);
        if (version == leader) leaderVerse = playingVerse;
        changed();
    }

    // waits for the end of the playing verse (at the speed it plays)
    static void schedule() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.removeCallbacks(tick);
        int end = isPlaying() && !BART.bSettingPositions ? verseEnd() : -1;
        if (end >= 0) {
            float speed = BART.bUsePlaybackSpeedBar ? BART.speed[BART.playerSpeed] : 1;
            // a seek to the verse may not have been made yet
            int at = Math.max(myMediaPlayer.getCurrentPosition(), starts[playingVerse]);
            handler.postDelayed(tick, Math.max(20, (long) ((end - at) / speed)));
        }
    }

    // Shows what plays: the verse highlighted and scrolled to (bSyncVerse), the screen kept on
    // (bKeepAwakeWhilePlaying), the player bar; and waits for the verse's end
    static void changed() {
        boolean playing = isPlaying();
        schedule();
        BART app = BART.BARTActivity;
        if (app == null || BART.mainView == null) return;
        if (playing && BART.bKeepAwakeWhilePlaying) app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else app.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (playing && BART.bSyncVerse && version.mainView != null) {
            Verse v = Verse.getVerseFromCache(version, playingVerse);
            version.mainView.tryGoToRef(version.getRefFromVerse(playingVerse).substring(0, 3), v.ch, v.vs);
            version.mainView.reDraw();
        }
        BART.mainView.invalidate();
        if (BART.mainViewLower != null) BART.mainViewLower.invalidate();
        if (BART.playerBar != null) BART.playerBar.update();
    }
}
