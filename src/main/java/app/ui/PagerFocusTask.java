package app.ui;

import com.albevo.wave_iptv.M3ULoadingActivity;

/**
 * After UP from the Load button moved into a page of M3ULoadingActivity: the Load button follows
 * the page's last field (kind 0 the Xtream page, 1 the URL page) when going down again.
 */
public final class PagerFocusTask implements Runnable {
    public final M3ULoadingActivity activity;
    public final int kind;

    public PagerFocusTask(M3ULoadingActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        android.view.View load = activity.findViewById(com.oscar.flix.R.id.btnLoad);
        if (load != null) {
            load.setNextFocusUpId(kind == 0 ? com.oscar.flix.R.id.editTextPassword : com.oscar.flix.R.id.editTextDirectUrl);
        }
    }
}
