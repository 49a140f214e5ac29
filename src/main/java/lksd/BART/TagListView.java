package lksd.BART;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;

/**
 * The verse-list editor (BART.currentView 7), opened by the "Edit list" footer of the verse-list
 * drawer, the title bar's long press on the list button, the keys L and T, and Back on the main
 * view (the History list). It shows the references of BART.currentList with their text, one
 * VerseListRow each, under a selector of the lists (a Spinner with a CustomSpinnerAdapter) and
 * the buttons New, Copy, Remove (Clear for History) and Sort, which call BART's own list methods
 * with the selector so that they can update it. A tap on a reference shows it in the pane the
 * editor acts on; the row's button removes it from the list, and the list is saved at once
 * (BART.writeVerseList). Back is handled by BART.onKeyUp. Like HelpView, the constructor builds
 * its own view tree and installs it as the activity's content.
 */
public class TagListView extends View {
    public static ListView listView;

    private final BART bart;
    private Spinner spinner;
    private CustomSpinnerAdapter spinnerAdapter;
    private Button removeButton;
    // The references shown: a copy of the current list, taken by showList
    private final ArrayList<String> refs = new ArrayList<>();
    private final RowAdapter rowAdapter = new RowAdapter();

    public TagListView(BART inBart) {
        super(inBart);
        bart = inBart;
        // The key T creates the screen without storing it; onConfigurationChanged needs it as
        // currView to rebuild it
        bart.currView = this;
        BART.debug(TagListView.class.getName(), "Editing list " + BART.currentList, Level.INFO);
        rebuildList();
    }

    // The pane the editor acts on: the one touched last, as for the list keys
    private static MainView targetView() {
        return (BART.bSplitLayout && !BART.bLastTouchedMain && BART.mainViewLower != null) ? BART.mainViewLower : BART.mainView;
    }

    /**
     * Builds the screen again from BART's lists, also after a change of orientation.
     */
    public void rebuildList() {
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(bart) {
            // The window gets its focus back when one of BART's list dialogs closes; History is
            // cleared without a change of the names, so the rows are read again then
            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                super.onWindowFocusChanged(hasWindowFocus);
                if (hasWindowFocus)
                    showList();
            }
        };
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.colorBackground);

        // Title and list selector on one bar
        LinearLayout bar = new LinearLayout(bart);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
        TextView title = new TextView(bart);
        title.setTextColor(Theme.colorTitleBarText);
        title.setTextSize(BART.titleBarTextSize);
        title.setPadding(pad, pad, pad, pad);
        title.setText(BART.bBookApp ? "Reference List" : "Verse List");
        bar.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The names sorted as in the drawer; lists added later go at the end (BART.createNewList)
        ArrayList<String> names = new ArrayList<>(BART.tagList.keySet());
        Collections.sort(names);
        spinnerAdapter = new CustomSpinnerAdapter(bart, android.R.layout.simple_spinner_item, names);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = new Spinner(bart);
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(Math.max(0, names.indexOf(BART.currentList)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectList(spinnerAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        bar.addView(spinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(bart);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(button("New", v -> bart.createNewList(spinner)), weight());
        buttons.addView(button("Copy", v -> bart.copyList(spinner)), weight());
        removeButton = button("Remove", v -> bart.removeList(spinner));
        buttons.addView(removeButton, weight());
        buttons.addView(button("Sort", v -> {
            bart.sortList();
            showList();
        }), weight());
        layout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(bart);
        listView.setAdapter(rowAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> goTo(position));
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        showList();
        bart.setContentView(layout);
    }

    private Button button(String label, View.OnClickListener listener) {
        Button b = new Button(bart);
        b.setText(label);
        b.setAllCaps(false);
        b.setSingleLine(true);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, BART.titleBarTextSize * 0.8f);
        b.setOnClickListener(listener);
        return b;
    }

    private static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    // The list chosen with the selector becomes the current list, as in the drawer
    private void selectList(String name) {
        if (name != null && BART.tagList.containsKey(name) && !name.equals(BART.currentList)) {
            BART.debug(TagListView.class.getName() + " selectList", "Selected list " + name, Level.INFO);
            BART.currentList = name;
            // A list chosen here stays current: History is no longer borrowed (goTo)
            bart.prevTagList = "";
            bart.listIndex = 0;
            BART.titleBar.setListSelection();
            BART.WriteOptions();
            bart.bSetVerseListDrawerNeeded = true;
        }
        showList();
    }

    // Shows the current list's references and puts the selector on it
    void showList() {
        refs.clear();
        List<String> list = BART.tagList.get(BART.currentList);
        if (list != null)
            refs.addAll(list);
        rowAdapter.notifyDataSetChanged();
        int i = spinnerAdapter.getPosition(BART.currentList);
        if (i >= 0 && i != spinner.getSelectedItemPosition())
            spinner.setSelection(i);
        removeButton.setText("History".equals(BART.currentList) ? "Clear" : "Remove");
    }

    // Removes the reference at position from the current list and saves the list
    void removeRef(int position) {
        List<String> list = BART.tagList.get(BART.currentList);
        if (list == null || position >= refs.size())
            return;
        String ref = refs.get(position);
        BART.debug(TagListView.class.getName() + " removeRef", "Removing " + ref + " from " + BART.currentList, Level.INFO);
        // By position, as a list may hold a reference twice
        if (position < list.size() && ref.equals(list.get(position)))
            list.remove(position);
        else
            list.remove(ref);
        bart.writeVerseList(BART.currentList);
        showList();
    }

    /**
     * Shows the reference at position in the pane the editor acts on, as the list keys do
     * (BART.doNavigation): the position before is kept for Back, a reference of a book-type
     * version switches the pane to that version, and the list's position follows, so that the
     * next in the list comes after it. With the windows kept in step the other pane follows.
     */
    void goTo(int position) {
        if (position < 0 || position >= refs.size())
            return;
        String ref = refs.get(position);
        Matcher m = BART.refPattern.matcher(ref);
        if (!m.find()) {
            BART.debug(TagListView.class.getName() + " goTo", "Error: invalid reference " + ref, Level.SEVERE);
            return;
        }
        MainView mv = targetView();
        BART.debug(TagListView.class.getName() + " goTo", ref, Level.INFO);
        BART.saveCurrentPosn();
        String bk = m.group(1);
        if (!BARTData.isBibleBookAbbreviation(bk) && !bk.equals(mv.version.version)) {
            mv.version.version = bk;
            mv.version.setVersion();
            BART.navigationBar.setIcons(mv.version.bBook);
        }
        int ch = Integer.parseInt(m.group(2));
        int vs = Integer.parseInt(m.group(3));
        mv.tryGoToRef(bk, ch, vs);
        MainView other = mv == BART.mainView ? BART.mainViewLower : BART.mainView;
        if (BART.bSplitLayout && BART.bSyncWindows && other != null && !mv.version.bBook && !other.version.bBook)
            other.tryGoToRef(bk, ch, vs);
        // The History list shown by Back on the main view was only borrowed, as Back from here
        // gives it back (BART.onKeyUp case 7)
        if (!"".equals(bart.prevTagList)) {
            BART.currentList = bart.prevTagList;
            bart.prevTagList = "";
            BART.titleBar.setListSelection();
        }
        else
            bart.listIndex = position;
        bart.bSetVerseListDrawerNeeded = true;
        if (VerseListRow.otherVersion != null)
            VerseListRow.otherVersion.closeVersion();
        BART.returnToMainView();	// redraws the panes
        if (TitleBar.titleRef != null)
            TitleBar.titleRef.setText(mv.ref);
        BART.WriteOptions();
    }

    // One VerseListRow per reference
    private class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return refs.size();
        }

        @Override
        public Object getItem(int position) {
            return refs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VerseListRow row = convertView instanceof VerseListRow ? (VerseListRow) convertView : new VerseListRow(bart);
            row.setRef(refs.get(position), targetView());
            row.remove.setOnClickListener(v -> removeRef(position));
            return row;
        }
    }
}
