package app.ui;

/**
 * Plain mutable holder. Fields start at Java's zero, null and false.
 */
public final class EntryState {
    public long timestamp;
    public String label;
    public boolean visible;
    public boolean selected;
    public int count;
}
