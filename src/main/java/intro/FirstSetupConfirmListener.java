/*
 * Finishes the onboarding's first profile setup when its confirm button is pressed. onClick checks
 * the typed name on the main thread and reads the avatar that the activity's adapter holds at
 * selectedAvatarIndex. It saves both to the user row on the activity's executor, then returns to
 * the main thread to close the dialog and call finishSequence with the values this listener was
 * built with.
 */
package intro;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.oscar.flix.R;

import app.ui.ChoiceAdapter;

/**
 * Confirm button of the first profile setup dialog: the profile created by the import gets the
 * typed name and the chosen avatar, then the onboarding sequence ends.
 */
public final class FirstSetupConfirmListener implements View.OnClickListener {
    public final AppIntroActivity activity;
    public final TextInputEditText nameInput;
    public final TextInputLayout nameLayout;
    public final long userId;
    public final AlertDialog dialog;
    public final PlaylistEntity playlist;
    public final Boolean success;
    public final boolean shouldStop;
    public final boolean wasContentProcessed;

    public FirstSetupConfirmListener(AppIntroActivity activity, TextInputEditText nameInput, TextInputLayout nameLayout, long userId, AlertDialog dialog, PlaylistEntity playlist, Boolean success, boolean shouldStop, boolean wasContentProcessed) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.nameLayout = nameLayout;
        this.userId = userId;
        this.dialog = dialog;
        this.playlist = playlist;
        this.success = success;
        this.shouldStop = shouldStop;
        this.wasContentProcessed = wasContentProcessed;
    }

    @Override
    public void onClick(View view) {
        String name = nameInput.getText() == null ? "" : nameInput.getText().toString().trim();
        // A blank or whitespace-only name shows the error and leaves the dialog open for another
        // try.
        if (name.isEmpty()) {
            nameLayout.setError(activity.getString(R.string.error_nom_vide));
            return;
        }
        nameLayout.setError(null);
        ChoiceAdapter adapter = (ChoiceAdapter) activity.avatarAdapter;
        // An index below zero, such as -1 when no avatar was picked, falls back to the first
        // avatar in the list.
        int avatarResId = (Integer) adapter.items.get(Math.max(0, activity.selectedAvatarIndex));
        // The avatar is kept as its resource entry name rather than as the numeric id.
        String avatar = activity.getResources().getResourceEntryName(avatarResId);
        activity.executor.execute(() -> {
            UserEntity user = activity.database.userDao().findById(userId);
            // If no user has this id, nothing is saved, yet the sequence still finishes below.
            if (user != null) {
                user.setName(name);
                user.setAvatar(avatar);
                activity.database.userDao().update(user);
            }
            activity.runOnUiThread(() -> {
                dialog.dismiss();
                activity.finishSequence(success, shouldStop, playlist, playlist.getPlaylistId(), wasContentProcessed);
            });
        });
    }
}
