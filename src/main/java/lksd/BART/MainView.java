package lksd.BART;

import android.content.Context;
import android.graphics.Matrix;
import android.view.View;

public class MainView extends View {
    public MainView(Context context) {
        super(context);
        version = new Version();
        version.mainView = this;
        textStyle = new TextStyle();
    }

    public static int[] hilightColors;

    public boolean bMainWindow;

    public int[] bookHeight;

    public boolean changedFontSize;

    public String curBookStr;

    public int curChap;

    public int curVerse;

    public int fnMarkerWidth;

    public int glossLineHeight;

    public String[] hilightColorNames;

    public InterDisplay interDisplay;

    public int interWordSpace;

    public float lastPercentExtraHeight;

    public int marginTopBottom;

    public float mScaleFactor;

    public int nbrFingers;

    public int parseLineHeight;

    public float percentExtraHeight;

    public boolean rebuildingFiles;

    public String ref;

    public int selectedWord;

    public boolean setVerse;

    public int strongsLineHeight;

    public TextStyle textStyle;

    public int totalHeight;

    public int totalLineHeight;

    public Matrix translate;

    public int translitLineHeight;

    public int[] verseHeight;

    public Version version;

    public int wordLineHeight;

    public int wordRootLineHeight;

    public void changeVersion(boolean arg0) {
    }

    public int getPosnOfVerse(int arg0) {
        return 0;
    }

    public int getVerseWordPosns(int arg0, int arg1) {
        return 0;
    }

    public int getVsAtPosn(int arg0) {
        return 0;
    }

    public void loadInterfaceFont() {
    }

    public void onAnimateMove(float arg0, float arg1, int arg2) {
    }

    public void onMove(float arg0, float arg1) {
    }

    public void reDraw() {
    }

    public void selectUnselectWord(int arg0, int arg1) {
    }

    public void setGaps() {
    }

    public void setHighlight(int arg0, int arg1, int arg2) {
    }

    public void tryGoToRef(String arg0, int arg1, int arg2) {
    }
}
