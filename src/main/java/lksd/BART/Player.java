package lksd.BART;

import android.media.MediaPlayer;

public class Player {
    public static MediaPlayer myMediaPlayer;

    public static int playingVerse;

    public static void startPlayingVerse(Version arg0, int arg1, int arg2) {
    }

    public static void stop() {
    }

    public static void stopVerse() {
    }
}
