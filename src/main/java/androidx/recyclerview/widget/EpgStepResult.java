package androidx.recyclerview.widget;

/**
 * App code (not RecyclerView): the outcome of one resumable EPG step of UpdateServiceLogic, with
 * the programmes parsed and inserted so far. An interrupted step can be resumed from parsed.
 */
public final class EpgStepResult {
    public final int parsed;
    public final int inserted;
    public final String message;
    public final boolean interrupted;
    public final boolean resumable;
    public final boolean success;

    public EpgStepResult(int parsed, int inserted, String message, boolean interrupted, boolean resumable) {
        this(parsed, inserted, message, interrupted, resumable, false);
    }

    private EpgStepResult(int parsed, int inserted, String message, boolean interrupted, boolean resumable, boolean success) {
        this.parsed = parsed;
        this.inserted = inserted;
        this.message = message;
        this.interrupted = interrupted;
        this.resumable = resumable;
        this.success = success;
    }

    /** A failed step that cannot be resumed. */
    public static EpgStepResult failed(String message) {
        return new EpgStepResult(0, 0, message, false, false, false);
    }

    /** A finished step. */
    public static EpgStepResult completed(int parsed, int inserted) {
        return new EpgStepResult(parsed, inserted, null, false, false, true);
    }
}
