/*
 * Renames the user with the given ID and changes their avatar in the activity's database, then
 * posts the follow-up step to the UI thread. When the user is found and updated, a
 * PlaylistActionRunnable continues with the playlist, dialog, navigator and flags. When no user
 * matches, a DispatchTask of kind 9 runs instead. The playlist and the three flags are not read
 * here; they are only carried through to that follow-up step.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;

import androidx.appcompat.app.AlertDialog;

/**
 * Met à jour l'utilisateur par défaut avec le nom et l'avatar fournis,
 * puis poursuit sur le thread UI.
 *
 */
public final class DefaultUserUpdateTask implements Runnable {
    public final M3ULoadingActivity activity;
    public final long userId;
    public final String name;
    public final String avatar;
    public final AlertDialog callback;
    public final M3UAuthTask navigator;
    public final PlaylistEntity playlist;
    public final boolean replaceExisting;
    public final boolean fromSettings;
    public final boolean isFirstLaunch;

    public DefaultUserUpdateTask(M3ULoadingActivity activity, long userId, String name, String avatar, AlertDialog callback, M3UAuthTask navigator, PlaylistEntity playlist, boolean replaceExisting, boolean fromSettings, boolean isFirstLaunch) {
        this.activity = activity;
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
        this.callback = callback;
        this.navigator = navigator;
        this.playlist = playlist;
        this.replaceExisting = replaceExisting;
        this.fromSettings = fromSettings;
        this.isFirstLaunch = isFirstLaunch;
    }

    @Override
    public void run() {
        // Chercher l'utilisateur par défaut
        UserEntity userToUpdate = activity.database.userDao().findById(userId);

        // A null lookup means no row has this ID, so nothing is written and the error path is
        // taken.
        if (userToUpdate != null) {
            // L'utilisateur existe, on le met à jour
            userToUpdate.setName(name);
            userToUpdate.setAvatar(avatar);
            // The setters only change the loaded object; this update call is what writes the new
            // name and avatar back through the DAO.
            activity.database.userDao().update(userToUpdate);
            Log.i("FadeMove", "Utilisateur par défaut (ID: " + userId + ") mis à jour avec Nom: " + name + ", Avatar: " + avatar);
            // Both branches end with exactly one runOnUiThread call, so every run leaves one
            // UI-side continuation.
            activity.runOnUiThread(new PlaylistActionRunnable(playlist, navigator, callback, replaceExisting, fromSettings, isFirstLaunch));
        } else {
            Log.e("FadeMove", "Erreur: Impossible de trouver l'utilisateur par défaut (ID: " + userId + ") pour la mise à jour.");
            activity.runOnUiThread(new DispatchTask(activity, callback, navigator, 9));
        }
    }
}
