package lksd.BART;

/**
 * One row of the long-press context menu: its icon and its text.
 */
public class CtxMenuItemData {
    public int icon;
    public String text;

    public CtxMenuItemData() {
    }
}
