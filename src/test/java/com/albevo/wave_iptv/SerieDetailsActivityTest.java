package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/** Series details: the seasons and episodes that the provider (IPTV stand-in) gives; an episode plays its URL. */
@RunWith(RobolectricTestRunner.class)
public class SerieDetailsActivityTest {
    private Process provider;
    private String serverUrl;

    @Before
    public void startProvider() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        provider = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/provider/IptvProviderServer.java",
                "stubs/provider/data", String.valueOf(port)).redirectErrorStream(true).redirectOutput(new File("target/provider.log")).start();
        serverUrl = "http://127.0.0.1:" + port;
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopProvider() {
        provider.destroy();
    }

    @Test
    public void showsSeasonsAndEpisodesAndPlaysOne() throws Exception {
        VodFixture data = new VodFixture(RuntimeEnvironment.getApplication(), serverUrl);
        SerieEntity serie = VodFixture.off(() -> data.db.serieDao().getAllSeries(data.userId, data.playlistId, 10, 0).get(0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SerieDetailsActivity.class)
                .putExtra("selected_serie", serie).putExtra("serieId", serie.id)
                .putExtra("userId", data.userId).putExtra("playlistId", data.playlistId)
                .putExtra("serverUrl", serverUrl).putExtra("username", "demo").putExtra("password", "secret");
        SerieDetailsActivity activity = Robolectric.buildActivity(SerieDetailsActivity.class, intent).setup().get();
        RecyclerView seasons = activity.findViewById(R.id.rvSeasonEpisodes);
        RecyclerView episodes = activity.findViewById(R.id.rvEpisodes);
        VodFixture.await(() -> VodFixture.texts(episodes).contains("The Storm"));

        assertEquals(2, seasons.getAdapter().getItemCount());
        List<String> shown = VodFixture.texts(episodes);
        assertTrue(shown.toString(), shown.contains("Arrival") && shown.contains("The Storm"));

        episodes.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("3002", play.getStringExtra("episodeId"));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        VodFixture.await(() -> player.player != null);
        assertEquals(serverUrl + "/series/demo/secret/3002.mp4", player.player.getCurrentMediaItem().localConfiguration.uri.toString());
    }
}
