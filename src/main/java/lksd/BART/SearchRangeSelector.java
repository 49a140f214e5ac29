package lksd.BART;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Chooses where the search looks (BART.currentView 9): the whole Bible, the Old or the New
 * Testament, or one book of the version. The choice is BART.searchRange ("All", "OT", "NT" or a
 * book code), saved as SearchRange=. Like Back (BART.onKeyUp 9), a choice returns to a new search
 * of BART.lastSearchArg.
 */
public class SearchRangeSelector extends View {
    private final BART bart;

    public SearchRangeSelector(BART bart) {
        super(bart);
        this.bart = bart;
        MainView mv = (!BART.bSplitLayout || BART.bLastTouchedMain) ? BART.mainView : BART.mainViewLower;
        Version version = mv.version;

        // Range codes and what the rows show; books without verses in this version are left out
        final ArrayList<String> codes = new ArrayList<>();
        ArrayList<String> rows = new ArrayList<>();
        codes.add("All");
        codes.add("OT");
        codes.add("NT");
        for (String c : codes) rows.add(rangeName(c));
        if (!version.bBook && version.book != null && version.bookToChap != null && version.chapToVerse != null) {
            for (int b = 0; b < version.book.length && b + 1 < version.bookToChap.length; b++) {
                if (version.chapToVerse[version.bookToChap[b]] == version.chapToVerse[version.bookToChap[b + 1]]) continue;
                codes.add(version.book[b]);
                Reference name = version.refBook.get(version.book[b].toUpperCase());
                rows.add(name != null && name.word != null && name.word.length() > 0 ? name.word : version.book[b]);
            }
        }

        LinearLayout layout = new LinearLayout(bart);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.colorBackground);
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        TextView title = new TextView(bart);
        title.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
        title.setTextColor(Theme.colorTitleBarText);
        title.setTextSize(BART.titleBarTextSize);
        title.setPadding(pad, pad, pad, pad);
        title.setText("Search in (now " + rangeName(BART.searchRange) + ")");
        layout.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ListView list = new ListView(bart);
        list.setAdapter(new ArrayAdapter<String>(bart, android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(Theme.colorText);
                return view;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            BART.searchRange = codes.get(position);
            BART.WriteOptions();
            bart.currView = new SearchView(bart, true, 0);
            bart.currentView = 4;
        });
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        bart.setContentView(layout);
    }

    // What a range code is called on the screen
    static String rangeName(String range) {
        if (range == null || "All".equals(range) || "".equals(range)) return "All";
        if ("OT".equals(range)) return "Old Testament";
        if ("NT".equals(range)) return "New Testament";
        return range;
    }
}
