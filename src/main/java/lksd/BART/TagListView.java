package lksd.BART;

import android.view.View;
import android.widget.ListView;

public class TagListView extends View {
    public TagListView(BART arg0) {
        super(arg0);
    }

    public static ListView listView;

    public void rebuildList() {
    }
}
