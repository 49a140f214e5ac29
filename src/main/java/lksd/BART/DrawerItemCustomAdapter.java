/*
 * Adapter for the drawers' rows. getView reuses a recycled row or inflates layoutResourceId, then
 * fills its icon, label and check box from the ObjectDrawerItem at the same position in data.
 * SetChecked changes that array and tells the list to redraw.
 */
package lksd.BART;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the drawers: an icon and a label (listview_item_row_icon), or a label with a check box
 * (listview_item_row_checkbox, the View menu).
 */
public class DrawerItemCustomAdapter extends ArrayAdapter<ObjectDrawerItem> {
    Context mContext;
    int layoutResourceId;
    ObjectDrawerItem[] data;

    public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, ObjectDrawerItem[] data) {
        super(mContext, layoutResourceId, data);
        this.mContext = mContext;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    /**
     * Positions outside data are ignored. notifyDataSetChanged makes the visible rows bind again,
     * so the check box shows the new state.
     */
    public void SetChecked(int position, boolean bChecked) {
        if (position >= 0 && position < data.length) {
            data[position].checked = bChecked;
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;
        if (listItem == null)
            listItem = LayoutInflater.from(mContext).inflate(layoutResourceId, parent, false);

        ObjectDrawerItem item = data[position];
        ImageView imageViewIcon = listItem.findViewById(R.id.imageViewIcon);
        TextView textViewName = listItem.findViewById(R.id.textViewName);
        CheckBox checkBox = listItem.findViewById(R.id.checkBox);

        // A view that the inflated layout lacks comes back null, so the icon and the check box are
        // each set only when present.
        if (imageViewIcon != null) {
            // An icon of 0 hides the view with GONE, so the label takes its space. VISIBLE is set
            // again because a recycled row may have been hidden.
            if (item.icon > 0) {
                imageViewIcon.setImageResource(item.icon);
                imageViewIcon.setVisibility(View.VISIBLE);
            }
            else imageViewIcon.setVisibility(View.GONE);
        }
        textViewName.setText(item.name);
        if (checkBox != null) checkBox.setChecked(item.checked);
        return listItem;
    }
}
