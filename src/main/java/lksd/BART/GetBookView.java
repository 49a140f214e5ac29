package lksd.BART;

import android.view.View;

public class GetBookView extends View {
    public GetBookView(BART arg0) {
        super(arg0);
    }
}
