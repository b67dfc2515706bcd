/*
 * Runs one profile database operation off the main thread and reports only through the view
 * model's LiveData fields with postValue, so observers receive results on the main thread. The
 * first constructor serves the id-only kinds, while the second fixes kind 2 and carries the entity
 * to write. An exception from any branch is logged with its kind and becomes one error message on
 * avatarError, which makes avatarError the single error channel for all three kinds.
 */
package tasks;

import android.content.Context;
import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.viewmodels.AddEditProfileViewModel;

import java.util.Date;

/**
 * Background work of AddEditProfileViewModel, run on its executor. Kind 0 loads the profile being
 * edited; kind 1 deletes a profile created for a first playlist that was not added, with its
 * playlists; kind 2 saves the profile (a new one reports its id, an edited one the update).
 */
public final class ViewModelTask implements Runnable {
    public final AddEditProfileViewModel viewModel;
    public final long userId;
    public final UserEntity user;
    public final boolean isNew;
    public final int kind;

    /**
     * Used for the id-only kinds 0 and 1; here user is null and isNew is false.
     */
    public ViewModelTask(AddEditProfileViewModel viewModel, long userId, int kind) {
        this.viewModel = viewModel;
        this.userId = userId;
        this.user = null;
        this.isNew = false;
        this.kind = kind;
    }

    /**
     * Always builds kind 2; userId is copied from the entity, so user must be non-null when this
     * constructor is called.
     */
    public ViewModelTask(AddEditProfileViewModel viewModel, boolean isNew, UserEntity user) {
        this.viewModel = viewModel;
        this.userId = user.getUserId();
        this.user = user;
        this.isNew = isNew;
        this.kind = 2;
    }

    @Override
    public void run() {
        // The application context resolves strings, drawables and AppDatabase; it is read before
        // the try so the catch can use it too.
        Context context = viewModel.getApplication();
        try {
            switch (kind) {
                case 0: {
                    UserEntity found = viewModel.userDao.findById(userId);
                    // A missing profile is reported on avatarError, the same field the catch uses,
                    // and no edit-mode values are posted.
                    if (found == null) {
                        viewModel.avatarError.postValue(context.getString(com.oscar.flix.R.string.error_profile_not_found));
                        return;
                    }
                    viewModel.currentUser.postValue(found);
                    viewModel.isEditMode.postValue(Boolean.TRUE);
                    viewModel.profileName.postValue(found.getName());
                    // The stored avatar is a drawable resource name; getIdentifier returns 0 when
                    // no drawable has that name, and then selectedAvatar keeps its current value.
                    int avatarId = found.getAvatar() == null ? 0
                            : context.getResources().getIdentifier(found.getAvatar(), "drawable", context.getPackageName());
                    if (avatarId != 0) {
                        viewModel.selectedAvatar.postValue(avatarId);
                    }
                    return;
                }
                case 1: {
                    // The playlists owned by the user are removed before the user row, so no
                    // playlist is left pointing at a deleted owner id.
                    AppDatabase database = AppDatabase.getInstance(context);
                    database.playlistDao().deleteByUserOwner(userId);
                    viewModel.userDao.deleteById(userId);
                    return;
                }
                // Reached by kind 2 and by any other value.
                default:
                    if (isNew) {
                        // createdAt is set only on insert; the update path writes the entity
                        // exactly as it was given.
                        user.setCreatedAt(new Date());
                        long newId = viewModel.userDao.insert(user);
                        // The id returned by insert is posted on newUserId.
                        viewModel.newUserId.postValue(newId);
                    } else {
                        viewModel.userDao.update(user);
                        // profileUpdated carries no value; posting null only tells observers that
                        // the update finished.
                        viewModel.profileUpdated.postValue(null);
                    }
                    return;
            }
        } catch (Exception e) {
            // Failures of every kind, including load and delete, end here and always post the
            // profile-save error text.
            Log.e("AddEditProfileVM", "Profile task " + kind + " failed", e);
            viewModel.avatarError.postValue(context.getString(com.oscar.flix.R.string.toast_erreur_lors_de_la_sauvegarde_du_profil));
        }
    }
}
