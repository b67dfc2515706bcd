/*
 * Boolean check for whether work should go on. Kind 0 reads a ProgressListener and reports true
 * until it is cancelled. Any other kind reports a LoadM3UTask's running flag, so target must match
 * the kind or the cast fails.
 */
package update;

import java.util.function.BooleanSupplier;

import app.playlist.LoadM3UTask;

public final class StateCheck implements BooleanSupplier {
    public final int kind;
    public final Object target;

    public StateCheck(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (kind) {
        case 0:
            return !((ProgressListener) target).isCancelled();
        default:
            return ((LoadM3UTask) target).running;
        }
    }
}
