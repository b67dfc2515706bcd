package app.ui;

/** Told which option row of a settings choice dialog was picked. */
public interface TimezoneSelectListener {
    void onItemSelected(SearchHolder item);
}
