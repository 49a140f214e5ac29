package lksd.BART;

public class HeadingWord {
    public HeadingWord(Version arg0, int arg1, int arg2, short arg3, boolean arg4, int arg5) {
    }

    public String gloss;

    public int maxWidth;

    public int titleType;

    public String word;

    public int wordInx;

    public short x;

    public int y;

    public String getFullHeadingWord(Version arg0) {
        return null;
    }
}
