/*
 * Takes a LIVE custom group through its whole life on CustomGroupManagementActivity against the
 * app's Room database. It first inserts a user and a playlist on worker threads, stores their ids
 * as the active ones in the IPTVPrefs preferences, and opens the screen for LIVE. Each later step
 * opens a dialog through the activity and confirms it with save. It then reads the repository
 * again on a worker thread: a blank name adds nothing, a name adds a group, two channels give a
 * count of 2, a rename shows, and a delete empties the list.
 */
package com.albevo.wave_iptv.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.oscar.flix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import customgroups.GroupSummary;

/** A LIVE custom group is created, filled, renamed and deleted from its screen. */
@RunWith(RobolectricTestRunner.class)
public class CustomGroupManagementTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Used only here to insert the user and playlist rows that the group is built on.
     */
    private final AppDatabase db = AppDatabase.getInstance(context);

    /** Room refuses the main thread, which the test runs on. */
    private static <T> T onWorker(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        // get blocks the test thread until the worker ends and rethrows any failure of the work
        // inside an ExecutionException, so a failed insert or query fails the test.
        return task.get();
    }

    /** Types into the latest dialog's field (when given), presses its positive button and lets the coroutines run. */
    private static void save(String text) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null text leaves the dialog's field untouched; the delete confirmation is pressed this
        // way.
        if (text != null) ((EditText) dialog.findViewById(R.id.dialogInputEditText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Forty rounds of idling with 25 ms sleeps give background work about a second to finish
        // and post back before the test reads the database.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void createFillRenameAndDeleteALiveGroup() throws Exception {
        // insert returns the new row id, which then becomes the playlist's owner id.
        long userId = onWorker(() -> {
            UserEntity user = new UserEntity();
            user.name = "Ana";
            return db.userDao().insert(user);
        });
        long playlistId = onWorker(() -> {
            PlaylistEntity playlist = new PlaylistEntity();
            playlist.userOwnerId = userId;
            playlist.name = "Home";
            return db.playlistDao().insertPlaylist(playlist);
        });
        // commit writes synchronously, unlike apply, so both ids are stored before the activity is
        // built.
        context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit()
                .putLong("activeUserId", userId).putLong("activePlaylistId", playlistId).commit();
        Intent intent = new Intent(context, CustomGroupManagementActivity.class).putExtra("extra_group_type", "LIVE");
        CustomGroupManagementActivity activity = Robolectric.buildActivity(CustomGroupManagementActivity.class, intent).setup().get();

        activity.showNameDialog(playlistId, userId, "LIVE");
        // A name made only of spaces must be refused with the name-required toast and must create
        // no group.
        save("  ");
        assertEquals(context.getString(R.string.custom_groups_toast_name_required), ShadowToast.getTextOfLatestToast());
        assertTrue(onWorker(() -> activity.repository.getGroups(userId, playlistId, "LIVE")).isEmpty());

        activity.showNameDialog(playlistId, userId, "LIVE");
        save("Sports");
        List<GroupSummary> groups = onWorker(() -> activity.repository.getGroups(userId, playlistId, "LIVE"));
        // Index 0 is the only group, because the blank attempt added none.
        assertEquals("Sports", groups.get(0).group.customName);
        long groupId = groups.get(0).group.id;
        // The two channels, ids 11 and 12, go in through the repository rather than a dialog. The
        // && means the second save runs only if the first returned true.
        onWorker(() -> activity.repository.saveGroupChannel(groupId, userId, playlistId, "LIVE", 11)
                && activity.repository.saveGroupChannel(groupId, userId, playlistId, "LIVE", 12));
        GroupSummary filled = onWorker(() -> activity.repository.getGroups(userId, playlistId, "LIVE")).get(0);
        assertEquals(2, filled.itemCount);

        // filled keeps the old name after the rename, but it still points at the same group, and
        // confirmDelete is given it as it is.
        activity.showRenameDialog(filled);
        save("Sport TV");
        assertEquals("Sport TV", onWorker(() -> activity.repository.getGroups(userId, playlistId, "LIVE")).get(0).group.customName);

        activity.confirmDelete(filled);
        // The delete dialog needs no typing, so only its positive button is pressed.
        save(null);
        assertTrue(onWorker(() -> activity.repository.getGroups(userId, playlistId, "LIVE")).isEmpty());
    }
}
