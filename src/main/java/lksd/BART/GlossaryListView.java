package lksd.BART;

import android.view.View;

public class GlossaryListView extends View {
    public GlossaryListView(BART arg0) {
        super(arg0);
    }
}
