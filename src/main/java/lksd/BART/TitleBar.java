package lksd.BART;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class TitleBar extends View {
    public TitleBar(Context arg0) {
        super(arg0);
    }

    public static TextView titleRef;

    public void recreateTitleBar() {
    }

    public void setListSelection() {
    }

    public void setVersionSelectButton(String arg0) {
    }
}
