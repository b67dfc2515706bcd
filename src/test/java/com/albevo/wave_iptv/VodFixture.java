/*
 * Seeds the database with a profile "Ana", its active playlist "Home" for account demo/secret, a
 * film group, a series group and a live group, two films, one series and one channel, all inside
 * one block run off the main thread, then makes that profile and playlist the active session. The
 * generated ids are kept in package-private fields for the tests to use. texts() collects the text
 * of a view tree, and playSilence() gives a video player media with a known length.
 */
package com.albevo.wave_iptv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.media3.exoplayer.source.SilenceMediaSource;

import app.session.SessionManager2;

/** Test data: a profile with an active playlist holding a film group, a series group and their content. */
final class VodFixture {
    final AppDatabase db;
    /**
     * Filled in order inside the constructor: group() needs userId and playlistId, and film()
     * needs filmGroupId, so each is set before the helpers that read it.
     */
    long userId, playlistId, filmGroupId, serieGroupId;

    VodFixture(Context context) throws Exception {
        // For tests that never contact a provider; the one-argument form passes a fixed server url
        // to the main constructor.
        this(context, "http://127.0.0.1:9");
    }

    /** serverUrl: the IPTV provider (stubs/provider, account demo/secret). */
    VodFixture(Context context, String serverUrl) throws Exception {
        db = AppDatabase.getInstance(context);
        // Room refuses queries on the main thread, so all inserts run in this one background
        // block.
        off(() -> {
            userId = TestApp.user(db, "Ana");
            PlaylistEntity playlist = TestApp.playlist(userId, "Home", "id", serverUrl, true);
            playlist.username = "demo";
            playlist.password = "secret";
            playlistId = db.playlistDao().insertPlaylist(playlist);
            filmGroupId = db.groupDao().insertGroup(group("1", "Action", "VOD"));
            serieGroupId = db.groupDao().insertGroup(group("2", "Drama", "SERIE"));
            // Both films belong to the film group inserted just before, since film() reads
            // filmGroupId.
            db.filmDao().insertAll(Arrays.asList(film(101, "Alpha Film"), film(102, "Beta Film")));
            SerieEntity serie = new SerieEntity(301);
            serie.userId = userId;
            serie.playlistId = playlistId;
            serie.title = "Harbour Lights";
            serie.plot = "Life in a small port town.";
            serie.categoryId = "20";
            serie.groupId = serieGroupId;
            db.serieDao().insertAll(Arrays.asList(serie));
            ChaineTVEntity channel = new ChaineTVEntity();
            channel.channelId = 1001;
            channel.startTime = userId; // column userId
            channel.endTime = playlistId; // column playlistId
            channel.playlistId = db.groupDao().insertGroup(group("3", "News", "LIVE")); // column groupId
            channel.name = "Alphaville News";
            channel.setTvgId("alphaville.news");
            channel.programTitle = "http://127.0.0.1:9/live/demo/secret/1001.ts"; // column urlStream
            db.channelDao().insert(channel);
            return null;
        });
        // The session is set only after every row is stored, so whatever loads on the session
        // change finds the data in place.
        SessionManager2.getInstance(context).setActiveSession(userId, playlistId);
    }

    private GroupEntity group(String categoryId, String name, String type) {
        GroupEntity g = new GroupEntity();
        g.playlistId = playlistId;
        g.userId = userId;
        g.categoryId = categoryId;
        g.originalName = name;
        // The custom name starts equal to the provider's name.
        g.customName = name;
        g.type = type;
        g.addedOn = new Date();
        return g;
    }

    FilmEntity film(int id, String title) {
        FilmEntity f = new FilmEntity();
        f.setStreamId(id);
        f.userId = userId;
        f.playlistId = playlistId;
        f.title = title;
        f.plot = title + " plot";
        // Each film's stream url ends in its own id followed by ".mp4".
        f.streamUrl = "http://127.0.0.1:9/movie/demo/secret/" + id + ".mp4";
        // Empty strings rather than null for poster and genre.
        f.posterUrl = "";
        f.genre = "";
        f.rating = "7";
        f.categoryId = "1";
        f.groupId = filmGroupId;
        return f;
    }

    /** Runs database work off the main thread, as Room requires. */
    static <T> T off(Callable<T> work) throws Exception {
        return TestApp.off(work);
    }

    /** The texts that a view and its children show. */
    static List<String> texts(View v) {
        // Depth-first, a view's own text before its children's; views that are neither TextView
        // nor ViewGroup add nothing, and a tree without text gives an empty list.
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /**
     * The stand-ins' media have no length: the player holds 100 s of silence in their place, paused at positionMs (playing,
     * the silence would run on at the test machine's pace).
     */
    static void playSilence(VideoPlayerActivity activity, long positionMs) throws InterruptedException {
        // The player is created asynchronously; this waits up to about 10 s for it.
        TestApp.await(() -> activity.player != null);
        // Paused before the source is set so that the silence never starts running.
        activity.player.setPlayWhenReady(false);
        // SilenceMediaSource takes its length in microseconds: 100,000,000 µs is 100 s.
        activity.player.setMediaSource(new SilenceMediaSource(100_000_000L));
        activity.player.prepare();
        activity.player.seekTo(positionMs);
        // getDuration() is in milliseconds, so 100 s reads as 100,000 once the source is prepared.
        TestApp.await(() -> activity.player.getDuration() == 100_000L);
    }
}
