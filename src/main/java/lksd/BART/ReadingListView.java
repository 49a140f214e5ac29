package lksd.BART;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The yearly reading schedule (BART.currentView 10): one row a day, with that day's readings from
 * the asset ReadingList.txt (one line a day, readings such as "Gen 1-3" separated by ";"). It opens
 * at today's row (the day of the year), which is marked in the title bar's colours. A tap on a
 * reading goes to its first chapter in the pane acted on, as "Go to Reference" does
 * (GetVerseView.goToRef); a reading the version does not hold gives a message. Opened by the main
 * menu and a long press on the reference; Back (BART.onKeyUp) leaves the text where it was; rebuilt
 * after a rotation (BART.onConfigurationChanged). Like HelpView, the constructor installs its own
 * view tree as the activity's content.
 */
public class ReadingListView extends View {
	private static final Pattern READING = Pattern.compile("^(\\S+) ([0-9]+)");

	private final BART bart;
	private final Version version;
	private final List<String[]> days = new ArrayList<>();
	private final int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1;

	public ReadingListView(BART bart) {
		super(bart);
		this.bart = bart;
		version = GetBookView.targetView().version;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(BART.assets.open("ReadingList.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = br.readLine()) != null; )
				days.add(line.trim().split("\\s*;\\s*"));
		} catch (IOException e) {
			BART.debug(ReadingListView.class.getName(), "Cannot read ReadingList.txt: " + e, Level.WARNING);
		}
		buildLayout();
	}

	private void buildLayout() {
		int pad = (int) (6 * getResources().getDisplayMetrics().density);
		LinearLayout layout = Theme.makeTitledLayout(bart, version.version + " - Daily Reading", pad);

		ListView listView = new ListView(bart);
		listView.setAdapter(new DayAdapter());
		layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		if (today < days.size())
			listView.setSelection(today);
		bart.setContentView(layout);
	}

	// Goes to the first chapter of a reading ("Gen 1-3" goes to Gen 1:1)
	private void goTo(String reading) {
		Matcher m = READING.matcher(reading);
		if (!m.find())
			return;
		String bk = m.group(1);
		int ch = Integer.parseInt(m.group(2));
		BART.debug(ReadingListView.class.getName() + " goTo", reading, Level.INFO);
		if (version.getVerseFromRef(bk + " " + ch + ":1") < 0) {
			BART.msg(bk + " " + ch + " is not in " + version.version);
			return;
		}
		GetVerseView.goToRef(bk, ch, 1);
	}

	// One row a day: "Day n" and its readings, each of which can be tapped
	private class DayAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return days.size();
		}

		@Override
		public Object getItem(int position) {
			return days.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int pad = (int) (6 * getResources().getDisplayMetrics().density);
			boolean marked = position == today;
			int color = marked ? Theme.colorTitleBarText : Theme.colorText;
			LinearLayout row = new LinearLayout(bart);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setPadding(pad, pad, pad, pad);
			if (marked)
				row.setBackgroundDrawable(Theme.makeTitleButtonDrawable());
			TextView day = new TextView(bart);
			day.setMinWidth(14 * pad);
			day.setTextColor(color);
			day.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * BART.verseListScaleFactor);
			day.setText("Day " + (position + 1) + (marked ? " (today)" : ""));
			row.addView(day);
			for (String reading : days.get(position)) {
				TextView r = new TextView(bart);
				r.setPadding(2 * pad, 0, 0, 0);
				r.setTextColor(color);
				r.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * BART.verseListScaleFactor);
				r.setText(reading);
				r.setOnClickListener(v -> goTo(reading));
				row.addView(r);
			}
			return row;
		}
	}
}
