/*
 * Runs one step of the films screen's history and menu switching, chosen by kind; any kind other
 * than 1 to 3 takes the loading branch. That branch queries the database on the calling thread,
 * gives each film or series its last watch time, sorts by it, then hands the finished list to the
 * main thread, where it replaces pendingItems and the grid's content unless the screen is
 * finishing or has left history mode meanwhile.
 */
package app.ui;

import android.view.View;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.entity.EpisodeProgressEntity;
import com.albevo.wave_iptv.entity.FilmProgressEntity;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Steps of the films screen's content switches, chosen by kind: 1 (Films chosen in the side menu)
 * switches to films, 2 empties the grid before the history arrives, 3 redraws the history cards,
 * 4 loads the history off the main thread (films and series watched, newest first, narrowed by the
 * history filter) and shows it.
 */
public final class RefreshRunnable implements Runnable {
    public final FilmsActivity activity;
    public final int kind;

    public RefreshRunnable(FilmsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        FilmsActivity a = activity;
        switch (kind) {
            case 1:
                a.startTitleTransition("films");
                break;
            case 2:
                a.adapter.setItems(new ArrayList());
                break;
            case 3:
                if (a.historyAdapter != null) {
                    a.historyAdapter.notifyDataSetChanged();
                }
                break;
            default: {
                // A user or playlist id of -1 means none is set; the list then stays empty and the
                // empty message is shown.
                long userId = a.countsStore.getUserId();
                long playlistId = a.countsStore.getPlaylistId();
                ArrayList items = new ArrayList();
                if (userId != -1L && playlistId != -1L) {
                    AppDatabase db = AppDatabase.getInstance(a.getApplicationContext());
                    // With no pending filter "all" is used: "series" skips films, "films" skips
                    // series, and any other value loads both.
                    String filter = a.pendingMessage != null ? a.pendingMessage : "all";
                    if (!"series".equals(filter)) {
                        items.addAll(db.filmDao().getWatchedFilms(userId, playlistId));
                    }
                    if (!"films".equals(filter)) {
                        items.addAll(db.serieDao().getWatchedSeries(userId, playlistId));
                    }
                    // Each title carries its last watch (a series: its episode watched last).
                    for (Object item : items) {
                        if (item instanceof FilmEntity) {
                            FilmEntity film = (FilmEntity) item;
                            FilmProgressEntity progress = db.filmProgressDao().getProgress(film.id, userId, playlistId);
                            film.lastWatchedAt = progress != null ? progress.lastWatchedDate : null;
                        } else {
                            SerieEntity serie = (SerieEntity) item;
                            // A series is looked up by its id as a string.
                            EpisodeProgressEntity progress = db.episodeProgressDao().findLastProgressOfSeason(userId, playlistId, String.valueOf(serie.id));
                            serie.lastWatchedAt = progress != null ? progress.lastWatchedDate : null;
                        }
                    }
                    // Newest watch first, titles never watched last: watch times 300 (film), 500
                    // (series) and none give the series, the film, then the unwatched one.
                    items.sort(Comparator.comparing((Object item) -> item instanceof FilmEntity ? ((FilmEntity) item).lastWatchedAt : ((SerieEntity) item).lastWatchedAt,
                            Comparator.nullsLast(Comparator.<Long>reverseOrder())));
                }
                a.runOnUiThread(() -> {
                    // The check runs on the main thread after loading, so a result that arrives
                    // after leaving history mode is dropped.
                    if (a.isFinishing() || !a.historyMode) {
                        return;
                    }
                    a.pendingItems.clear();
                    a.pendingItems.addAll(items);
                    // The whole history is one page, so the scroll position is set to its size and
                    // further loading is turned off.
                    a.pendingScrollPosition = items.size();
                    a.canLoadMore = false;
                    // The grid is put back on a.adapter if it was showing another one.
                    if (a.recyclerView2.getAdapter() != a.adapter) {
                        a.recyclerView2.setAdapter(a.adapter);
                    }
                    if (items.isEmpty()) {
                        a.adapter.setItems(new ArrayList());
                        a.showEmptyMessage("Historique de lecture");
                    } else {
                        a.emptyMessageText.setVisibility(View.GONE);
                        a.recyclerView2.setVisibility(View.VISIBLE);
                        a.updateList(items, true);
                    }
                    // Position text and clear button are refreshed whether or not the history is
                    // empty.
                    a.updatePositionText(0);
                    a.updateClearButton();
                });
                break;
            }
        }
    }
}
