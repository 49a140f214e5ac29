package lksd.BART;

import android.app.Activity;

public class NoteActivity extends Activity {
    public static String ref;
}
