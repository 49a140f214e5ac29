package lksd.BART;

import android.content.Context;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Scrolling view of a Strong's definition in plain text (DefnActivity), the plain-text twin of
 * BDBView. Its one child is the text, which DefnActivity makes clickable.
 */
public class DefnView extends ScrollView {
    public DefnView(Context context, String sText, int width, int height) {
        super(context);

        viewWidth = width;
        viewHeight = height;

        TextView tv = new TextView(context);
        tv.setText(sText);
        tv.setTextColor(Theme.colorText);
        tv.setTextSize(18);
        tv.setPadding(20, 20, 20, 20);
        addView(tv);

        setBackgroundColor(Theme.colorBackground);
    }

    int viewWidth = 0;
    public int viewHeight = 0;
}
