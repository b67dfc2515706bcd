package app.ui;

import app.remote.FocusTarget;
import app.remote.FocusZone;

/** One choosable action for one remote key. */
public final class MappingOption {
    public final FocusZone zone;
    public final FocusTarget target;

    public MappingOption(FocusZone zone, FocusTarget target) {
        this.zone = zone;
        this.target = target;
    }
}
