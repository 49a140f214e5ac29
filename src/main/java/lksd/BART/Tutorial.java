package lksd.BART;

import android.app.Activity;

public class Tutorial extends Activity {
    public static int panelNbr;

    public static Tutorial TutorialActivity;

    public void ConfigurationChanged() {
    }
}
