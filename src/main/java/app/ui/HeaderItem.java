package app.ui;

/** The clear-history row at the top of the channel history list. */
public final class HeaderItem extends ListItem {
    @Override
    public long itemId() {
        return -1L;
    }

    @Override
    public int getViewType() {
        return 0;
    }
}
