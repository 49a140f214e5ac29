package lksd.BART;

import android.view.View;

public class SettingView extends View {
    public SettingView(BART arg0) {
        super(arg0);
    }

    public void finishRequestWriteAccess() {
    }
}
