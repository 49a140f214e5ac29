package lksd.BART;

import android.view.View;

public class ReadingListView extends View {
    public ReadingListView(BART arg0) {
        super(arg0);
    }
}
