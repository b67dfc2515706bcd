package app.ui;

import android.util.Log;

import androidx.lifecycle.Observer;

/**
 * Observateurs de valeurs actives (profil, produit).
 */
public final class ActiveValueObserver implements Observer {

    /**
     * 0 ignores the value. Any other value is only logged, so neither action changes state.
     */
    public final int action;

    public ActiveValueObserver(int action) {
        this.action = action;
    }

    @Override
    public void onChanged(Object value) {
        switch (action) {
            case 0:
                // Aucune action sur la nouvelle valeur.
                return;
            default:
                Log.d("FadeMove", "Produit actif mis à jour: " + value);
                return;
        }
    }
}
