package lksd.BART;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

public class PlayerBar extends View {
    public PlayerBar(Context arg0) {
        super(arg0);
    }

    public static SeekBar seekBarPlaySpeed;
}
