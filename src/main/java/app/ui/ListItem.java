package app.ui;

/** A row of the live player's channel history list: the clear-history header or a channel. */
public abstract class ListItem {
    /** The row's stable id. */
    public abstract long itemId();

    /** 0 for the clear-history header, 1 for a channel row. */
    public abstract int getViewType();
}
