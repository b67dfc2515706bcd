/*
 * Exercises FilmDetailsActivity and VideoPlayerActivity on the data VodFixture writes, which
 * includes a user, a playlist and films. watch() opens the details screen with the extras the
 * films browser sends, presses Watch and waits for the player intent. Tests then either inspect
 * that intent or build the player from it. Tests that need network data start ProviderStandIn
 * servers for the provider and TMDB. Tests that play start a loopback ServerSocket that never
 * accepts, so playback neither loads nor fails. Premium is granted only in the related-panel test,
 * and cleared in its finally block.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.ui.CaptionStyleCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.entity.FilmProgressEntity;
import com.oscar.flix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.billing.BillingManager;
import app.net.ProviderStandIn;

/**
 * Film details: the film's data, completed by the provider (get_vod_info) and TMDB (stand-ins), and Watch playing its
 * stream URL, resuming a saved position; the player plays a film with 16-bit PCM audio to its end and marks the film
 * watched past the threshold, for good; its related-films panel lists the group's films (premium: the test sets the grant itself),
 * and for a free user its premium gate takes the remote.
 */
@RunWith(RobolectricTestRunner.class)
public class FilmDetailsActivityTest {

    /** Opens the details of a film as the films browser does and presses Watch. */
    private static FilmDetailsActivity watch(VodFixture data, FilmEntity film) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilmDetailsActivity.class)
                .putExtra("selected_film", film).putExtra("filmId", film.id)
                .putExtra("userId", data.userId).putExtra("playlistId", data.playlistId);
        // setup() takes the activity through create, start and resume, so Watch can be pressed at
        // once.
        FilmDetailsActivity activity = Robolectric.buildActivity(FilmDetailsActivity.class, intent).setup().get();
        activity.findViewById(R.id.btnWatchMovie).performClick();
        // peekNextStartedActivity leaves the intent in place, so callers can still take it with
        // getNextStartedActivity.
        TestApp.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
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
        // With no saved progress, the intent asks not to resume; the default true would come back
        // if the extra were missing.
        assertFalse(play.getBooleanExtra("should_resume", true));

        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        // The player is not ready right after setup, so the test waits for it before reading its
        // media item.
        TestApp.await(() -> player.player != null);
        assertEquals(film.streamUrl, player.player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void watchResumesSavedPositionUnlessWatched() throws Exception {
        VodFixture data = new VodFixture(RuntimeEnvironment.getApplication());
        FilmProgressEntity progress = new FilmProgressEntity();
        progress.userId = data.userId;
        progress.playlistId = data.playlistId;
        progress.filmId = 101;
        // Saves 60 000 ms of a 5 400 000 ms film, one minute of ninety, with the film not marked
        // watched.
        progress.progress = 60_000L;
        progress.duration = 5_400_000L;
        VodFixture.off(() -> { data.db.filmProgressDao().save(progress); return null; });
        Intent play = shadowOf(watch(data, data.film(101, "Alpha Film"))).getNextStartedActivity();
        assertTrue(play.getBooleanExtra("should_resume", false));
        // The saved position is passed as start_position, so the player resumes there.
        assertEquals(60_000L, play.getLongExtra("start_position", 0L));

        // Saving again with isWatched set replaces the progress, after which Watch no longer
        // resumes.
        progress.isWatched = true;
        VodFixture.off(() -> { data.db.filmProgressDao().save(progress); return null; });
        play = shadowOf(watch(data, data.film(101, "Alpha Film"))).getNextStartedActivity();
        assertFalse(play.getBooleanExtra("should_resume", true));
        // Getting 0 rather than the default -1 shows the extra is present and set to 0, not merely
        // absent.
        assertEquals(0L, play.getLongExtra("start_position", -1L));
    }

    @Test
    public void detailsJoinTheProviderAndTmdb() throws Exception {
        try (ProviderStandIn provider = new ProviderStandIn("stubs/provider/data");
             ProviderStandIn tmdb = new ProviderStandIn("stubs/tmdb/TmdbServer.java", "stubs/tmdb/data")) {
            // The TMDB server's URL is stored under tmdb_base_url in IPTVPrefs before the fixture
            // and the screen are built.
            RuntimeEnvironment.getApplication().getSharedPreferences("IPTVPrefs", 0).edit().putString("tmdb_base_url", tmdb.url).commit();
            VodFixture data = new VodFixture(RuntimeEnvironment.getApplication(), provider.url);
            FilmEntity film = data.film(201, "The Long Chase");
            film.plot = null; // no TMDB id nor plot in the database: the provider gives both
            VodFixture.off(() -> { data.db.filmDao().insertAll(Arrays.asList(film)); return null; });
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilmDetailsActivity.class)
                    .putExtra("selected_film", film).putExtra("filmId", film.id)
                    .putExtra("userId", data.userId).putExtra("playlistId", data.playlistId)
                    .putExtra("serverUrl", provider.url).putExtra("username", "demo").putExtra("password", "secret");
            FilmDetailsActivity details = Robolectric.buildActivity(FilmDetailsActivity.class, intent).setup().get();
            TextView director = details.findViewById(R.id.tvDirector);
            // The extra details arrive after the screen is shown, so the test waits until the
            // director from the servers appears.
            TestApp.await(() -> "Mara Quint".equals(director.getText().toString()));

            assertEquals("The Long Chase", ((TextView) details.findViewById(R.id.tvFilmTitle)).getText().toString());
            assertEquals("Mara Quint", director.getText().toString());
            assertEquals("Leo Varga, Ines Holt, Sam Oduya", ((TextView) details.findViewById(R.id.tvCast)).getText().toString());
            // The TMDB id 9201 comes from the provider's film info, since the film row holds none.
            assertEquals("9201", details.tmdbId);
            // The plot the provider sent has also been written back to the film row in the
            // database.
            assertEquals("A courier crosses the city before dawn.",
                    VodFixture.off(() -> data.db.filmDao().getFilmInSession(201, data.playlistId, data.userId)).plot);
        }
    }

    @Test
    public void passingTheWatchedThresholdMarksTheFilmWatched() throws Exception {
        VodFixture data = new VodFixture(RuntimeEnvironment.getApplication());
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The film's URL gets no answer, so that no load error comes between the player and its silent source.
            FilmEntity film = data.film(101, "Alpha Film");
            // The URL points at the socket that is never accepted, so the player waits on it
            // without an error.
            film.streamUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/movie/demo/secret/101.mp4";
            VodFixture.off(() -> { data.db.filmDao().update(film); return null; });
            // Played past the threshold, then again from the start for 10 s: the film stays watched.
            for (long position : new long[]{96_000L, 10_000L}) {
                ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                        shadowOf(watch(data, film)).getNextStartedActivity()).setup();
                // The player loads film after setup. Its watched flag is false on the first pass
                // and true on the second, after the 96 s pass has saved it.
                TestApp.await(() -> controller.get().film != null);
                assertEquals(position == 10_000L, controller.get().film.watched);
                // playSilence plays up to the given position, and pausing then saves the progress.
                VodFixture.playSilence(controller.get(), position);
                controller.pause();
                FilmProgressEntity[] saved = {null};
                // Polls up to 50 times, 100 ms apart, about 5 s in all. On the second pass the row
                // still holds the first pass's progress, near 96 000 ms, which is above 10 000 + 5
                // 000, so the loop waits until the 10 s save replaces it.
                for (int i = 0; i < 50 && (saved[0] == null || saved[0].progress > position + 5_000L); i++, Thread.sleep(100)) {
                    saved[0] = VodFixture.off(() -> data.db.filmProgressDao().getProgress(101, data.userId, data.playlistId));
                }
                // Both passes must leave isWatched true, including the replay that stopped at 10
                // s.
                assertTrue(saved[0] != null && saved[0].isWatched);
            }
        }
    }

    @Test
    public void filmWithPcmAudioPlaysToItsEnd() throws Exception {
        VodFixture data = new VodFixture(RuntimeEnvironment.getApplication());
        FilmEntity film = data.film(101, "Alpha Film");
        film.streamUrl = FilmDetailsActivityTest.class.getResource("/film.wav").toString(); // 1 s of 16-bit PCM
        VodFixture.off(() -> { data.db.filmDao().update(film); return null; });
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(watch(data, film)).getNextStartedActivity()).setup().get();
        // The player finishes itself when the stream ends; a null toast means no playback error
        // was shown.
        TestApp.await(player::isFinishing);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertTrue(VodFixture.off(() -> data.db.filmProgressDao().getProgress(101, data.userId, data.playlistId)).isWatched);
    }

    @Test
    public void relatedPanelListsTheGroupsFilmsByTitle() throws Exception {
        BillingManager billing = BillingManager.getInstance(RuntimeEnvironment.getApplication());
        // Grants lifetime premium directly through handleRedeem with the code TEST, so the related
        // panel is not gated.
        BillingManager.handleRedeem(billing, Collections.singletonMap("lifetime", true), null, "TEST", false);
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { // a server that never answers: no load error
            VodFixture data = new VodFixture(RuntimeEnvironment.getApplication());
            FilmEntity film = data.film(100, "Zulu Film"); // first by id, last by title
            VodFixture.off(() -> { data.db.filmDao().insertAll(Arrays.asList(film)); return null; });
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilmDetailsActivity.class)
                    .putExtra("selected_film", film).putExtra("filmId", film.id)
                    .putExtra("userId", data.userId).putExtra("playlistId", data.playlistId)
                    .putExtra("serverUrl", "http://127.0.0.1:" + silent.getLocalPort()).putExtra("username", "demo").putExtra("password", "secret");
            FilmDetailsActivity details = Robolectric.buildActivity(FilmDetailsActivity.class, intent).setup().get();
            details.findViewById(R.id.btnWatchMovie).performClick();
            TestApp.await(() -> shadowOf(details).peekNextStartedActivity() != null);
            VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                    shadowOf(details).getNextStartedActivity()).setup().get();
            TestApp.await(() -> player.relatedContentAdapter.getItemCount() > 0 && !player.controlsVisible); // the controls hide after 5 s
            // With the controls hidden, DPAD_RIGHT opens the related panel.
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            TestApp.await(() -> player.relatedRecyclerView.getChildCount() == 3);
            // Film 100 comes last here, so the panel orders the group's films by title.
            assertEquals("[Alpha Film, Beta Film, Zulu Film]", VodFixture.texts(player.relatedRecyclerView).toString());
            assertTrue(player.relatedContentPanel.isShown());
        } finally {
            // The grant is on the shared BillingManager, and clearing it keeps later tests free
            // users.
            billing.clearPremium(true);
        }
    }

    @Test
    public void relatedPanelsPremiumGateTakesTheRemote() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { // the film never loads nor ends
            VodFixture data = new VodFixture(RuntimeEnvironment.getApplication());
            FilmEntity film = data.film(101, "Alpha Film");
            film.streamUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/101.mp4";
            VodFixture.off(() -> { data.db.filmDao().update(film); return null; });
            VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                    shadowOf(watch(data, film)).getNextStartedActivity()).setup().get();
            // Waiting until the controls are hidden sends the next DPAD_RIGHT to the related-panel
            // action rather than to the controls.
            TestApp.await(() -> player.player != null && !player.controlsVisible);
            View window = player.getWindow().getDecorView();
            KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
            window.dispatchKeyEvent(right); // a free user: the gate, not the panel
            shadowOf(Looper.getMainLooper()).idle();
            View offers = player.findViewById(R.id.premiumOverlayOffers);
            // The gate takes focus on its offers button, so remote keys act on the gate.
            assertTrue(offers.isFocused());
            assertFalse(window.dispatchKeyEvent(right)); // left to the window's focus search, which reaches "Fermer"
            // A focus search to the right of the offers button finds the close button.
            assertEquals(player.findViewById(R.id.premiumOverlayClose), offers.focusSearch(View.FOCUS_RIGHT));
        }
    }

    /** The lists that a view shows, in layout order. */
    private static List<RecyclerView> lists(View v) {
        // Searches depth first with children in order; a RecyclerView's own children are not
        // searched.
        List<RecyclerView> out = new ArrayList<>();
        if (v instanceof RecyclerView) out.add((RecyclerView) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(lists(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void subtitleStylePickerStylesThePlayersSubtitles() throws Exception {
        VodFixture data = new VodFixture(RuntimeEnvironment.getApplication());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(watch(data, data.film(101, "Alpha Film"))).getNextStartedActivity()).setup().get();
        TestApp.await(() -> player.player != null);
        // Pressing the button opens the subtitle menu dialog, and idling lets its list lay out its
        // items.
        player.findViewById(R.id.btnSubtitles).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu item at adapter position 2 opens the style picker, which getLatestDialog then
        // returns.
        lists(player.subtitleMenuDialog.getWindow().getDecorView()).get(0).findViewHolderForAdapterPosition(2).itemView.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // In the picker, the first list holds the text colours and the second holds the edge
        // types, as the picks below use them.
        List<RecyclerView> slots = lists(picker.getWindow().getDecorView());
        slots.get(0).findViewHolderForAdapterPosition(1).itemView.performClick(); // yellow
        slots.get(1).findViewHolderForAdapterPosition(2).itemView.performClick(); // outline
        // The preview is the first child of the layout that holds the colour list, and it takes
        // the picked colour before the picker closes.
        TextView preview = (TextView) ((ViewGroup) slots.get(0).getParent()).getChildAt(0);
        assertEquals(Color.YELLOW, preview.getCurrentTextColor());
        // Dismissing the picker applies the chosen style to the player's captionStyle.
        picker.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.YELLOW, player.captionStyle.foregroundColor);
        assertEquals(CaptionStyleCompat.EDGE_TYPE_OUTLINE, player.captionStyle.edgeType);
    }
}
