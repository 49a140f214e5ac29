package lksd.BART;

import android.view.View;

public class VerseCompareView extends View {
    public VerseCompareView(BART arg0, String arg1) {
        super(arg0);
    }

    public static int getNbrOfVersionsToCompare() {
        return 0;
    }

    public void closeDown() {
    }

    public void rebuildList() {
    }
}
