/*
 * Robolectric tests of the backup and restore round trip, run against the real Room database and
 * the IPTVPrefs preferences. onWorker carries the database work, and restore runs a restore inside
 * a set-up AppIntroActivity and then drains the main looper. TestApp.reset runs after each test.
 * The checks read toasts, started activities and services, and rows fetched by ids kept from
 * before the tables were cleared.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.exoplayer.audio.i_2;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.PreferencesFragment;
import com.albevo.wave_iptv.SplashActivity;
import com.albevo.wave_iptv.TestApp;
import com.albevo.wave_iptv.entity.ChaineFavoriteEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.oscar.flix.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import app.session.SessionManager2;

/** "Backup now" from the preferences, then the onboarding's restore of that file; a restore is imported. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppDatabase db = AppDatabase.getInstance(context);

    /** Room refuses the main thread, which the test runs on. */
    private static <T> T onWorker(java.util.concurrent.Callable<T> work) throws Exception {
        // The Callable runs on a new thread, and get blocks until it ends, rethrowing its failure
        // wrapped in an ExecutionException.
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(work);
        new Thread(task).start();
        return task.get();
    }

    private AppIntroActivity restore(File file) {
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        // The restore runs directly on the test thread with the file's Uri.
        new app.ui.DeferredTaskRunnable(intro, Uri.fromFile(file), 17).run();
        // Idling the main looper lets work posted to it, such as the toast and the next activity
        // start, happen before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return intro;
    }

    @After
    public void reset() throws Exception {
        TestApp.reset();
    }

    @Test
    public void backupNowThenRestoreAfterClearing() throws Exception {
        // The user and playlist ids are kept so that rows can be checked by the same ids after the
        // restore.
        long[] ids = new long[2];
        onWorker(() -> {
            UserEntity user = new UserEntity();
            user.name = "Ana";
            user.createdAt = new Date();
            ids[0] = db.userDao().insert(user);
            PlaylistEntity playlist = new PlaylistEntity();
            playlist.userOwnerId = ids[0];
            playlist.name = "Home";
            playlist.type = "m3u";
            playlist.serverUrl = "http://127.0.0.1/list.m3u";
            playlist.addedDate = new Date();
            ids[1] = db.playlistDao().insertPlaylist(playlist);
            db.chaineFavoriteDao().insert(new ChaineFavoriteEntity(ids[0], ids[1], 7));
            return null;
        });
        SharedPreferences prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        new i_2(15, new PreferencesFragment(), context, null, prefs).run();
        File[] files = BackupFile.backupDir(context).listFiles();
        // Exactly one backup file must exist, and backup_last_at must be set.
        assertEquals(1, files.length);
        assertTrue(prefs.getLong("backup_last_at", 0L) > 0L);

        // Clearing every table means each later row can only come from the restored file.
        onWorker(() -> { db.clearAllTables(); return null; });
        restore(files[0]);
        assertEquals(context.getString(R.string.restore_success_simple), ShadowToast.getTextOfLatestToast());
        assertEquals("Ana", onWorker(() -> db.userDao().findById(ids[0]).name));
        assertEquals("Home", onWorker(() -> db.playlistDao().getPlaylistById(ids[1]).name));
        // The favourite with id 7 must come back for the same user and playlist.
        assertEquals(java.util.List.of(7), onWorker(() -> db.chaineFavoriteDao().getFavoriteIds(ids[0], ids[1])));
    }

    @Test
    public void aRestoreIntoAFreshAppImportsTheRestoredPlaylist() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        long playlist = onWorker(() -> {
            long user = TestApp.user(db, "Ana");
            PlaylistEntity entity = TestApp.playlist(user, "Home", "id", "http://127.0.0.1:9", true);
            // A non-null lastUpdateDate is stored so that the test can see the restore clear it.
            entity.lastUpdateDate = new Date();
            long id = db.playlistDao().insertPlaylist(entity);
            SessionManager2.getInstance(context).setActiveSession(user, id);
            return id;
        });
        prefs.edit().putLong("last_update_time", System.currentTimeMillis()).commit();
        new i_2(15, new PreferencesFragment(), context, null, prefs).run();
        onWorker(() -> { db.clearAllTables(); return null; });
        // Clearing the preferences as well, last_update_time included, makes the app look freshly
        // installed.
        prefs.edit().clear().commit();

        Intent next = shadowOf(restore(BackupFile.backupDir(context).listFiles()[0])).getNextStartedActivity();
        // A restored playlist must have no last update date, so it counts as never imported.
        assertNull(onWorker(() -> db.playlistDao().getPlaylistById(playlist)).lastUpdateDate);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        Intent[] update = new Intent[1];
        // TestApp.await repeats the check until the splash screen has started a service.
        TestApp.await(() -> (update[0] = shadowOf(splash).getNextStartedService()) != null);
        assertEquals("START_AUTO_UPDATE", update[0].getAction());
        // The restored session must point at the same playlist id.
        assertEquals(playlist, SessionManager2.getInstance(context).getPlaylistId());
    }

    @Test
    public void aFileThatIsNotABackupIsRefused() throws Exception {
        File file = new File(context.getFilesDir(), "notes.json");
        try (FileWriter out = new FileWriter(file)) {
            // Valid JSON whose format field is not that of a backup must be refused with
            // restore_failed.
            out.write("{\"format\":\"other\",\"tables\":{}}");
        }
        restore(file);
        assertEquals(context.getString(R.string.restore_failed), ShadowToast.getTextOfLatestToast());
    }
}
