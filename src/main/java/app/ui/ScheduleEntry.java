package app.ui;

/** One playlist's auto-update time in the per-playlist schedule dialog. */
public final class ScheduleEntry {
    public boolean enabled;
    public int hour = 4;
    public int minute = 0;
}
