package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.GlobalSearchActivity;

import java.util.List;
import java.util.function.Consumer;

/**
 * The page a search started by DeferredActionRunnable found. The search coordinator's listener
 * already shows it; this only notes it, or that it came for a search no longer current.
 */
public final class SearchResultConsumer implements Consumer {
    public final GlobalSearchActivity activity;
    public final long searchId;
    public final int kind;

    public SearchResultConsumer(GlobalSearchActivity activity, long searchId, int kind) {
        this.activity = activity;
        this.searchId = searchId;
        this.kind = kind;
    }

    @Override
    public final void accept(Object results) {
        int count = results instanceof List ? ((List) results).size() : 0;
        Log.d("GlobalSearchActivity", (activity.isCurrentSearch(searchId) ? "Résultats reçus: " : "Résultats périmés: ") + count + " (requestId=" + searchId + ")");
    }
}
