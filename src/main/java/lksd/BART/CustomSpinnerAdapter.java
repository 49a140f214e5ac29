package lksd.BART;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The names of the verse lists, shown by the list selector of TagListView. BART.createNewList,
 * copyList and removeList add and remove names through it, so it holds the names themselves
 * (ArrayAdapter add/remove by String).
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {
    public CustomSpinnerAdapter(Context context, int resource, List<String> names) {
        super(context, resource, names);
    }

    // The closed selector sits on the title bar, so it takes the title bar's text colour
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(Theme.colorTitleBarText);
            ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, BART.spinnerTextSize);
        }
        return v;
    }
}
