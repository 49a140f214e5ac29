package lksd.BART;

import android.view.View;
import android.widget.TextView;

public class SearchView extends View {
    public SearchView(BART arg0, boolean arg1, int arg2) {
        super(arg0);
    }

    public static int glossInx;

    public TextView textView;

    public static boolean concordanceExists(Version arg0) {
        return false;
    }

    public static void downloadConcordance(BART arg0, Version arg1) {
    }

    public void closeFiles() {
    }

    public void rebuildList() {
    }
}
