package lksd.BART;

public class VerseListRow {
    public static Version otherVersion;
}
