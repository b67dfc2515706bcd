/*
 * Applies one filter choice to a shared list of buttons: each non-null button becomes selected and
 * activated exactly when it is the chosen one, and the chosen button is then recorded on the
 * search activity.
 */
package app.ui;

import android.widget.Button;

import com.albevo.wave_iptv.GlobalSearchActivity;

import java.util.List;
import java.util.function.Consumer;

/** Marks the chosen filter button of the global search as selected and the others as not. */
public final class FilterUpdater implements Consumer<Button> {
    public final GlobalSearchActivity activity;
    public final List<Button> buttons;
    public final int kind;

    public FilterUpdater(GlobalSearchActivity activity, List<Button> buttons, int kind) {
        this.activity = activity;
        this.buttons = buttons;
        this.kind = kind;
    }

    @Override
    public void accept(Button chosen) {
        for (Button button : buttons) {
            if (button != null) {
                // The comparison is by identity, so a chosen button that is not in the list leaves
                // every listed button deselected.
                button.setSelected(button == chosen);
                button.setActivated(button == chosen);
            }
        }
        activity.selectedFilterButton = chosen;
    }
}
