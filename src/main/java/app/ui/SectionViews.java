/*
 * Tracks the views of one screen section, at most one per SectionType, plus a remembered focused
 * view, and picks the view that should take focus first.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.sections.SectionContext;
import app.ui.sections.SectionType;

import java.util.EnumMap;

public final class SectionViews {
    public boolean attached;
    /**
     * Keys are SectionType values, so putting a view under a type replaces any earlier view for
     * that type.
     */
    public final EnumMap viewsByType = new EnumMap(SectionType.class);
    public View focusedView;
    public final TextView titleView;
    public final SectionContext host;
    public final LinearLayout container;

    public SectionViews(SectionContext host, TextView titleView, LinearLayout container) {
        this.host = host;
        this.titleView = titleView;
        this.container = container;
        this.attached = false;
    }

    //Retourne la vue mémorisée, sinon la première vue de la section :
    public final View getFirstView() {
        View current = this.focusedView;
        if (current != null) {
            return current;
        }
        // Without a remembered view, the scan follows SectionType declaration order, so an earlier
        // type wins; with no views at all, the result is null.
        SectionType[] values = SectionType.values();
        for (SectionType sectionType : values) {
            View view = (View) this.viewsByType.get(sectionType);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
