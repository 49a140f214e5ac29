package lksd.BART;

/**
 * One row of a drawer list: its icon, its label and, in the View menu, whether it is checked.
 */
public class ObjectDrawerItem {
    public int icon;
    public String name;
    public boolean checked = false;

    public ObjectDrawerItem(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }
}
