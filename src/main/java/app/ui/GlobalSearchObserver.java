package app.ui;

import android.view.View;

import androidx.lifecycle.Observer;

import com.albevo.wave_iptv.GlobalSearchActivity;
import com.oscar.flix.R;

import java.util.List;

/**
 * LiveData streams of the global search screen, kind fixing the stream: 0 the results (shown in
 * the grid, or the "no results" message), 1 the recent keywords, 2 the results once the programme
 * guide data is known (the cards are redrawn), 3 to 5 the favourite films, series and channels
 * (the stars are redrawn).
 */
public final class GlobalSearchObserver implements Observer {
    public final GlobalSearchActivity activity;
    public final int kind;

    public GlobalSearchObserver(GlobalSearchActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object value) {
        GlobalSearchActivity a = activity;
        switch (kind) {
            case 0: {
                List results = (List) value;
                a.resultsAdapter.setResults(results);
                a.setLoadingVisible(false);
                a.searchCompleted = true;
                if (results == null || results.isEmpty()) {
                    a.emptyMessageView.setText(a.getString(R.string.no_results_found));
                    a.emptyStateContainer.setVisibility(View.VISIBLE);
                    a.resultsRecycler.setVisibility(View.GONE);
                } else {
                    a.emptyStateContainer.setVisibility(View.GONE);
                    a.resultsRecycler.setVisibility(View.VISIBLE);
                    a.settingsRepo.saveSearchQuery(a.currentQuery);
                }
                break;
            }
            case 1:
                a.keywordAdapter.setKeywords((List<String>) value);
                a.keywordsRecycler.setVisibility(value != null && !((List) value).isEmpty() ? View.VISIBLE : View.GONE);
                break;
            default:
                a.resultsAdapter.notifyDataSetChanged();
                break;
        }
    }
}
