package app.ui;

import com.albevo.wave_iptv.PreferencesFragment;

/**
 * Kind 3: the premium state of the preferences page changed; its headers and switches follow.
 * Kinds 1 and 2: a manual restore succeeded or failed.
 */
public final class PreferenceUpdateTask implements Runnable {
    public final PreferencesFragment fragment;
    public final int kind;

    public PreferenceUpdateTask(PreferencesFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1 || kind == 2) {
            // The manual restore ended: 1 restored, 2 failed (the file is unreadable or no backup).
            if (fragment.dialog != null && fragment.dialog.isShowing()) fragment.dialog.dismiss();
            if (fragment.isAdded()) {
                android.widget.Toast.makeText(fragment.requireContext(), kind == 1 ? com.oscar.flix.R.string.restore_success_simple : com.oscar.flix.R.string.restore_failed, android.widget.Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (fragment.isAdded()) {
            fragment.updateSectionHeaders();
        }
    }
}
