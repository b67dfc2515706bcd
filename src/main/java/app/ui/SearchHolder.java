package app.ui;

/** One option row of a settings choice dialog (stream format, buffer preset): value, texts, selection. */
public final class SearchHolder {
    public final String value;
    public final String name;
    public final String description;
    public final String badgeText;
    public boolean isSelected;
    /** While set, focus changes leave the row's selected look alone. */
    public boolean selectionLocked;

    public SearchHolder(String value, String name, String description, String badgeText, boolean isSelected) {
        this.value = value;
        this.name = name;
        this.description = description;
        this.badgeText = badgeText;
        this.isSelected = isSelected;
    }
}
