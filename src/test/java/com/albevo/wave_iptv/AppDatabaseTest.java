/*
 * Tests the rows a playlist import writes: user, playlist, group, channel, film, series, episode
 * and EPG program. Each row is read back through the DAO query the app uses for it. All database
 * work goes through off(), because Room refuses queries on the main thread. The inserts share one
 * off() call and pass their generated ids out in an array. A second test checks that a channel
 * marked favourite keeps that mark when the same channel is inserted again with the flag cleared.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.util.AppUtils;
import com.albevo.wave_iptv.entity.ChaineFavoriteEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;

/** The rows a playlist import writes, through AppDatabase.getInstance and the import's DAOs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppDatabaseTest {

    /** Room refuses queries on the main thread, which is the test's thread here. */
    static <T> T off(Callable<T> work) throws Exception {
        // TestApp.off runs the work away from the main thread and returns its result.
        return TestApp.off(work);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test, whether it passed or failed, so the next test starts from whatever
        // TestApp.reset leaves.
        TestApp.reset();
    }

    private static ChaineTVEntity channel(long user, long playlist, long group, boolean favourite) {
        // Using the same channel id, 101, in every call lets a second insert meet the first row
        // and its favourites record.
        ChaineTVEntity c = new ChaineTVEntity();
        c.channelId = 101;
        c.name = "Demo News";
        // The three ids go into startTime, endTime and playlistId. The reads use findBetween(user,
        // playlist) and compare playlistId with the group id, so these fields must hold these
        // values.
        c.startTime = user;
        c.endTime = playlist;
        c.playlistId = group;
        c.tvgId = "demo.news";
        c.favorite = favourite;
        return c;
    }

    @Test
    public void storesAndReadsBackAnImportedPlaylist() throws Exception {
        AppDatabase db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        long[] ids = off(() -> {
            UserEntity user = new UserEntity();
            user.name = "me";
            long u = db.userDao().insert(user);
            PlaylistEntity p = new PlaylistEntity();
            p.userOwnerId = u;
            p.name = "Demo";
            p.type = "id";
            p.serverUrl = "http://127.0.0.1:1";
            long pl = db.playlistDao().insertPlaylist(p);
            // Upserting by playlist and category id "1" yields the group whose id the channel and
            // the film refer to; findByCategory reads it back by the same pair.
            GroupEntity g = db.groupDao().upsertGroup(pl, "1", "News", "LIVE", u);
            db.channelDao().insertAll(Collections.singletonList(channel(u, pl, g.id, false)));
            FilmEntity f = new FilmEntity();
            f.id = 201; f.userId = u; f.playlistId = pl; f.title = "The Long Chase"; f.groupId = g.id;
            db.filmDao().insertAll(Collections.singletonList(f));
            SerieEntity s = new SerieEntity();
            s.id = 301; s.userId = u; s.playlistId = pl; s.title = "Harbour Lights";
            db.serieDao().insertAll(Collections.singletonList(s));
            EpisodeEntity e = new EpisodeEntity();
            // seriesId is the series id 301 as text, which is the value
            // findEpisodesBySeriesId("301") matches.
            e.id = "3001"; e.userId = u; e.playlistId = pl; e.seriesId = "301"; e.seasonNumber = 1; e.name = "Arrival";
            db.episodeDao().insertAll(Collections.singletonList(e));
            EPGEntity prog = new EPGEntity();
            // The program's channelKey equals the channel's tvgId and its channelId takes the
            // playlist id; findProgramsByChannelKey is queried with that same pair.
            prog.channelId = pl; prog.channelKey = "demo.news"; prog.title = "Weather";
            prog.startTime = "20260101070000 +0000"; prog.stopTime = "20260101080000 +0000";
            // The EPG row goes through the import helper rather than a DAO insert, with both of
            // the helper's flags off.
            AppUtils.importEpgEntries(db, Collections.singletonList(prog), false, false);
            return new long[] {u, pl, g.id};
        });
        long u = ids[0], pl = ids[1];
        assertEquals("Demo", off(() -> db.playlistDao().getPlaylistById(pl)).name);
        assertEquals("News", off(() -> db.groupDao().findByCategory(pl, "1")).originalName);
        List<ChaineTVEntity> channels = off(() -> db.channelDao().findBetween(u, pl));
        assertEquals(1, channels.size());
        assertEquals(Long.valueOf(ids[2]), channels.get(0).playlistId);
        assertEquals("The Long Chase", off(() -> db.filmDao().getAllFilms(u, pl, 10, 0)).get(0).title);
        assertEquals("Harbour Lights", off(() -> db.serieDao().findById(301, u, pl)).title);
        assertEquals("Arrival", off(() -> db.episodeDao().findEpisodesBySeriesId("301")).get(0).name);
        assertEquals("Weather", off(() -> db.epgDao().findProgramsByChannelKey(pl, "demo.news")).get(0).title);
    }

    @Test
    public void reimportedChannelStaysFavourite() throws Exception {
        AppDatabase db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        ChaineTVEntity again = off(() -> {
            long u = db.userDao().insert(new UserEntity());
            PlaylistEntity p = new PlaylistEntity();
            p.userOwnerId = u;
            long pl = db.playlistDao().insertPlaylist(p);
            GroupEntity g = db.groupDao().upsertGroup(pl, "1", "News", "LIVE", u);
            db.channelDao().insertAll(Collections.singletonList(channel(u, pl, g.id, true)));
            db.chaineFavoriteDao().insert(new ChaineFavoriteEntity(u, pl, 101));
            // This second insert of channel 101 carries favorite false, yet the row read back must
            // still be favourite, so the favourites record wins over the incoming flag.
            db.channelDao().insertAll(Collections.singletonList(channel(u, pl, g.id, false)));
            return db.channelDao().findBetween(u, pl).get(0);
        });
        assertTrue(again.favorite);
    }
}
