package lksd.BART;

import android.view.View;

public class GetFirstLetterView extends View {
    public GetFirstLetterView(BART arg0) {
        super(arg0);
    }
}
