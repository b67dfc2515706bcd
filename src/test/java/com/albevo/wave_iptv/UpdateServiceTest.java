/*
 * Tests UpdateService's import against a ProviderStandIn serving a temporary copy of the stub
 * data, so a test may edit the provider's files between runs. setUp inserts a user and an active
 * playlist for account demo/secret and makes them the session; tearDown closes the provider and
 * resets singletons. update() starts the service as the auto-update receiver does and waits for
 * its local completion broadcast. Row counts are then read through Room off the main thread. One
 * test drives the auto-update worker on a clock moved by the main looper, and the last checks that
 * XMLTV times with an offset are parsed zone-independently.
 */
package com.albevo.wave_iptv;

import static com.albevo.wave_iptv.TestApp.off;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.net.ProviderStandIn;
import app.session.SessionManager2;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;

/** The import engine: UpdateService's automatic update, and the auto-update worker at its time, fill the database from the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateServiceTest {
    private ProviderStandIn provider;
    private AppDatabase db;
    /**
     * Ids returned by the inserts in setUp; every DAO query below is keyed on them.
     */
    private long user, playlist;
    /**
     * Temporary copy of the provider data, served by ProviderStandIn and edited by the tests.
     */
    private Path data;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        Application app = RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance(app);
        data = Files.createTempDirectory("provider");
        // Only names matching "*.*" (names containing a dot) are copied, and no subdirectories;
        // the checked-in files stay untouched when a test edits the copy.
        for (Path f : Files.newDirectoryStream(Path.of("stubs/provider/data"), "*.*")) Files.copy(f, data.resolve(f.getFileName()));
        provider = new ProviderStandIn(data.toString());
        off(() -> {
            user = db.userDao().insert(new UserEntity());
            PlaylistEntity p = new PlaylistEntity();
            p.userOwnerId = user; p.name = "Demo"; p.type = "id"; p.isActive = true;
            p.serverUrl = provider.url; p.username = "demo"; p.password = "secret";
            playlist = db.playlistDao().insertPlaylist(p);
            return null;
        });
        // The service imports for the active session, so user and playlist are made active once
        // inserted.
        SessionManager2.getInstance(app).setActiveSession(user, playlist);
    }

    @After
    public void tearDown() throws Exception {
        provider.close();
        // Resetting here too closes the database this test opened.
        TestApp.reset();
    }

    /** Starts the service as the auto-update receiver does and waits for its completion broadcast. */
    private boolean update() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Holds the completion intent; it stays null until the broadcast arrives, which ends the
        // wait below.
        AtomicReference<Intent> done = new AtomicReference<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.set(intent);
            }
        };
        // Registered before the service starts so that the completion broadcast cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.albevo.wave_iptv.UPDATE_COMPLETE"));
        // A new service instance for each call, started with the action the auto-update receiver
        // uses.
        Robolectric.buildService(UpdateService.class, new Intent("START_AUTO_UPDATE")).create().startCommand(0, 1);
        // Polls for at most 120 s, draining the main looper so that the service's posted work and
        // its broadcast are delivered.
        for (long end = System.currentTimeMillis() + 120000; done.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Unregistered so that a second update() in the same test does not leave two receivers
        // behind.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Reports false on timeout as well as when the broadcast's success extra is false or
        // missing.
        return done.get() != null && done.get().getBooleanExtra("success", false);
    }

    @Test
    public void importsChannelsFilmsSeriesAndGuide() throws Exception {
        assertTrue(update());
        // The stub data yields 3 channels, 2 films, the series 301 "Harbour Lights" and 4 guide
        // programmes.
        assertEquals(3, (int) off(() -> db.channelDao().findBetween(user, playlist).size()));
        assertEquals(2, (int) off(() -> db.filmDao().count(user, playlist)));
        assertEquals("Harbour Lights", off(() -> db.serieDao().findById(301, user, playlist)).title);
        assertEquals(4, (int) off(() -> db.epgDao().countPrograms(playlist)));
    }

    @Test
    public void secondUpdateAddsChangesAndDeletesRows() throws Exception {
        assertTrue(update());
        Path live = data.resolve("live.tsv"), vod = data.resolve("vod.tsv"), guide = data.resolve("xmltv.xml");
        // The multiline pattern removes the whole line that starts with channel 103, so the second
        // import must delete one channel: 3 becomes 2.
        Files.writeString(live, Files.readString(live).replaceAll("(?m)^103\t.*\n", ""));
        // Film 202 is renamed and film 203 appended, so the second import must both update a row
        // and add one: 2 films become 3.
        Files.writeString(vod, Files.readString(vod).replace("Kitchen Troubles", "Kitchen Wars")
                + "203\t10\tNight Train\tmp4\t5.0\tA train that never stops.\tfilm.mp4\n");
        // One programme has the unparseable start "soon" and must be skipped; the other is well
        // formed and must be added.
        Files.writeString(guide, Files.readString(guide).replace("</tv>",
                "<programme start=\"soon\" channel=\"demo.news\"><title>Broken</title></programme>\n"
                + "<programme start=\"{TODAY}080000 +0000\" stop=\"{TODAY}090000 +0000\" channel=\"demo.news\"><title>Late News</title></programme></tv>"));
        assertTrue(update());
        List<String> news = new ArrayList<>();
        for (EPGEntity e : off(() -> db.epgDao().findProgramsByChannelKey(playlist, "demo.news"))) news.add(e.title);
        // Sorted so that the check does not depend on the query's row order; the two existing news
        // programmes remain beside the new one and "Broken" is absent.
        news.sort(null);
        assertEquals(List.of("Late News", "Morning Headlines", "Weather"), news);
        assertEquals(2, (int) off(() -> db.channelDao().findBetween(user, playlist).size()));
        assertEquals("Kitchen Wars", off(() -> db.filmDao().getFilmInSession(202, playlist, user)).title);
        assertEquals("Night Train", off(() -> db.filmDao().getFilmInSession(203, playlist, user)).title);
        assertEquals(3, (int) off(() -> db.filmDao().count(user, playlist)));
    }

    @Test
    public void autoUpdateWorkerImportsWhenItsTimeComes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // WorkManager on a clock that moves with the main looper, on a device that is online
        long wall = System.currentTimeMillis(), start = SystemClock.uptimeMillis();
        // WorkManager's clock starts at the wall time and advances with uptime, which Robolectric
        // moves only when the main looper is idled; reset() cleared the previous WorkManager, so
        // it can be initialised again here.
        WorkManager.initialize(app, new Configuration.Builder().setClock(() -> wall + SystemClock.uptimeMillis() - start).build());
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The active network is given internet and validated capabilities so the device counts as
        // online.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), online);
        // Turns on the auto-update preference that the scheduling call is made under.
        app.getSharedPreferences("IPTVPrefs", 0).edit().putBoolean("auto_update", true).commit();
        UpdateService.scheduleAutoUpdateWithWorkManager(app, false);
        // The time WorkManager will run the unique auto-update work, on the clock set up above.
        long due = WorkManager.getInstance(app).getWorkInfosForUniqueWork("auto_update_work").get().get(0).getNextScheduleTimeMillis();
        // Idling the looper by due minus wall moves the clock to the due time: work due an hour
        // ahead is reached by idling 3,600,000 ms.
        ShadowLooper.idleMainLooper(due - wall, TimeUnit.MILLISECONDS);
        // The worker imports on its own threads; polls the channel count for at most 120 s until
        // the 3 channels appear.
        for (long end = System.currentTimeMillis() + 120000; off(() -> db.channelDao().findBetween(user, playlist).size()) < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        assertEquals(3, (int) off(() -> db.channelDao().findBetween(user, playlist).size()));
        assertEquals(2, (int) off(() -> db.filmDao().count(user, playlist)));
    }

    @Test
    public void guideTimesWithAnOffsetAreReadAlikeInAnyZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // Noon at +0100 is 11:00 UTC; with the default zone set to New York the result must
            // still be that instant, so the offset in the text is used rather than the zone. The
            // finally block restores the default zone for other tests.
            assertEquals(1704106800000L, UpdateService.parseXmltvTimestamp("20240101120000 +0100"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
