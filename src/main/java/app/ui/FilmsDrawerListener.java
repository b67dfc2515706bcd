package app.ui;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.albevo.wave_iptv.FilmsActivity;

/** The groups drawer: opened, the chosen group takes focus; closed, focus returns to the grid. */
public final class FilmsDrawerListener extends DrawerLayout.SimpleDrawerListener {
    public final FilmsActivity activity;
    public final int kind;

    public FilmsDrawerListener(FilmsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        activity.scrollToSelectedItem();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if (!activity.isMenuItemFocused()) {
            activity.requestListFocus();
        }
    }
}
