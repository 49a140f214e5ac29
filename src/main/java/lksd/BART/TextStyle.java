package lksd.BART;

import android.graphics.Paint;
import android.graphics.Typeface;

public class TextStyle {
    public Typeface chapVerseTypeface;

    public Typeface mainTypeface;

    public static boolean isIntroHeader(int arg0) {
        return false;
    }

    public float getFontSize(int arg0) {
        return 0;
    }

    public Paint getPaint(int arg0) {
        return null;
    }

    public int getTitleLineHeight(int arg0) {
        return 0;
    }

    public Paint getTitlePaint(int arg0) {
        return null;
    }

    public void setGlossStyle(Version arg0) {
    }
}
