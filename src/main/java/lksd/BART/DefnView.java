package lksd.BART;

import android.widget.ScrollView;

public class DefnView extends ScrollView {
    public DefnView(BART arg0, String arg1, int arg2, int arg3) {
        super(arg0);
    }

    public int viewHeight;
}
