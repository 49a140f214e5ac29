package lksd.BART;

import android.view.View;

public class SearchRangeSelector extends View {
    public SearchRangeSelector(BART arg0) {
        super(arg0);
    }
}
