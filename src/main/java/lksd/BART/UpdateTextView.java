package lksd.BART;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class UpdateTextView extends TextView {
    public UpdateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
