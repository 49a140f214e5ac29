package lksd.BART;

import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The glossary screen (BART.currentView 15): every entry of the glossary of the version in the
 * pane touched last (the one FootnoteActivity shows from), in the glossary's order. A tap shows
 * the entry in FootnoteActivity as the word menu's "Definition for" (GestureListener action 11)
 * does; Back (BART.onKeyUp) returns to the text. Opened by the word menu's "List of definitions"
 * (action 12) and the main menu's "Glossary". Like OutlineNavigation, the constructor installs
 * its own view tree as the activity's content.
 */
public class GlossaryListView extends View {
    public GlossaryListView(BART bart) {
        super(bart);
        Version version = (BART.bLastTouchedMain ? BART.mainView : BART.mainViewLower).version;
        final List<String> names = version.glossary != null ? version.glossary.getFuzzyEntries("") : new ArrayList<>();
        int pad = (int) (6 * getResources().getDisplayMetrics().density);

        LinearLayout layout = Theme.makeTitledLayout(bart, version.version + " - Glossary", pad);

        ListView listView = new ListView(bart);
        listView.setAdapter(new ArrayAdapter<String>(bart, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTextColor(Theme.colorText);
                // The verse list scale is in pixels, as the text's (BART sets it from the display density)
                row.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * BART.verseListScaleFactor);
                return row;
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            GestureListener.footnoteType = false;
            GestureListener.glossaryWord = names.get(position);
            bart.startActivity(new Intent(bart, FootnoteActivity.class));
        });
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        bart.setContentView(layout);
    }
}
