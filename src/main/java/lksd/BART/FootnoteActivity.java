package lksd.BART;

import android.app.Activity;

public class FootnoteActivity extends Activity {
}
