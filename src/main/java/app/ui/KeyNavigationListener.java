/*
 * Key listener whose kind picks one policy: consume every key, pass up and down presses inside a
 * films grid to the activity, or consume only down presses. The last two policies act only on
 * ACTION_DOWN events and return false for key-up events, so those reach other handlers.
 */
package app.ui;

/**
 * Écouteur de touches.
 * Paramètre 'kind' :
 *   0 = consomme toutes les touches
 *   1 = navigation haut/bas dans une grille RecyclerView d'une FilmsActivity
 *   autre = consomme KEYCODE_DPAD_DOWN
 */
public final class KeyNavigationListener implements android.view.View.OnKeyListener {

    public final int kind;

    public KeyNavigationListener(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean onKey(android.view.View v, int keyCode, android.view.KeyEvent event) {
        switch (kind) {
            case 0:
                // Returns true for every key and action, so no other handler and no default focus
                // movement ever sees keys from this view.
                return true;
            case 1:
                if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) return false;
                androidx.recyclerview.widget.RecyclerView recyclerView = null;
                if (v.getParent() instanceof androidx.recyclerview.widget.RecyclerView) {
                    recyclerView = (androidx.recyclerview.widget.RecyclerView) v.getParent();
                }
                com.albevo.wave_iptv.FilmsActivity activity = null;
                if (v.getContext() instanceof com.albevo.wave_iptv.FilmsActivity) {
                    activity = (com.albevo.wave_iptv.FilmsActivity) v.getContext();
                }
                // Both the view's parent must be a RecyclerView and its context a FilmsActivity;
                // otherwise returning false lets normal focus search handle the key.
                if (recyclerView != null && activity != null) {
                    if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP || keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
                        // The activity's return value decides whether the key is consumed.
                        return activity.handleGridVerticalNavigation(recyclerView, keyCode);
                    }
                }
                return false;
            default:
                if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) return false;
                return keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN;
        }
    }
}
