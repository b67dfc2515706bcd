package app.remote;

import com.oscar.flix.R;

/** Remote keys of the live player whose action the user can choose. */
public enum FocusZone {
    /** OK pressed once. */
    ENTER_PRIMARY(R.string.remote_zone_enter_primary, FocusTarget.CONTROLS),
    /** OK pressed twice quickly. */
    ENTER_SECONDARY(R.string.remote_zone_enter_secondary, FocusTarget.INFO);

    public final int labelRes;
    public final FocusTarget defaultTarget;

    FocusZone(int labelRes, FocusTarget defaultTarget) {
        this.labelRes = labelRes;
        this.defaultTarget = defaultTarget;
    }
}
