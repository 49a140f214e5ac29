package lksd.BART;

import android.view.View;

public class GetVerseView extends View {
    public GetVerseView(BART arg0) {
        super(arg0);
    }
}
