package app.ui;

import androidx.fragment.app.FragmentActivity;

import com.albevo.wave_iptv.PreferencesFragment;

/**
 * Deferred steps of the preferences page. 0: the premium state is known (or billing failed), so
 * the section headers and switches are brought up to date. 4: after a language change, the
 * activity is recreated so the new language applies.
 */
public final class DeferredAction implements Runnable {
    public final PreferencesFragment fragment;
    public final int action;

    public DeferredAction(PreferencesFragment fragment, int action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 4: {
                FragmentActivity activity = fragment.getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.recreate();
                }
                break;
            }
            default:
                fragment.updateSectionHeaders();
                break;
        }
    }
}
