/*
 * Drives a fresh install through its first start under Robolectric: the launcher intent leads to
 * the splash, the splash to the onboarding, and the onboarding's connection menu (by URL or QR
 * code) to a first profile, a first playlist and the films home. Each test wipes the shared
 * database and session through TestApp.reset both before and after it runs. Background work
 * delivers its results to the main looper, so waitFor idles that looper and sleeps in a loop until
 * a condition holds or about a minute has passed. Database reads go through off rather than the
 * test thread. waitFor and submitUrl are package-visible and reused by ProfilesAndPlaylistsTest.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.google.firebase.database.FirebaseDatabase;
import com.oscar.flix.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.net.ProviderStandIn;
import app.session.SessionManager2;
import app.util.DateUtils;

/** The start and the onboarding of a new user: splash, intro, a first playlist by URL. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /** Robolectric keeps static state between test classes: each test starts from a fresh database and session. */
    @Before
    @After
    public void reset() throws Exception {
        // The same method runs as both @Before and @After, so a test neither inherits state from
        // an earlier class nor leaves any behind, even when it fails midway.
        TestApp.reset();
    }

    /** Lets the main looper run until the condition holds (background executors post to it). */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // met keeps the last result of the condition, so the assertion after the loop reports
        // whether it was ever seen to hold.
        boolean met = false;
        // The condition is checked before each round, so one that already holds costs no idling;
        // otherwise up to 1200 rounds with a 50 ms sleep each give roughly 1200 × 50 ms = 60 s
        // before the timeout.
        for (int i = 0; i < 1200 && !(met = condition.getAsBoolean()); i++) {
            // Runs the tasks posted to the main looper so far, which is where results posted from
            // background executors are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", met);
    }

    /**
     * Hands database work to TestApp.off and returns the callable's result; every database read in
     * this class goes through it.
     */
    private static <T> T off(Callable<T> work) throws Exception {
        return TestApp.off(work);
    }

    /**
     * Builds the onboarding up to its resumed state, moves past the first intro slide with the
     * library's next button and picks the URL method, leaving the URL form ready for submitUrl.
     */
    private static AppIntroActivity connectionMenu() {
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        intro.findViewById(com.github.appintro.R.id.next).performClick();
        intro.findViewById(R.id.btnMethodUrl).performClick();
        return intro;
    }

    /**
     * Idling after the click lets work the click posted run at once; whatever it starts in the
     * background still has to be waited for with waitFor.
     */
    static void submitUrl(AppIntroActivity intro, String url) {
        ((EditText) intro.findViewById(R.id.etConnectionUrl)).setText(url);
        intro.findViewById(R.id.btnUrlSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The launcher intent must name SplashActivity, and with no profile stored the splash must go
     * on to AppIntroActivity.
     */
    @Test
    public void launcherLeadsANewUserToTheOnboarding() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // A one-element array, because a lambda can only read effectively final locals; the poll
        // stores the started intent there while checking for it.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(AppIntroActivity.class.getName(), next[0].getComponent().getClassName());
    }

    /** Imports the playlist at the URL from the onboarding as a first run, names the first profile, and checks the home it leads to. */
    private static PlaylistEntity firstPlaylistLeadsHome(String url) throws Exception {
        AppIntroActivity intro = connectionMenu();
        submitUrl(intro, url);
        // The dialog is polled for rather than expected at once, because the submit only starts
        // the work that leads to it.
        waitFor(() -> intro.firstSetupDialog != null && intro.firstSetupDialog.isShowing());
        ((EditText) intro.firstSetupDialog.findViewById(R.id.etFirstProfileName)).setText("Salon");
        // Confirming the profile name must start FilmsActivity; the checks that follow read the
        // same database and session the onboarding used.
        intro.firstSetupDialog.findViewById(R.id.btnConfirmFirstSetup).performClick();
        Intent[] home = new Intent[1];
        waitFor(() -> (home[0] = shadowOf(intro).getNextStartedActivity()) != null);
        assertEquals(FilmsActivity.class.getName(), home[0].getComponent().getClassName());

        AppDatabase db = intro.database;
        SessionManager2 session = intro.sessionManager;
        // Exactly one user must exist, named as typed, owning the session's playlist, and at least
        // one film and one channel must have been imported for that user and playlist.
        List<?> users = off(() -> db.userDao().getAll());
        assertEquals(1, users.size());
        assertEquals("Salon", off(() -> db.userDao().findById(session.getUserId())).getName());
        PlaylistEntity playlist = off(() -> db.playlistDao().getPlaylistById(session.getPlaylistId()));
        assertNotNull(playlist);
        assertEquals(session.getUserId(), playlist.getUserOwnerId());
        assertTrue(off(() -> db.filmDao().count(session.getUserId(), playlist.getPlaylistId())) > 0);
        assertTrue(off(() -> db.channelDao().count(session.getUserId(), playlist.getPlaylistId())) > 0);
        return playlist;
    }

    @Test
    public void aPlaylistAddedByUrlCreatesTheFirstProfileAndLeadsHome() throws Exception {
        try (ProviderStandIn provider = new ProviderStandIn("stubs/provider/data")) {
            // A get.php URL with credentials is stored with type "id", unlike a plain .m3u URL,
            // whose type is "M3U" in aPlainM3uUrlIsImportedAndLeadsHome.
            assertEquals("id", firstPlaylistLeadsHome(provider.url + "/get.php?username=demo&password=secret&type=m3u_plus").getType());
        }
    }

    /** The guide comes with the first playlist, and times given in +0200 are matched against the clock in UTC. */
    @Test
    public void theGuideOfTheFirstPlaylistIsThereAtOnceWithItsTimesInUtc() throws Exception {
        // The stub files are copied into a temporary directory so that xmltv.xml can be replaced
        // for this test alone; only plain files are copied and subdirectories are skipped.
        Path data = Files.createTempDirectory("provider");
        for (File f : new File("stubs/provider/data").listFiles()) {
            if (f.isFile()) Files.copy(f.toPath(), data.resolve(f.getName()));
        }
        // Times are formatted with a +0200 offset, so their wall-clock digits run two hours ahead
        // of UTC.
        SimpleDateFormat plus2 = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        plus2.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
        // Two back-to-back programmes on demo.news: Earlier from now minus 2 h to now minus 30
        // min, and Now on from now minus 30 min to now plus 1 h (7 200 000, 1 800 000 and 3 600
        // 000 ms). If the offset were dropped and the digits read as UTC, both windows would shift
        // 2 h later and Now on would not start until now plus 1 h 30, so the lookup below could
        // not return it.
        long now = System.currentTimeMillis();
        String programme = "<programme start=\"%s\" stop=\"%s\" channel=\"demo.news\"><title>%s</title></programme>";
        Files.writeString(data.resolve("xmltv.xml"), "<tv>"
                + String.format(programme, plus2.format(new Date(now - 7_200_000)), plus2.format(new Date(now - 1_800_000)), "Earlier")
                + String.format(programme, plus2.format(new Date(now - 1_800_000)), plus2.format(new Date(now + 3_600_000)), "Now on") + "</tv>");
        try (ProviderStandIn provider = new ProviderStandIn(data.toString())) {
            PlaylistEntity playlist = firstPlaylistLeadsHome(provider.url + "/get.php?username=demo&password=secret&type=m3u_plus");
            AppDatabase db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
            EPGEntity current = off(() -> db.epgDao().findProgramAt(playlist.getPlaylistId(), "demo.news", DateUtils.currentTimeString()));
            assertEquals("Now on", current.title);
        }
    }

    /** A refused Xtream login leaves neither a playlist nor a profile: the next start is a new user's. */
    @Test
    public void aRefusedLoginLeavesNoProfileBehind() throws Exception {
        try (ProviderStandIn provider = new ProviderStandIn("stubs/provider/data")) {
            AppIntroActivity intro = connectionMenu();
            submitUrl(intro, provider.url + "/get.php?username=demo&password=wrong&type=m3u_plus");
            // Waiting for both the error toast and a cleared loadTask ensures the failed attempt
            // has fully ended before the tables are counted.
            waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast(intro.getString(R.string.error_xtream_login_failed)) && intro.loadTask == null);
            // The cast unboxes the Integer that off returns, so assertEquals compares two numbers
            // rather than an int against an object.
            assertEquals(0, (int) off(() -> intro.database.userDao().getAll().size()));
            assertEquals(0, (int) off(() -> intro.database.playlistDao().getAllPlaylists().size()));
        }
    }

    @Test
    public void aPlainM3uUrlIsImportedAndLeadsHome() throws Exception {
        try (ProviderStandIn provider = new ProviderStandIn("stubs/provider/data")) {
            PlaylistEntity playlist = firstPlaylistLeadsHome(provider.url + "/playlist.m3u");
            assertEquals("M3U", playlist.getType());
            // Its guide is the one its #EXTM3U header names.
            AppDatabase db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
            // No guide URL was submitted, so programmes counted for this playlist can only come
            // from the guide named in the header.
            assertTrue(off(() -> db.epgDao().countPrograms(playlist.getPlaylistId())) > 0);
        }
    }

    @Test
    public void aPlaylistUrlSentThroughTheQrCodeIsImported() throws Exception {
        try (ProviderStandIn server = new ProviderStandIn("stubs/provider/data")) {
            // Same opening as connectionMenu, except that the QR method is chosen instead of the
            // URL one.
            AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
            intro.findViewById(com.github.appintro.R.id.next).performClick();
            intro.findViewById(R.id.btnMethodQr).performClick();
            // The phone that scanned the code writes the address where this device listens.
            HashMap<String, Object> payload = new HashMap<>();
            // Writing the url field under qr_connections/<deviceId> in Firebase Realtime Database
            // does what the scanning phone would; the onboarding must then report it as received
            // and open the same first-setup dialog as a typed URL does.
            payload.put("url", server.url + "/get.php?username=demo&password=secret&type=m3u_plus");
            FirebaseDatabase.getInstance().getReference("qr_connections")
                    .child(intro.connectionMenuSlide.deviceIdentity.deviceId).setValue(payload);
            waitFor(() -> intro.firstSetupDialog != null && intro.firstSetupDialog.isShowing());
            assertEquals(intro.getString(R.string.qr_status_received), intro.connectionMenuSlide.qrStatusText.getText().toString());
            PlaylistEntity playlist = off(() -> intro.database.playlistDao().getPlaylistById(intro.sessionManager.getPlaylistId()));
            // Only the server part is kept as the playlist's server URL, without the get.php path
            // and its query.
            assertEquals(server.url, playlist.getServerUrl());
            assertTrue(off(() -> intro.database.filmDao().count(playlist.getUserOwnerId(), playlist.getPlaylistId())) > 0);
        }
    }

    @Test
    public void anEmptyOrMalformedUrlIsRefused() throws Exception {
        AppIntroActivity intro = connectionMenu();
        EditText url = intro.findViewById(R.id.etConnectionUrl);
        // An empty field gets the string-resource error, and a non-http scheme gets a literal
        // message that is compared as written.
        submitUrl(intro, "");
        assertEquals(intro.getString(R.string.error_url_empty), String.valueOf(error(url)));
        submitUrl(intro, "ftp://127.0.0.1/list.m3u");
        assertEquals("URL invalide : seuls http:// et https:// sont acceptés.", String.valueOf(error(url)));
        // Neither refused submit may start a load task.
        assertNull(intro.loadTask);
    }

    /**
     * Material's TextInputLayout shows the error of a field it wraps, so the nearest such ancestor
     * is asked first, and the EditText's own error is the fallback when there is none.
     */
    private static CharSequence error(EditText field) {
        for (android.view.ViewParent p = field.getParent(); p != null; p = p.getParent()) {
            if (p instanceof com.google.android.material.textfield.TextInputLayout) {
                return ((com.google.android.material.textfield.TextInputLayout) p).getError();
            }
        }
        return field.getError();
    }
}
