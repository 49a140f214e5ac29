package lksd.BART;

public class VersionInfo {
    public VersionInfo(String arg0) {
    }

    public boolean bBook;

    public boolean bNewVerseFormat;
}
