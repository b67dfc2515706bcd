package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.albevo.wave_iptv.entity.FilmProgressEntity;
import com.oscar.flix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Film details: the film's data, and Watch playing its stream URL, resuming a saved position. */
@RunWith(RobolectricTestRunner.class)
public class FilmDetailsActivityTest {

    /** Opens the details of a film as the films browser does and presses Watch. */
    private static FilmDetailsActivity watch(VodFixture data, FilmEntity film) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilmDetailsActivity.class)
                .putExtra("selected_film", film).putExtra("filmId", film.id)
                .putExtra("userId", data.userId).putExtra("playlistId", data.playlistId);
        FilmDetailsActivity activity = Robolectric.buildActivity(FilmDetailsActivity.class, intent).setup().get();
        activity.findViewById(R.id.btnWatchMovie).performClick();
        VodFixture.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    @Test
    public void showsFilmAndWatchPlaysItsStream() throws Exception {
        VodFixture data = new VodFixture(RuntimeEnvironment.getApplication());
        FilmEntity film = data.film(101, "Alpha Film");
        FilmDetailsActivity details = watch(data, film);
        Intent play = shadowOf(details).getNextStartedActivity();

        assertEquals("Alpha Film", ((TextView) details.findViewById(R.id.tvFilmTitle)).getText().toString());
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(film.streamUrl, play.getStringExtra("videoUrl"));
        assertFalse(play.getBooleanExtra("should_resume", true));

        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        VodFixture.await(() -> player.player != null);
        assertEquals(film.streamUrl, player.player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void watchResumesSavedPositionUnlessWatched() throws Exception {
        VodFixture data = new VodFixture(RuntimeEnvironment.getApplication());
        FilmProgressEntity progress = new FilmProgressEntity();
        progress.userId = data.userId;
        progress.playlistId = data.playlistId;
        progress.filmId = 101;
        progress.progress = 60_000L;
        progress.duration = 5_400_000L;
        VodFixture.off(() -> { data.db.filmProgressDao().save(progress); return null; });
        Intent play = shadowOf(watch(data, data.film(101, "Alpha Film"))).getNextStartedActivity();
        assertTrue(play.getBooleanExtra("should_resume", false));
        assertEquals(60_000L, play.getLongExtra("start_position", 0L));

        progress.isWatched = true;
        VodFixture.off(() -> { data.db.filmProgressDao().save(progress); return null; });
        play = shadowOf(watch(data, data.film(101, "Alpha Film"))).getNextStartedActivity();
        assertFalse(play.getBooleanExtra("should_resume", true));
        assertEquals(0L, play.getLongExtra("start_position", -1L));
    }
}
