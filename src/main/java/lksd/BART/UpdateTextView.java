package lksd.BART;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text of one row of the update list (layout custom_list_with_progressbar). The list's
 * adapter sets its text and colours; the row's clicks go to the ListView, not to this view.
 */
public class UpdateTextView extends TextView {
    public UpdateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
