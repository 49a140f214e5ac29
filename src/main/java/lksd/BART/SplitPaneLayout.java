package lksd.BART;

import android.widget.LinearLayout;

public class SplitPaneLayout extends LinearLayout {
    public SplitPaneLayout(BART arg0) {
        super(arg0);
    }

    public void setSplitterPositionPercent(float arg0) {
    }

    public void setSplitterSize(int arg0) {
    }
}
