/*
 * Holds the app's colours in static fields that screens read when they build their views.
 * readThemes fills the table of named themes, and setColorTheme copies one entry's five colours
 * into those fields. makeTitleButtonDrawable and makeTitledLayout read the fields at each call, so
 * views built before a theme change keep the old colours.
 */
package lksd.BART;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Colour themes: the colours of the text, its background and the title bars.
 */
public class Theme {
    /**
     * These defaults match the "Plain" entry, so the colours are set even before readThemes or
     * setColorTheme runs.
     */
    public static String colorTheme = "Plain";
    public static int colorBackground = 0xffffffff;
    public static int colorText = 0xff000000;
    public static int colorTitleBarText = 0xffffffff;
    public static int colorTitleBar = 0xff2a4d7a, colorTitleBarDark = 0xff17304f;

    // name -> background, text, title bar text, title bar, title bar (dark end)
    static Map<String, int[]> themes = new HashMap<>();

    public static void readThemes() {
        themes.put("Plain", new int[] {0xffffffff, 0xff000000, 0xffffffff, 0xff2a4d7a, 0xff17304f});
        themes.put("Greens", new int[] {0xffeef6e8, 0xff10300c, 0xffffffff, 0xff3f7a35, 0xff22481c});
        themes.put("Black", new int[] {0xff000000, 0xffffffff, 0xffffffff, 0xff404040, 0xff202020});
    }

    public static void setColorTheme(String name) {
        int[] colors = themes.get(name);
        // An unknown name returns without change, as does any name before readThemes fills the
        // map, and the previous theme's name and colours stay.
        if (colors == null) return;
        colorTheme = name;
        // The indexes follow the order given in the comment above themes, e.g. "Black" gives a
        // background of 0xff000000.
        colorBackground = colors[0];
        colorText = colors[1];
        colorTitleBarText = colors[2];
        colorTitleBar = colors[3];
        colorTitleBarDark = colors[4];
    }

    public static Drawable makeTitleButtonDrawable() {
        // The gradient runs from colorTitleBar at the top to colorTitleBarDark at the bottom.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {colorTitleBar, colorTitleBarDark});
    }

    // A screen's layout (OutlineNavigation, SearchView, VerseCompareView, GlossaryListView,
    // ReadingListView, BlueTooth): its title bar over the theme's background; the screen adds its
    // rows below
    public static LinearLayout makeTitledLayout(Context context, String title, int pad) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(colorBackground);
        TextView titleView = new TextView(context);
        titleView.setBackgroundDrawable(makeTitleButtonDrawable());
        titleView.setTextColor(colorTitleBarText);
        titleView.setTextSize(BART.titleBarTextSize);
        titleView.setPadding(pad, pad, pad, pad);
        titleView.setText(title);
        layout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }
}
