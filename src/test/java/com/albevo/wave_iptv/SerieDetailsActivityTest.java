/*
 * Opens the series details screen for a series read from a VodFixture database, with the extras
 * the films browser passes, while a ProviderStandIn is started before and closed after each test.
 * Each test waits until the episode list shows. A click on an episode yields an intent for
 * VideoPlayerActivity, which the test builds itself and inspects through its player field. Streams
 * are checked in the form serverUrl/series/username/password/episodeId.mp4. Progress, episode
 * switching and autoplay are driven by clicks, VodFixture.playSilence and end events sent straight
 * to the player's listener.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.media3.common.Player;
import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import app.net.ProviderStandIn;

/**
 * Series details: the seasons and episodes that the provider (IPTV stand-in) gives; an episode plays its URL, and its
 * progress shows on return with Start/Resume pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public class SerieDetailsActivityTest {
    private ProviderStandIn provider;

    @Before
    public void startProvider() throws Exception {
        provider = new ProviderStandIn("stubs/provider/data");
    }

    @After
    public void stopProvider() {
        provider.close();
    }

    /** Opens the series of the provider as the films browser does, once its episodes show. */
    private SerieDetailsActivity open(VodFixture data) throws Exception {
        // The first series of the fixture's user and playlist, read as a page of 10 from offset 0,
        // is the one opened.
        SerieEntity serie = VodFixture.off(() -> data.db.serieDao().getAllSeries(data.userId, data.playlistId, 10, 0).get(0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SerieDetailsActivity.class)
                .putExtra("selected_serie", serie).putExtra("serieId", serie.id)
                .putExtra("userId", data.userId).putExtra("playlistId", data.playlistId)
                .putExtra("serverUrl", provider.url).putExtra("username", "demo").putExtra("password", "secret");
        SerieDetailsActivity activity = Robolectric.buildActivity(SerieDetailsActivity.class, intent).setup().get();
        RecyclerView episodes = activity.findViewById(R.id.rvEpisodes);
        // Waiting for this title means the episode list has loaded before any test reads or clicks
        // a row.
        TestApp.await(() -> VodFixture.texts(episodes).contains("The Storm"));
        return activity;
    }

    @Test
    public void showsSeasonsAndEpisodesAndPlaysOne() throws Exception {
        SerieDetailsActivity activity = open(new VodFixture(RuntimeEnvironment.getApplication(), provider.url));
        RecyclerView seasons = activity.findViewById(R.id.rvSeasonEpisodes);
        RecyclerView episodes = activity.findViewById(R.id.rvEpisodes);

        // Two seasons must be listed, the episodes shown must include Arrival and The Storm, and
        // the row at position 1 must be episode 3002.
        assertEquals(2, seasons.getAdapter().getItemCount());
        List<String> shown = VodFixture.texts(episodes);
        assertTrue(shown.toString(), shown.contains("Arrival") && shown.contains("The Storm"));

        episodes.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player's stream URL is built from the server URL and credentials passed to the
        // details screen, here provider.url/series/demo/secret/3002.mp4.
        assertEquals("3002", play.getStringExtra("episodeId"));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        TestApp.await(() -> player.player != null);
        assertEquals(provider.url + "/series/demo/secret/3002.mp4", player.player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void playedEpisodeShowsItsProgressAndResumes() throws Exception {
        SerieDetailsActivity activity = open(new VodFixture(RuntimeEnvironment.getApplication(), provider.url));
        Button startResume = activity.findViewById(R.id.btnStartResume);
        // The button is polled until enabled; with nothing watched yet it must offer to start
        // S01E01.
        TestApp.await(() -> startResume.isEnabled());
        assertEquals(activity.getString(R.string.btn_commencer_format, "S01E01"), startResume.getText().toString());

        RecyclerView episodes = activity.findViewById(R.id.rvEpisodes);
        episodes.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        // Port 0 takes any free loopback port and nothing ever accepts on it, so the player is
        // given a URL that delivers no media while progress is simulated; the socket closes at the
        // end of the block.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            play.putExtra("videoUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/series/demo/secret/3001.mp4");
            ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
            // 40 000 ms of playback is simulated, then the player is paused and its result code
            // and intent are handed back to the details screen by hand.
            VodFixture.playSilence(controller.get(), 40_000L);
            controller.pause();
            shadowOf(activity).receiveResult(play, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        }

        String resume = activity.getString(R.string.btn_reprendre_format, "S01E01");
        TestApp.await(() -> resume.equals(startResume.getText().toString()));
        assertEquals(resume, startResume.getText().toString());
        ProgressBar bar = episodes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The percentage uses integer arithmetic, so a progress of 400 on a max of 1000 gives 40,
        // while 399 would give 39 and fail.
        assertEquals(40, bar.getProgress() * 100 / bar.getMax());
    }
    /** Plays the first episode from the series screen, as a click on it does; videoUrl, when given, stands for its stream. */
    private VideoPlayerActivity playFirst(SerieDetailsActivity activity, String videoUrl) throws Exception {
        ((RecyclerView) activity.findViewById(R.id.rvEpisodes)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        if (videoUrl != null) play.putExtra("videoUrl", videoUrl);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        // Waiting for hasNextEpisode lets the player settle whether a next episode exists before
        // the next or previous buttons are used.
        TestApp.await(() -> player.hasNextEpisode);
        return player;
    }

    private static String playing(VideoPlayerActivity player) {
        return player.player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test
    public void nextAndPreviousEpisodeButtonsChangeEpisode() throws Exception {
        VideoPlayerActivity player = playFirst(open(new VodFixture(RuntimeEnvironment.getApplication(), provider.url)), null);
        // Next must move from 3001 to 3002 and previous back again; each change is polled before
        // it is checked.
        player.findViewById(R.id.btnNextEpisode).performClick();
        TestApp.await(() -> playing(player).endsWith("/3002.mp4"));
        assertEquals(provider.url + "/series/demo/secret/3002.mp4", playing(player));
        assertEquals(View.GONE, player.findViewById(R.id.btnNextEpisode).getVisibility()); // last of season 1

        player.findViewById(R.id.btnPrevEpisode).performClick();
        TestApp.await(() -> playing(player).endsWith("/3001.mp4"));
        assertEquals(provider.url + "/series/demo/secret/3001.mp4", playing(player));
    }

    @Test
    public void atTheEndAutoplayGoesOnToTheNextEpisodeUnlessSwitchedOff() throws Exception {
        VideoPlayerActivity player = playFirst(open(new VodFixture(RuntimeEnvironment.getApplication(), provider.url)), null);
        // The first click turns autoplay off; the end event is then sent straight to
        // errorRecovery, and 1.5 s of waiting must leave episode 3001 playing.
        player.findViewById(R.id.btnAutoplay).performClick();
        player.errorRecovery.onPlaybackStateChanged(Player.STATE_ENDED); // the player reports the episode's end
        long until = System.currentTimeMillis() + 1500;
        TestApp.await(() -> System.currentTimeMillis() > until);
        assertEquals(provider.url + "/series/demo/secret/3001.mp4", playing(player));

        // Switched back on, the same end event must move playback to 3002.
        player.findViewById(R.id.btnAutoplay).performClick();
        player.errorRecovery.onPlaybackStateChanged(Player.STATE_ENDED);
        TestApp.await(() -> playing(player).endsWith("/3002.mp4"));
        assertEquals(provider.url + "/series/demo/secret/3002.mp4", playing(player));
    }
}
