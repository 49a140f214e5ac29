package lksd.BART;

public class Verse {
    public int bk;

    public boolean calculatedWordPositions;

    public int ch;

    public boolean firstInBook;

    public boolean firstInChap;

    public int firstWd;

    public int lastWd;

    public int range;

    public short startX;

    public int vs;

    public static void flushVerseCache(Version arg0) {
    }

    public static Verse getVerseFromCache(Version arg0, int arg1) {
        return null;
    }
}
