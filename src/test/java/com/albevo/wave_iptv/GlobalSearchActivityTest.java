/*
 * Drives the global search screen under Robolectric on the data VodFixture stores. Each test types
 * a query into the SearchView and submits it, then reads the SearchResult titles from the results
 * adapter. The filter views narrow those results, and choose() clicks one and returns the intent
 * the screen starts. The stream URL expected for channel and programme results uses the same
 * server, user name and password that the series test expects as the playlist's account.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.oscar.flix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.ui.SearchResult;
import app.util.AppUtils;

/**
 * Global search: three characters find the matching films, series, channels and programmes, a filter narrows them, two
 * search nothing; a result opens its film or series (with the playlist's server account) or plays its channel.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchActivityTest {

    private static GlobalSearchActivity open() throws Exception {
        // The fixture object is discarded; the activity reads only what its constructor stored.
        new VodFixture(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(GlobalSearchActivity.class).setup().get();
    }

    private static List<String> titles(GlobalSearchActivity activity) {
        List<String> titles = new ArrayList<>();
        for (Object result : activity.resultsAdapter.items) titles.add(((SearchResult) result).title);
        return titles;
    }

    /** Chooses the result at position and returns the screen that it starts. */
    private static Intent choose(GlobalSearchActivity activity, int position) throws InterruptedException {
        // Measuring and laying out the list at 1280×720 creates view holders for the visible
        // positions; without a layout, findViewHolderForAdapterPosition can return null.
        activity.resultsRecycler.measure(0, 0);
        activity.resultsRecycler.layout(0, 0, 1280, 720);
        activity.resultsRecycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Starting the next screen can lag the click, so the intent is polled before it is taken.
        TestApp.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void findsFilmsAndChannelsAndOpensFilm() throws Exception {
        GlobalSearchActivity activity = open();
        ((SearchView) activity.findViewById(R.id.globalSearchView)).setQuery("alph", true);
        // Waits for at least two results, then asserts exactly two: "alph" matches both the film
        // Alpha Film and the channel Alphaville News.
        TestApp.await(() -> titles(activity).size() >= 2);
        List<String> found = titles(activity);
        assertTrue(found.toString(), found.contains("Alpha Film") && found.contains("Alphaville News"));
        assertEquals(2, found.size());

        // The films filter narrows the same results to the film alone, which opens its details by
        // id 101.
        activity.findViewById(R.id.filterMovies).performClick();
        TestApp.await(() -> titles(activity).size() == 1);
        assertEquals("[Alpha Film]", titles(activity).toString());

        Intent next = choose(activity, 0);
        assertEquals(FilmDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getIntExtra("filmId", -1));
    }

    @Test
    public void channelResultPlaysItsStream() throws Exception {
        GlobalSearchActivity activity = open();
        ((SearchView) activity.findViewById(R.id.globalSearchView)).setQuery("News", true);
        // "News" matches a single result, the channel, which plays its stream in the TV player.
        TestApp.await(() -> titles(activity).size() == 1);
        Intent next = choose(activity, 0);
        assertEquals(VideoPlayerActivity_TV.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/live/demo/secret/1001.ts", next.getStringExtra("videoUrl"));
    }

    @Test
    public void seriesResultOpensWithThePlaylistsServerAccount() throws Exception {
        GlobalSearchActivity activity = open();
        ((SearchView) activity.findViewById(R.id.globalSearchView)).setQuery("harb", true);
        TestApp.await(() -> titles(activity).size() == 1);
        Intent next = choose(activity, 0);
        assertEquals(SerieDetailsActivity.class.getName(), next.getComponent().getClassName());
        // Joins the three extras with spaces so one assertion checks server, user name and
        // password together.
        assertEquals("http://127.0.0.1:9 demo secret",
                next.getStringExtra("serverUrl") + " " + next.getStringExtra("username") + " " + next.getStringExtra("password"));
    }

    @Test
    public void twoCharactersSearchNothing() throws Exception {
        GlobalSearchActivity activity = open();
        ((SearchView) activity.findViewById(R.id.globalSearchView)).setQuery("al", true);
        // Advances the main looper two seconds so that any delayed search would have run; with two
        // characters the search id stays 0, the results stay empty and the loading view is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0L, activity.activeSearchId);
        assertTrue(activity.resultsAdapter.items.isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingContainer).getVisibility());
    }

    @Test
    public void findsSeriesAndProgrammesAndAProgrammePlaysItsChannel() throws Exception {
        VodFixture data = new VodFixture(RuntimeEnvironment.getApplication());
        // XMLTV time pattern with a zone offset; the programme runs from now for one hour, so it
        // is airing while the search runs.
        SimpleDateFormat xmltv = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        EPGEntity programme = new EPGEntity();
        programme.channelId = data.playlistId;
        // The channel key alphaville.news ties this programme to the channel whose stream the
        // channel test also expects.
        programme.channelKey = "alphaville.news";
        programme.title = "Harbour Report";
        programme.startTime = xmltv.format(new Date());
        programme.stopTime = xmltv.format(new Date(System.currentTimeMillis() + 3_600_000L));
        VodFixture.off(() -> { AppUtils.importEpgEntries(data.db, Arrays.asList(programme), false, false); return null; });
        // Built directly rather than through open(), which would construct another VodFixture
        // after the programme import.
        GlobalSearchActivity activity = Robolectric.buildActivity(GlobalSearchActivity.class).setup().get();
        ((SearchView) activity.findViewById(R.id.globalSearchView)).setQuery("harb", true);
        // "harb" matches the series Harbour Lights and the programme Harbour Report, and nothing
        // else.
        TestApp.await(() -> titles(activity).size() >= 2);
        List<String> found = titles(activity);
        assertTrue(found.toString(), found.contains("Harbour Lights") && found.contains("Harbour Report"));
        assertEquals(2, found.size());

        // The programmes filter leaves only Harbour Report; choosing it plays its channel's
        // stream, stream 1001.
        activity.findViewById(R.id.filterPrograms).performClick();
        TestApp.await(() -> titles(activity).size() == 1);
        assertEquals("[Harbour Report]", titles(activity).toString());
        Intent next = choose(activity, 0);
        assertEquals(VideoPlayerActivity_TV.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/live/demo/secret/1001.ts", next.getStringExtra("videoUrl"));
    }
}
