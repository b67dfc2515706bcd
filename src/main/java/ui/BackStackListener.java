package ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.albevo.wave_iptv.SettingsActivity;

/**
 * Back stack of the settings pages: after Back, the tag, title and menu item follow the page
 * that is shown again.
 */
public final class BackStackListener implements FragmentManager.OnBackStackChangedListener {
    public final SettingsActivity activity;

    public BackStackListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackStackChanged() {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(com.oscar.flix.R.id.settings_container);
        if (shown != null && shown.getTag() != null) {
            activity.onSectionShown(shown.getTag());
        }
    }
}
