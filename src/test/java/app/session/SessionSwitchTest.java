/*
 * Tests how SessionManager2 takes a playlist chosen on the profile screen: the owner's own
 * playlist becomes the session's, and another user's playlist is refused. Database work runs
 * through on(), which executes a task on a given executor and blocks for its result, because the
 * test thread is the main thread. The before method creates two users and three playlists with
 * rising added dates. choose() then drives the view model and lets the session executor and the
 * main looper catch up before the test reads any state.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.media3.exoplayer.video.k_2;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.TestApp;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.viewmodels.ProfileSelectionViewModel;
import com.oscar.flix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

/** Switching the session to a profile's playlist, and refusing another user's playlist. */
@RunWith(RobolectricTestRunner.class)
public class SessionSwitchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDatabase db = AppDatabase.getInstance(app);
    private final SessionManager2 session = SessionManager2.getInstance(app);
    private long ana, bob, anaOld, anaNew, bobList;

    /** Room refuses the main thread, which the test runs on. */
    private static <T> T on(ExecutorService executor, Callable<T> work) throws Exception {
        // get() blocks until the task has run, and rethrows any exception from it wrapped in an
        // ExecutionException.
        FutureTask<T> task = new FutureTask<>(work);
        executor.execute(task);
        return task.get();
    }

    private long user(String name) {
        return TestApp.user(db, name);
    }

    private long playlist(long owner, String name, long added) {
        PlaylistEntity playlist = TestApp.playlist(owner, name, "m3u", "http://127.0.0.1/" + name + ".m3u", true);
        playlist.addedDate = new Date(added);
        return db.playlistDao().insertPlaylist(playlist);
    }

    @Before
    public void profiles() throws Exception {
        on(session.executor, () -> {
            ana = user("Ana");
            bob = user("Bob");
            // Added dates of 1000 and 2000 ms make anaNew the newer of ana's two playlists, which
            // the fallback at the end of the second test depends on.
            anaOld = playlist(ana, "old", 1000L);
            anaNew = playlist(ana, "new", 2000L);
            bobList = playlist(bob, "bob", 3000L);
            return null;
        });
    }

    /** The profile screen's playlist choice (DispatchClickListener kind 4) on the view model's executor. */
    private ProfileSelectionViewModel choose(long profile, long playlistId) throws Exception {
        ProfileSelectionViewModel vm = new ProfileSelectionViewModel(app);
        // The playlist entity is loaded first, on the view model's executor, because the task
        // built next takes the entity itself rather than its id.
        PlaylistEntity chosen = on(vm.executor, () -> db.playlistDao().getPlaylistById(playlistId));
        on(vm.executor, () -> { new k_2(vm, chosen, profile, 9).run(); return null; });
        // An empty task is run on the session executor and waited for, so work the choice queued
        // there earlier has run, provided that executor runs tasks in order.
        on(session.executor, () -> null);
        // Idling the main looper delivers values posted to the view model's LiveData, such as
        // playlistSelected and errorMessage.
        shadowOf(Looper.getMainLooper()).idle();
        return vm;
    }

    @Test
    public void profilesPlaylistBecomesTheSession() throws Exception {
        ProfileSelectionViewModel vm = choose(ana, anaOld);
        assertEquals(Boolean.TRUE, vm.playlistSelected.getValue());
        assertEquals(ana, session.getUserId());
        assertEquals(anaOld, session.getPlaylistId());
    }

    @Test
    public void anotherUsersPlaylistIsRefused() throws Exception {
        choose(ana, anaOld);
        // ana choosing bobList, which bob owns, must set the wrong-owner error and leave the
        // session on anaOld.
        ProfileSelectionViewModel vm = choose(ana, bobList);
        assertEquals(app.getString(R.string.profile_selection_error_playlist_wrong_owner), vm.errorMessage.getValue());
        assertEquals(anaOld, session.getPlaylistId());

        // The worker's path: a foreign playlist leaves the session, a missing one falls back to
        // the user's newest playlist.
        on(session.executor, () -> { session.setPlaylistId(bobList); return null; });
        assertEquals(anaOld, session.getPlaylistId());
        // Long.MAX_VALUE / 2 matches no inserted row, so the session falls back to ana's newest
        // playlist: anaNew, added at 2000 ms, against anaOld's 1000 ms.
        on(session.executor, () -> { session.setPlaylistId(Long.MAX_VALUE / 2); return null; });
        assertEquals(anaNew, session.getPlaylistId());
        assertEquals(ana, session.getUserId());
    }
}
