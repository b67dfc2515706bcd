package androidx.recyclerview.widget;

/**
 * App code (not RecyclerView): the outcome of one resumable EPG step of UpdateServiceLogic, with
 * the programmes parsed and inserted so far. An interrupted step can be resumed from parsed.
 */
public final class i0_2 {
    public final int parsed;
    public final int inserted;
    public final String message;
    public final boolean interrupted;
    public final boolean resumable;
    public final boolean success;

    public i0_2(int parsed, int inserted, String message, boolean interrupted, boolean resumable) {
        this(parsed, inserted, message, interrupted, resumable, false);
    }

    private i0_2(int parsed, int inserted, String message, boolean interrupted, boolean resumable, boolean success) {
        this.parsed = parsed;
        this.inserted = inserted;
        this.message = message;
        this.interrupted = interrupted;
        this.resumable = resumable;
        this.success = success;
    }

    /** A failed step that cannot be resumed. */
    public static i0_2 d(String message) {
        return new i0_2(0, 0, message, false, false, false);
    }

    /** A finished step. */
    public static i0_2 f(int parsed, int inserted) {
        return new i0_2(parsed, inserted, null, false, false, true);
    }
}
