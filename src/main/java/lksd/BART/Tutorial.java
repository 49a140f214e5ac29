/*
 * Shows a fixed series of instruction panels one at a time in a view tree built in code, with
 * Previous and Next/Done buttons under them. panelNbr is static and onCreate does not reset it, so
 * the activity opens at whatever panel it holds. onCreate publishes the instance in
 * TutorialActivity and sets BART.TutorialRunning, and onDestroy clears both. showPanel clamps the
 * index and refreshes the title, text and button label; Done on the last panel finishes with
 * RESULT_OK.
 */
package lksd.BART;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tutorial shown at the first start and from the menu: one panel at a time (panelNbr) on how
 * the app is used, with buttons to the previous and next panel. BART tells the running tutorial
 * (TutorialActivity) when the screen turns.
 */
public class Tutorial extends Activity {
    public static int panelNbr;
    public static Tutorial TutorialActivity;

    static final String[] panels = {
            "The title bar shows the version and the reference. Tap the version to change it, the reference to go to another one, and the search icon to search.",
            "Tap a word to select the first word of a range. Long-click a word to select the last word of the range and perform an action.",
            "Swipe up or down to read on. Swipe left or right to switch between translations. Pinch or zoom to change the text size.",
            "Click with two fingers anywhere in the text to toggle split-window, with three fingers to hide or show the navigation bar.",
            "The menu (the M key, or the menu button) holds everything else: View options, verse lists, bookmarks, downloads of new translations and Help."};

    TextView title, text;
    Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TutorialActivity = this;
        BART.TutorialRunning = true;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.colorBackground);
        title = new TextView(this);
        title.setBackground(Theme.makeTitleButtonDrawable());
        title.setTextColor(Theme.colorTitleBarText);
        title.setTextSize(20);
        title.setPadding(20, 10, 20, 10);
        text = new TextView(this);
        text.setTextColor(Theme.colorText);
        text.setTextSize(18);
        text.setPadding(20, 20, 20, 20);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        Button previous = new Button(this);
        previous.setText("Previous");
        // On the first panel this passes -1, which showPanel clamps back to 0, so the tap leaves
        // the first panel showing.
        previous.setOnClickListener(v -> showPanel(panelNbr - 1));
        next = new Button(this);
        next.setOnClickListener(v -> {
            // With five panels, index 4 is the last: 4+1 is not below 5, so the tap finishes
            // instead of advancing.
            if (panelNbr + 1 < panels.length) showPanel(panelNbr + 1);
            else {
                setResult(RESULT_OK);
                finish();
            }
        });
        buttons.addView(previous);
        buttons.addView(next);
        layout.addView(title);
        // Zero height with weight 1 gives the text all the space left between the title and the
        // buttons.
        layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(buttons);
        setContentView(layout);
        // next must already exist here, because showPanel sets its label.
        showPanel(panelNbr);
    }

    void showPanel(int panel) {
        // Keeps the index within 0..panels.length-1: with five panels, 7 becomes 4 and -1 becomes
        // 0.
        panelNbr = Math.max(0, Math.min(panel, panels.length - 1));
        title.setText("Tutorial (" + (panelNbr + 1) + " of " + panels.length + ")");
        text.setText(panels[panelNbr]);
        next.setText(panelNbr + 1 < panels.length ? "Next" : "Done");
    }

    // the screen turned: the panel is shown again in the new size
    public void ConfigurationChanged() {
        showPanel(panelNbr);
    }

    @Override
    protected void onDestroy() {
        // Cleared here so BART no longer forwards screen turns to this finished activity.
        BART.TutorialRunning = false;
        TutorialActivity = null;
        super.onDestroy();
    }
}
