package app.ui;

import com.albevo.wave_iptv.PreferencesFragment;

/** Kind 3: the premium state of the preferences page changed; its headers and switches follow. */
public final class PreferenceUpdateTask implements Runnable {
    public final PreferencesFragment fragment;
    public final int kind;

    public PreferenceUpdateTask(PreferencesFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (fragment.isAdded()) {
            fragment.updateSectionHeaders();
        }
    }
}
