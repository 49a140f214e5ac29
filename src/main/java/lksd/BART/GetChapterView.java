package lksd.BART;

import android.view.View;

public class GetChapterView extends View {
    public GetChapterView(BART arg0) {
        super(arg0);
    }
}
