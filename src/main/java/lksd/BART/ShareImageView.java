package lksd.BART;

import android.net.Uri;
import android.view.View;

public class ShareImageView extends View {
    public ShareImageView(BART arg0, Version arg1, String arg2, int arg3, int arg4) {
        super(arg0);
    }

    public void doSave() {
    }

    public void doSaveImage(Uri arg0) {
    }

    public void doShare() {
    }

    public void setBackgroundImage(Uri arg0) {
    }
}
