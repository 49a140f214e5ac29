package lksd.BART;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The names of the verse lists, shown by the list selector.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {
    public CustomSpinnerAdapter(Context context, int resource, List<String> names) {
        super(context, resource, names);
    }
}
