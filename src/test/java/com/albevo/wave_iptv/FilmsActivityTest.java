/*
 * Drives the films browser under Robolectric against rows seeded by VodFixture. Each test starts
 * the activity with the "films" content type and waits on its asynchronous loads through
 * TestApp.await before asserting. Titles are read either from the grid's bound views through
 * VodFixture.texts or from the adapter's items through titles(). The two premium tests grant a
 * lifetime entitlement on the BillingManager instance and clear it in a finally block, so the
 * grant is not left behind for later tests; the other tests run without it.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.billing.BillingManager;
import com.albevo.wave_iptv.entity.EpisodeProgressEntity;
import com.albevo.wave_iptv.entity.FilmProgressEntity;

/**
 * The films browser: a group's films with their titles, choosing one opens its details; the series menu switches to series;
 * paging; favourites and the history filter (premium features: the test sets the grant itself).
 */
@RunWith(RobolectricTestRunner.class)
public class FilmsActivityTest {

    /**
     * Constructs the default VodFixture and discards it before starting the activity, so the
     * activity reads what its constructor stored; tests that add rows of their own build the
     * fixture first and call the overload.
     */
    private static FilmsActivity open() throws Exception {
        return open(new VodFixture(RuntimeEnvironment.getApplication()));
    }

    /**
     * setup() runs the activity through create, start and resume before it is returned, so any
     * data must already be written when this is called.
     */
    private static FilmsActivity open(VodFixture data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilmsActivity.class)
                .putExtra("initialContentType", "films");
        return Robolectric.buildActivity(FilmsActivity.class, intent).setup().get();
    }

    @Test
    public void showsGroupFilmsAndOpensDetails() throws Exception {
        FilmsActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.rvFilmThumbnails);
        // The grid fills asynchronously, so the test waits for the second film before reading both
        // titles.
        TestApp.await(() -> VodFixture.texts(grid).contains("Beta Film"));

        List<String> titles = VodFixture.texts(grid);
        assertTrue(titles.toString(), titles.contains("Alpha Film") && titles.contains("Beta Film"));

        // Finds the card by its text rather than by grid position, since the order of the children
        // is not fixed here.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (VodFixture.texts(grid.getChildAt(i)).contains("Alpha Film")) grid.getChildAt(i).performClick();
        }
        // The details screen starts after the click is handled, so peekNextStartedActivity is
        // polled; it leaves the intent in place for getNextStartedActivity to take.
        TestApp.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilmDetailsActivity.class.getName(), next.getComponent().getClassName());
        // Alpha Film carries id 101 in the fixture; -1 is only the default when the extra is
        // missing.
        assertEquals(101, next.getIntExtra("filmId", -1));
    }

    @Test
    public void seriesMenuShowsSeries() throws Exception {
        FilmsActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.rvFilmThumbnails);
        TestApp.await(() -> VodFixture.texts(grid).contains("Beta Film"));

        // The series menu must replace the grid's contents: Harbour Lights appears and Beta Film
        // is gone.
        activity.findViewById(R.id.menuSeriesClickable).performClick();
        TestApp.await(() -> VodFixture.texts(grid).contains("Harbour Lights"));
        List<String> titles = VodFixture.texts(grid);
        assertTrue(titles.toString(), titles.contains("Harbour Lights") && !titles.contains("Beta Film"));
    }

    @Test
    public void scrollingLoadsTheNextPage() throws Exception {
        VodFixture data = new VodFixture(RuntimeEnvironment.getApplication());
        List<FilmEntity> more = new ArrayList<>();
        // Adds 60 films with ids 500 to 559, named Gamma 00 to Gamma 59; with the fixture's two
        // films the playlist holds 62.
        for (int i = 0; i < 60; i++) more.add(data.film(500 + i, String.format("Gamma %02d", i)));
        VodFixture.off(() -> { data.db.filmDao().insertAll(more); return null; });
        FilmsActivity activity = open(data);
        // The first page holds 50 of the 62 films.
        TestApp.await(() -> activity.adapter.getItemCount() == 50);
        RecyclerView grid = activity.findViewById(R.id.rvFilmThumbnails);
        // Scrolling far past the content reaches the last row of the first page, which brings in
        // the remaining 12 films (62 − 50).
        grid.scrollBy(0, 100_000); // to the end of the first page
        TestApp.await(() -> activity.adapter.getItemCount() == 62);
        assertEquals(62, activity.adapter.getItemCount());
    }

    @Test
    public void favouriteAndHistoryFilter() throws Exception {
        BillingManager billing = BillingManager.getInstance(RuntimeEnvironment.getApplication());
        // Redeems a lifetime entitlement, because the favourites and history menus used below need
        // premium.
        BillingManager.handleRedeem(billing, Collections.singletonMap("lifetime", true), null, "TEST", false);
        try {
            VodFixture data = new VodFixture(RuntimeEnvironment.getApplication());
            // Progress on film 102 with watch date 1000 puts that film in the history; the episode
            // below puts series 301 there with a later date.
            FilmProgressEntity film = new FilmProgressEntity();
            film.userId = data.userId;
            film.playlistId = data.playlistId;
            film.filmId = 102;
            film.progress = 60_000L;
            film.lastWatchedDate = 1_000L;
            EpisodeProgressEntity episode = new EpisodeProgressEntity();
            episode.userId = data.userId;
            episode.playlistId = data.playlistId;
            episode.serieId = "301";
            episode.episodeId = "3001";
            episode.lastWatchedDate = 2_000L; // the series was watched last: it comes first
            VodFixture.off(() -> {
                data.db.filmProgressDao().save(film);
                data.db.episodeProgressDao().insert(episode);
                return null;
            });
            FilmsActivity activity = open(data);
            // Two items means the fixture's two films are listed before any favourite is added.
            TestApp.await(() -> activity.adapter.getItemCount() == 2);
            // Adds film 101 to the favourites through the details screen's own button, the same
            // path a user takes, instead of writing the row directly.
            Intent details = new Intent(activity, FilmDetailsActivity.class).putExtra("selected_film", data.film(101, "Alpha Film"))
                    .putExtra("filmId", 101).putExtra("userId", data.userId).putExtra("playlistId", data.playlistId);
            FilmDetailsActivity filmDetails = Robolectric.buildActivity(FilmDetailsActivity.class, details).setup().get();
            filmDetails.findViewById(R.id.btnFavorite).performClick();
            // Polls the details screen's favorite flag until the asynchronous save has finished.
            TestApp.await(() -> filmDetails.favorite);

            activity.findViewById(R.id.menuFavorisClickable).performClick();
            TestApp.await(() -> titles(activity).equals("[Alpha Film]"));
            assertEquals("[Alpha Film]", titles(activity));
            activity.findViewById(R.id.btnClearAll).performClick(); // clearing the favourites keeps the films
            ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnConfirm).performClick();
            // Confirming empties the favourites list, while the films table still counts both
            // films for this profile and playlist.
            TestApp.await(() -> titles(activity).equals("[]"));
            assertEquals(2, (int) VodFixture.off(() -> data.db.filmDao().count(data.userId, data.playlistId)));

            activity.findViewById(R.id.menuHistoryClickable).performClick();
            // History orders by watch date, 2000 before 1000, so the series comes before Beta
            // Film; Alpha Film, favourited but never watched, is absent.
            TestApp.await(() -> titles(activity).equals("[Harbour Lights, Beta Film]"));
            assertEquals("[Harbour Lights, Beta Film]", titles(activity));
            // Choosing series in the filter dialog drops the film and leaves only Harbour Lights.
            activity.findViewById(R.id.btnFilter).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.filterSeries).performClick();
            TestApp.await(() -> titles(activity).equals("[Harbour Lights]"));
            assertEquals("[Harbour Lights]", titles(activity));
        } finally {
            // Revokes premium even when an assertion above fails.
            billing.clearPremium(true);
        }
    }

    @Test
    public void historyShowsItsFilterButton() throws Exception {
        BillingManager billing = BillingManager.getInstance(RuntimeEnvironment.getApplication());
        BillingManager.handleRedeem(billing, Collections.singletonMap("lifetime", true), null, "TEST", false);
        try {
            FilmsActivity activity = open();
            TestApp.await(() -> activity.adapter.getItemCount() == 2);
            activity.findViewById(R.id.menuHistoryClickable).performClick();
            // historyMode turns true asynchronously, so the filter button's visibility is checked
            // only after it does.
            TestApp.await(() -> activity.historyMode);
            assertTrue(activity.findViewById(R.id.btnFilter).isShown());
        } finally {
            billing.clearPremium(true);
        }
    }

    @Test
    public void cardMenuFavouriteButtonAddsTheFilmToFavourites() throws Exception {
        VodFixture data = new VodFixture(RuntimeEnvironment.getApplication());
        FilmsActivity activity = open(data);
        RecyclerView grid = activity.findViewById(R.id.rvFilmThumbnails);
        TestApp.await(() -> VodFixture.texts(grid).contains("Alpha Film"));
        View card = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (VodFixture.texts(grid.getChildAt(i)).contains("Alpha Film")) card = grid.getChildAt(i);
        }
        // A long click opens the card's popup, whose content view must hold exactly the
        // add-to-favourites label.
        card.performLongClick();
        View button = activity.adapter.popup.getContentView();
        // Waits until the button is enabled before reading and clicking it.
        TestApp.await(button::isEnabled);
        assertEquals("[" + activity.getString(R.string.text_ajouter_aux_favoris) + "]", VodFixture.texts(button).toString());
        button.performClick();
        TestApp.await(() -> !activity.adapter.popup.isShowing());
        // The popup can close before the favourite row is written, so the ids are polled up to 50
        // times at 100 ms, about five seconds in all.
        for (int i = 0; i < 50 && VodFixture.off(() -> data.db.movieFavoriteDao().getFavoriteIds(data.userId, data.playlistId)).isEmpty(); i++) Thread.sleep(100);
        assertEquals(Collections.singletonList(101), VodFixture.off(() -> data.db.movieFavoriteDao().getFavoriteIds(data.userId, data.playlistId)));
        // Once the popup is gone, focus must be back on the card that was long-pressed.
        assertTrue(card.hasFocus() || card.isFocused());
    }

    /**
     * Renders the adapter's items as a list string such as [Harbour Lights, Beta Film], naming
     * films and series alike through extractTitle.
     */
    private static String titles(FilmsActivity activity) {
        List<String> titles = new ArrayList<>();
        for (Object item : activity.adapter.items) titles.add(FilmsActivity.extractTitle(item));
        return titles.toString();
    }
}
