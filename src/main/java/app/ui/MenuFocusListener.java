package app.ui;

import android.view.View;
import android.widget.TextView;

import com.albevo.wave_iptv.FilmsActivity;

/**
 * Focus of the side menu entries: the menu expands with its labels when an entry takes focus and
 * collapses once focus has left every entry; the focused entry's indicator is shown.
 */
public final class MenuFocusListener implements View.OnFocusChangeListener {
    public final FilmsActivity activity;
    public final boolean[] expanded;
    public final TextView[] labels;
    public final View[] items;
    public final View[] indicators;

    public MenuFocusListener(FilmsActivity activity, boolean[] expanded, TextView[] labels, View[] items, View[] indicators) {
        this.activity = activity;
        this.expanded = expanded;
        this.labels = labels;
        this.items = items;
        this.indicators = indicators;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == view && indicators[i] != null) {
                indicators[i].setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        }
        if (hasFocus) {
            if (!expanded[0]) {
                expanded[0] = true;
                activity.animateMenuVisibility(true, labels, null);
            }
            return;
        }
        view.post(() -> {
            if (expanded[0] && !activity.isMenuItemFocused()) {
                expanded[0] = false;
                activity.animateMenuVisibility(false, labels, null);
            }
        });
    }
}
