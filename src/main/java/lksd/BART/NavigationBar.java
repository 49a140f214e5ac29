package lksd.BART;

import android.content.Context;
import android.view.View;

public class NavigationBar extends View {
    public NavigationBar(Context arg0) {
        super(arg0);
    }

    public void setIcons(boolean arg0) {
    }
}
