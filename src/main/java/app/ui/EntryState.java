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
    /** Parental lock of the group (group visibility list). */
    public boolean locked;

    // Names the group visibility adapter binds (timestamp is the group id, label its name).
    public String getName() { return label; }
    public int getItemCount() { return count; }
    public boolean isLocked() { return locked; }
    public boolean isVisible() { return visible; }
}
