package lksd.BART;

public class Reference {
    public String word;

    public short[] wordGlyph;

    public short[] wordGlyphX;

    public short[] wordGlyphY;

    public short wordWidth;
}
