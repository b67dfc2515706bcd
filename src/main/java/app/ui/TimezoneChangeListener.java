/*
 * Relays a time-zone change to the preferences page, refreshing its time-zone and catch-up offset
 * labels on the UI thread.
 */
package app.ui;

import com.albevo.wave_iptv.PreferencesFragment;

import app.util.TimeZoneChangeListener;

/** Kind 0: the preferences page shows the new time zone and catch-up offset. */
public final class TimezoneChangeListener implements TimeZoneChangeListener {
    public final PreferencesFragment fragment;
    public final int kind;

    public TimezoneChangeListener(PreferencesFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onTimeZoneChanged() {
        // A detached fragment has no activity. The change is then dropped, since there are no
        // views to redraw.
        if (fragment.getActivity() == null) return;
        // runOnUiThread runs the updates at once when already on the UI thread; otherwise it posts
        // them.
        fragment.getActivity().runOnUiThread(() -> {
            fragment.updateTimezoneText();
            fragment.updateCatchupOffsetText();
        });
    }
}
