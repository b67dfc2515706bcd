/*
 * Seeds a fresh database for live-TV tests: a profile Ana with an active xtream playlist, News and
 * Sport groups, four channels, and programmes for two of them. All writes run in one call off the
 * main thread, after the singletons and the group count cache are reset, so screens built
 * afterwards read only these rows. The constructor ends by making that profile and playlist the
 * active session.
 */
package com.albevo.wave_iptv;

import android.content.Context;

import com.albevo.wave_iptv.entity.GroupEntity;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import app.session.SessionManager2;
import app.ui.GroupCountCache;
import app.util.AppUtils;

/** Test data: a profile whose active playlist holds two live groups, their channels and today's programmes. */
final class LiveFixture {
    /**
     * Stream URL prefix; each channel's URL is BASE, then its id, then ".ts".
     */
    static final String BASE = "http://127.0.0.1:9/live/u/p/";
    final AppDatabase db;
    /**
     * now is read once, so both airing bounds derive from the same instant.
     */
    long userId, playlistId, newsGroupId, sportGroupId, now = System.currentTimeMillis();
    /** The programmes airing now span now ± 30 min, cut at the day's bounds so that they stay today's at any hour. */
    final long dayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    /**
     * At 23:50, now + 30 min would cross midnight, so airingTo becomes dayStart + 86,399,000 ms,
     * 23:59:59; at 00:10, now − 30 min falls before midnight, so airingFrom becomes dayStart.
     */
    final long airingFrom = Math.max(now - 1_800_000, dayStart), airingTo = Math.min(now + 1_800_000, dayStart + 86_399_000);

    LiveFixture(Context context) throws Exception {
        TestApp.reset(); // fresh singletons for this test's app
        // Clears cached group counts so counts from an earlier test are not reused.
        GroupCountCache.INSTANCE.invalidate();
        db = AppDatabase.getInstance(context);
        off(() -> {
            // The ids are kept in fields before the channels and programmes are built, because
            // channel() and program() read userId and playlistId.
            userId = TestApp.user(db, "Ana");
            playlistId = db.playlistDao().insertPlaylist(TestApp.playlist(userId, "Home", "xtream", "http://127.0.0.1:9", true));
            newsGroupId = db.groupDao().upsertGroup(playlistId, "1", "News", "LIVE", userId).id;
            sportGroupId = db.groupDao().upsertGroup(playlistId, "2", "Sport", "LIVE", userId).id;
            // Sort keys 1, 2, 3 give the News group the order Alpha, Beta, Gamma.
            db.channelDao().insertAll(Arrays.asList(channel(11, "Alpha TV", newsGroupId, 1),
                    channel(12, "Beta TV", newsGroupId, 2), channel(13, "Gamma TV", newsGroupId, 3),
                    channel(21, "Delta Sport", sportGroupId, 1)));
            // Beta also gets a one-hour programme that ends exactly where its current one starts.
            AppUtils.importEpgEntries(db, Arrays.asList(program("alpha", "Alpha Now", airingFrom, airingTo),
                    program("beta", "Beta Before", airingFrom - 3_600_000, airingFrom),
                    program("beta", "Beta Now", airingFrom, airingTo)), false, false);
            return null;
        });
        // Only after the writes are done does this profile and playlist become the active session,
        // which the screens built next read.
        SessionManager2.getInstance(context).setActiveSession(userId, playlistId);
    }

    /** A channel as the import stores it: stream URL in urlStream, logo in logoUrl; Beta TV has catch-up (tv_archive). */
    private ChaineTVEntity channel(int id, String name, long groupId, int order) {
        // userId goes into startTime, playlistId into endTime and the group id into playlistId.
        ChaineTVEntity c = new ChaineTVEntity();
        c.channelId = id;
        c.startTime = userId;
        c.endTime = playlistId;
        c.playlistId = groupId;
        c.setName(name);
        c.programTitle = BASE + id + ".ts";
        c.setStreamUrl("http://127.0.0.1:9/logo/" + id + ".png");
        // The tvg id is the first word of the name, so "Alpha TV" gives "Alpha".
        c.setTvgId(name.split(" ")[0]);
        c.mediaType = id == 12 ? 1 : 0;
        c.sortKey = order;
        c.secondarySortKey = order;
        return c;
    }

    EPGEntity program(String key, String title, long start, long stop) {
        // Formats in UTC, so the +0000 offset in the text fixes the instant whatever the default
        // zone; channelId holds the playlist id.
        SimpleDateFormat xmltv = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        xmltv.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        EPGEntity e = new EPGEntity();
        e.channelId = playlistId;
        e.channelKey = key;
        e.title = title;
        e.description = "About " + title;
        e.startTime = xmltv.format(new Date(start));
        e.stopTime = xmltv.format(new Date(stop));
        return e;
    }

    /**
     * Runs the work through TestApp.off and returns its result.
     */
    static <T> T off(Callable<T> work) throws Exception {
        return TestApp.off(work);
    }
}
