package app.ui;

/** Libellé associé à un index. */
public final class IndexedLabel {
    /**
     * Immutable pair; index and label are stored as given, without checks.
     */
    public final int index;
    public final String label;

    public IndexedLabel(int index, String label) {
        this.index = index;
        this.label = label;
    }
}
