package app.ui;

import android.view.View;

import com.albevo.wave_iptv.RemoteControlMappingFragment;

import app.ui.sections.SectionType;

/**
 * Réapplication différée du focus dans une section de {@link RemoteControlMappingFragment}.
 */
public final class RemoteFocusRunnable implements Runnable {

    public final RemoteControlMappingFragment fragment;
    public final SectionViews holder;
    /** 0 = restaure le focus mémorisé de la section, sinon rafraîchit la section. */
    public final int action;

    public RemoteFocusRunnable(RemoteControlMappingFragment fragment, SectionViews holder, int action) {
        this.fragment = fragment;
        this.holder = holder;
        this.action = action;
    }

    @Override
    public void run() {
        if (action != 0) {
            fragment.refreshSection(holder, false);
            return;
        }
        // A focus request for a detached section is dropped.
        if (!holder.attached) return;
        // The last focused type is looked up per section host. With none recorded, the section's
        // remembered view is used, and the first view is the last resort.
        SectionType type = (SectionType) fragment.lastFocusedTypes.get(holder.host);
        View target;
        if (type == null) {
            target = holder.focusedView;
        } else {
            target = (View) holder.viewsByType.get(type);
        }
        // Valeur de repli : la première vue de la section.
        if (target == null) target = holder.getFirstView();
        if (target != null) target.requestFocus();
    }
}
