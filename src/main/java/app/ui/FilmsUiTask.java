package app.ui;

import android.view.View;
import android.widget.Toast;

import com.albevo.wave_iptv.FilmsActivity;
import com.oscar.flix.R;

/**
 * Main-thread steps of the films screen, chosen by kind: 15, 18 and 19 reload the favourites after
 * their filter changed, 3, 4 and 6 reload the history after its filter changed, 2 reloads the
 * group counts, 7 reports a failed group load, 21 focuses the first group of the drawer, 29 reports
 * a missing session.
 */
public final class FilmsUiTask implements Runnable {
    public final FilmsActivity activity;
    public final int kind;

    public FilmsUiTask(FilmsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        FilmsActivity a = activity;
        switch (kind) {
            case 15:
            case 18:
            case 19:
                a.showFavorites();
                a.updatePositionText(0);
                break;
            case 3:
            case 4:
            case 6:
                a.showHistory();
                a.updatePositionText(0);
                break;
            case 2:
                a.loadGroupData();
                a.updateCount();
                break;
            case 7:
                Toast.makeText(a, a.getString(R.string.btn_erreur_lors_du_chargement_des_donnees), Toast.LENGTH_SHORT).show();
                break;
            case 21: {
                if (a.recyclerView != null && a.recyclerView.getLayoutManager() != null) {
                    View first = a.recyclerView.getLayoutManager().findViewByPosition(0);
                    if (first != null) {
                        first.requestFocus();
                    }
                }
                break;
            }
            default:
                Toast.makeText(a, a.getString(R.string.text_erreur_session_utilisateur), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
