/*
 * Runnable acting on one remote-control entry of the mapping fragment. Mode 0 calls refreshEntry
 * with false. Any other mode, when the entry has focusRequested set, picks a view and requests
 * focus on it.
 */
package app.ui;

import android.view.View;

import com.albevo.wave_iptv.RemoteControlMappingFragment;

import app.remote.FocusZone;

public final class RemoteControlFocusTask implements Runnable {

    public final int mode;
    public final RemoteControlMappingFragment fragment;
    public final RemoteControlEntry entry;

    public RemoteControlFocusTask(RemoteControlMappingFragment fragment,
                           RemoteControlEntry entry, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                fragment.refreshEntry(entry, false);
                break;
            default:
                RemoteControlMappingFragment fragment = this.fragment;
                fragment.getClass();
                RemoteControlEntry entry = this.entry;
                if (entry.focusRequested) {
                    // The view comes from the entry's zoneViews for the zone registered under its
                    // zoneId, or from its fallbackView when no zone is registered.
                    // findFallbackView is the last resort, and nothing is focused if that also
                    // gives null.
                    FocusZone zone = (FocusZone) fragment.zones.get(entry.zoneId);
                    View targetView;
                    if (zone == null) {
                        targetView = entry.fallbackView;
                    } else {
                        targetView = (View) entry.zoneViews.get(zone);
                    }

                    if (targetView == null) {
                        targetView = entry.findFallbackView();
                    }

                    if (targetView != null) {
                        targetView.requestFocus();
                    }
                }
                break;
        }
    }
}
