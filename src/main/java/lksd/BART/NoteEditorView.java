package lksd.BART;

import android.view.View;

public class NoteEditorView extends View {
    public NoteEditorView(BART arg0, String arg1) {
        super(arg0);
    }

    public static void doCancel(String arg0) {
    }
}
