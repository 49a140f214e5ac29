package lksd.BART;

import android.app.Activity;

public class BlueTooth extends Activity {
}
