package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.albevo.wave_iptv.GlobalSearchActivity;

/**
 * A filter button of the global search: 0 all, 1 movies, 2 series, 3 channels, 4 programmes.
 * The choice is kept as the default filter and the current query is searched again with it.
 */
public final class FilterClickListener implements View.OnClickListener {
    private static final String[] FILTERS = {"all", "movies", "series", "channels", "programs"};

    public final GlobalSearchActivity activity;
    public final FilterUpdater updater;
    public final int index;

    public FilterClickListener(GlobalSearchActivity activity, FilterUpdater updater, int index) {
        this.activity = activity;
        this.updater = updater;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        String filter = FILTERS[index];
        updater.accept((Button) view);
        if (filter.equals(activity.searchFilter)) {
            return;
        }
        activity.searchFilter = filter;
        activity.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit().putString("default_search_filter", filter).apply();
        if (activity.currentQuery != null && activity.currentQuery.length() >= 3) {
            activity.startSearch(activity.currentQuery);
        }
    }
}
