package app.ui.sections;

import app.remote.FocusZone;

/** Identifies a section of the remote mapping screen: the remote key it edits. */
public final class SectionContext {
    public final FocusZone zone;

    public SectionContext(FocusZone zone) {
        this.zone = zone;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SectionContext && ((SectionContext) other).zone == zone;
    }

    @Override
    public int hashCode() {
        return zone.hashCode();
    }
}
