package lksd.BART;

import android.view.View;

public class OutlineNavigation extends View {
    public OutlineNavigation(BART arg0) {
        super(arg0);
    }
}
