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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.ui.SearchResult;

/** Global search: three characters find the matching films and channels, a filter narrows them, two search nothing. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchActivityTest {

    private static GlobalSearchActivity open() throws Exception {
        new VodFixture(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(GlobalSearchActivity.class).setup().get();
    }

    private static List<String> titles(GlobalSearchActivity activity) {
        List<String> titles = new ArrayList<>();
        for (Object result : activity.resultsAdapter.items) titles.add(((SearchResult) result).title);
        return titles;
    }

    @Test
    public void findsFilmsAndChannelsAndOpensFilm() throws Exception {
        GlobalSearchActivity activity = open();
        ((SearchView) activity.findViewById(R.id.globalSearchView)).setQuery("alph", true);
        VodFixture.await(() -> titles(activity).size() >= 2);
        List<String> found = titles(activity);
        assertTrue(found.toString(), found.contains("Alpha Film") && found.contains("Alphaville News"));
        assertEquals(2, found.size());

        activity.findViewById(R.id.filterMovies).performClick();
        VodFixture.await(() -> titles(activity).size() == 1);
        assertEquals("[Alpha Film]", titles(activity).toString());

        activity.resultsRecycler.measure(0, 0);
        activity.resultsRecycler.layout(0, 0, 1280, 720);
        activity.resultsRecycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilmDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getIntExtra("filmId", -1));
    }

    @Test
    public void channelResultPlaysItsStream() throws Exception {
        GlobalSearchActivity activity = open();
        ((SearchView) activity.findViewById(R.id.globalSearchView)).setQuery("News", true);
        VodFixture.await(() -> titles(activity).size() == 1);
        activity.resultsRecycler.measure(0, 0);
        activity.resultsRecycler.layout(0, 0, 1280, 720);
        activity.resultsRecycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity_TV.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/live/demo/secret/1001.ts", next.getStringExtra("videoUrl"));
    }

    @Test
    public void twoCharactersSearchNothing() throws Exception {
        GlobalSearchActivity activity = open();
        ((SearchView) activity.findViewById(R.id.globalSearchView)).setQuery("al", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0L, activity.activeSearchId);
        assertTrue(activity.resultsAdapter.items.isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingContainer).getVisibility());
    }
}
