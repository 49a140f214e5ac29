package lksd.BART;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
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

    // Shows the view as the content of a dialog-like activity at the bottom of the display, as
    // the dictionary screens are; a click on the text closes it with RESULT_OK.
    void showIn(Activity activity) {
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setScrollContainer(true);
        getChildAt(0).setOnClickListener(view -> {
            activity.setResult(Activity.RESULT_OK, new Intent());
            activity.finish();
        });
        WindowManager.LayoutParams wmlp = activity.getWindow().getAttributes();
        wmlp.y = activity.getWindowManager().getDefaultDisplay().getHeight();
        activity.getWindow().setAttributes(wmlp);
        activity.setContentView(this);
    }

    int viewWidth = 0;
    public int viewHeight = 0;
}
