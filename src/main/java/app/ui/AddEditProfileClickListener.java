/*
 * Click handler for the profile editor, where action picks the behaviour. Action 0 calls
 * dismissInput and closes the activity. Action 1 focuses the clicked view and posts a follow-up 50
 * ms later. Any other value validates the form and saves the profile on the view model's executor.
 */
package app.ui;

import android.view.View;

import com.albevo.wave_iptv.AddEditProfileActivity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.viewmodels.AddEditProfileViewModel;

public final class AddEditProfileClickListener implements View.OnClickListener {
    public final int action;
    public final AddEditProfileActivity activity;

    public AddEditProfileClickListener(AddEditProfileActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AddEditProfileActivity activity = this.activity;
        switch (action) {
            case 0: {
                int i1 = AddEditProfileActivity.DEFAULT_MODE;
                activity.dismissInput();
                activity.finish();
                return;
            }
            case 1: {
                int i1 = AddEditProfileActivity.DEFAULT_MODE;
                // A null view ends action 1 without doing anything.
                if (view == null) return;
                view.requestFocus();
                view.postDelayed(new androidx.activity.r_2(activity, view, 25), 50);
                return;
            }
            default: {
                int i3 = AddEditProfileActivity.DEFAULT_MODE;
                activity.dismissInput();
                AddEditProfileViewModel viewModel = activity.viewModel;
                String nameInput = (String) viewModel.profileName.getValue();
                Integer avatarId = (Integer) viewModel.selectedAvatar.getValue();
                // Validation stops at the first failure: a blank or whitespace-only name sets
                // nameError, and the avatar is then not checked.
                if (nameInput == null || nameInput.trim().isEmpty()) {
                    viewModel.nameError.setValue("Le nom du profil ne peut pas être vide.");
                    return;
                }
                // An avatar id of 0 counts as unselected, just like null.
                if (avatarId == null || avatarId == 0) {
                    viewModel.avatarError.setValue("Veuillez sélectionner un avatar.");
                    return;
                }

                // The avatar is stored by its resource entry name rather than its numeric id; an
                // id that is not a resource makes getResourceEntryName throw.
                String avatarResName = viewModel.getApplication().getResources().getResourceEntryName(avatarId);
                UserEntity existingUser = (UserEntity) viewModel.currentUser.getValue();
                boolean isNew = existingUser == null;
                // With no current user a new entity is built; otherwise the loaded one is edited
                // in place. isNew is passed to ViewModelTask along with the entity.
                UserEntity userToSave = isNew ? new UserEntity() : existingUser;

                userToSave.setName(nameInput.trim());
                userToSave.setAvatar(avatarResName);

                tasks.ViewModelTask saveTask = new tasks.ViewModelTask(viewModel, isNew, userToSave);
                viewModel.executor.execute(saveTask);
                return;
            }
        }
    }
}
