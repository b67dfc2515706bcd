package app.ui;

import android.view.View;

import app.remote.FocusZone;

import java.util.EnumMap;

/**
 * One remote key on the mapping screen: its row views per zone, and whether focus should come
 * back to it after a refresh.
 */
public final class RemoteControlEntry {
    public final String zoneId;
    public final EnumMap<FocusZone, View> zoneViews = new EnumMap<>(FocusZone.class);
    public View fallbackView;
    public boolean focusRequested;

    public RemoteControlEntry(String zoneId) {
        this.zoneId = zoneId;
    }

    /** First registered view, used when neither the zone's view nor the fallback exist. */
    public View findFallbackView() {
        for (View view : zoneViews.values()) {
            if (view != null) return view;
        }
        return null;
    }
}
