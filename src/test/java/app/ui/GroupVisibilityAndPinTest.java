package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.GroupVisibilityListFragment;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.ParentalCodeEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import app.data.GroupCacheStore;
import app.util.SearchOptimizer;

/** Issue 15: hiding and showing a group; a group locked behind the parental PIN. */
@RunWith(RobolectricTestRunner.class)
public class GroupVisibilityAndPinTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppDatabase db = AppDatabase.getInstance(context);

    /** Room refuses the main thread, which the test runs on. */
    private static <T> T onWorker(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        return task.get();
    }

    private long insertUser() throws Exception {
        return onWorker(() -> {
            UserEntity user = new UserEntity();
            user.name = "Ana";
            return db.userDao().insert(user);
        });
    }

    @Test
    public void aHiddenGroupLeavesTheHomesAndComesBackWhenShown() throws Exception {
        long userId = insertUser();
        long[] groupIds = onWorker(() -> {
            PlaylistEntity playlist = new PlaylistEntity();
            playlist.userOwnerId = userId;
            long playlistId = db.playlistDao().insertPlaylist(playlist);
            long[] ids = new long[3];
            for (int i = 0; i < 2; i++) {
                GroupEntity group = new GroupEntity();
                group.originalName = group.customName = "Group " + i;
                group.type = "LIVE";
                group.playlistId = playlistId;
                group.isVisible = true;
                ids[i] = db.groupDao().insertGroup(group);
            }
            ids[2] = playlistId;
            return ids;
        });
        GroupVisibilityListFragment fragment = new GroupVisibilityListFragment();
        fragment.groupVisibilityDao = db.groupVisibilityDao();
        fragment.lastRequestTime = userId;
        EntryState entry = new EntryState();
        entry.timestamp = groupIds[0];
        ArrayList<EntryState> entries = new ArrayList<>(List.of(entry));
        SearchOptimizer homes = new SearchOptimizer(db);

        onWorker(Executors.callable(new VisibilityTask(fragment, entries, false, context, false)));
        assertEquals(java.util.Set.of(groupIds[1]), onWorker(() -> homes.getVisibleGroupIds(userId, groupIds[2])));
        onWorker(Executors.callable(new VisibilityTask(fragment, entries, true, context, false)));
        assertEquals(java.util.Set.of(groupIds[0], groupIds[1]), onWorker(() -> homes.getVisibleGroupIds(userId, groupIds[2])));
    }

    private static EditText findField(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            EditText found = findField(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void enterPin(AlertDialog dialog, EditText field, String pin) throws InterruptedException {
        field.setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aLockedGroupRefusesAWrongPinAndOpensWithTheRightOne() throws Exception {
        long userId = insertUser();
        onWorker(() -> {
            ParentalCodeEntity code = new ParentalCodeEntity();
            code.setUserId(userId);
            code.setPinCode(GroupCacheStore.hashPin("4321"));
            code.setActive(true);
            db.parentalCodeDao().insert(code);
            return null;
        });
        AppIntroActivity activity = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        boolean[] opened = {false};
        com.bumptech.glide.e_2.D(activity, userId, "Locked", "PIN", "OK", () -> opened[0] = true, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = findField(dialog.getWindow().getDecorView());

        enterPin(dialog, field, "1111");
        assertFalse(opened[0]);
        assertEquals(1, (int) onWorker(() -> db.parentalCodeDao().getByUserId(userId).getFailedAttempts()));
        enterPin(dialog, field, "4321");
        assertTrue(opened[0]);
    }
}
