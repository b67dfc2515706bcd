package app.ui;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Header of a collapsible section of the preferences page: opens or closes the section's content
 * and turns its arrow. index tells the sections apart (0 player, 1 history, 2 interface, 3 search,
 * 4 backup).
 */
public final class SectionToggleListener implements View.OnClickListener {
    public final LinearLayout content;
    public final View arrow;
    public final int index;

    public SectionToggleListener(LinearLayout content, View arrow, int index) {
        this.content = content;
        this.arrow = arrow;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        if (content == null) return;
        boolean open = content.getVisibility() != View.VISIBLE;
        content.setVisibility(open ? View.VISIBLE : View.GONE);
        if (arrow != null) {
            arrow.animate().rotation(open ? 180f : 0f).setDuration(200).start();
        }
    }
}
