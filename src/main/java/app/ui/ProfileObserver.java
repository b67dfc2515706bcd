/*
 * Observer for AddEditProfileActivity that binds one view-model stream to the profile screen,
 * chosen by the mode given at construction, which also fixes the type the emitted value must have.
 * The streams cover the screen title, the name field, the avatar list and selection, a field
 * error, a toast error, edit-save completion and creation of a new user. A completed edit closes
 * the activity with RESULT_OK, while a new positive user id launches the onboarding intro through
 * the activity's result launcher.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.oscar.flix.R;
import com.albevo.wave_iptv.AddEditProfileActivity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;

import java.util.ArrayList;
import java.util.List;

public final class ProfileObserver implements Observer {

    public final int mode;
    public final AddEditProfileActivity activity;

    public ProfileObserver(AddEditProfileActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object argument) {
        AddEditProfileActivity activity = this.activity;

        switch (this.mode) {
            case 0:
                Boolean isEditingMode = (Boolean) argument;
                // The Boolean is unboxed, so this stream must not emit null.
                activity.titleView.setText(activity.getString(isEditingMode ? R.string.ui_modifier_le_profil : R.string.ui_creer_un_profil));
                break;

            case 1:
                String activeProfileName = (String) argument;
                if (activeProfileName != null) {
                    // The field is rewritten only when its text differs, so an emission echoing
                    // what the user typed leaves the cursor alone; after a rewrite the cursor
                    // moves to the end.
                    if (!activity.profileNameInput.getText().toString().equals(activeProfileName)) {
                        activity.profileNameInput.setText(activeProfileName);
                        activity.profileNameInput.setSelection(activity.profileNameInput.length());
                    }
                }
                break;

            case 2:
                List<Integer> loadedAvatarIds = (List<Integer>) argument;
                if (loadedAvatarIds != null) {
                    SelectableAdapter adapter = activity.avatarAdapter;
                    ArrayList items = (ArrayList) adapter.items;
                    // The adapter's list is replaced in place, and the selection is reset to -1
                    // before a full redraw, because positions from the old list no longer apply.
                    items.clear();
                    items.addAll(loadedAvatarIds);
                    int oldSelectedPos = adapter.selected;
                    adapter.selected = -1;
                    adapter.notifyDataSetChanged();
                    if (oldSelectedPos != -1) {
                        items.size();
                    }
                }
                break;

            case 3:
                Integer newSelectedId = (Integer) argument;
                if (newSelectedId != null) {
                    SelectableAdapter adapter = activity.avatarAdapter;
                    // The selection arrives as an avatar id and is mapped to a position with
                    // indexOf; ids not in the list, or already selected, are ignored. Example:
                    // items [3, 7, 9] with position 0 selected and 9 emitted gives position 2, and
                    // only rows 0 and 2 are redrawn.
                    int newPosition = ((ArrayList) adapter.items).indexOf(newSelectedId);
                    if (newPosition != -1 && newPosition != adapter.selected) {
                        int oldPos = adapter.selected;
                        adapter.selected = newPosition;
                        if (oldPos != -1) {
                            adapter.notifyItemChanged(oldPos);
                        }
                        adapter.notifyItemChanged(adapter.selected);
                    }
                }
                break;

            case 4:
                String nameError = (String) argument;
                // The emitted string is passed through unchanged, including null.
                activity.profileNameLayout.setError(nameError);
                break;

            case 5:
                String validationError = (String) argument;
                // Only a non-empty message produces a toast.
                if (validationError != null && !validationError.isEmpty()) {
                    Toast.makeText(activity, validationError, Toast.LENGTH_SHORT).show();
                }
                break;

            case 6:
                Void result = (Void) argument;
                // The input is dismissed and RESULT_OK set before the activity finishes.
                android.util.Log.d("AddEditProfileAct", "Sauvegarde réussie (mode édition), fermeture.");
                activity.dismissInput();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                break;

            default:
                Long newUserIdResult = (Long) argument;
                // Only a positive id starts onboarding. The intent marks this as the first
                // playlist rather than an additional one and asks the intro to skip its welcome
                // slide.
                if (newUserIdResult != null && newUserIdResult > 0) {
                    android.util.Log.d("AddEditProfileAct", "getString(R.string.log_navigation_vers_m3uloadingactivity_pour_nouveau_us) " + newUserIdResult);
                    activity.lastUserId = newUserIdResult;
                    Intent intent = new Intent(activity, AppIntroActivity.class);
                    intent.putExtra("user_id", newUserIdResult);
                    intent.putExtra("is_additional_playlist", false);
                    intent.putExtra("skip_welcome_slide", true);
                    activity.resultLauncher.launch(intent);
                }
                break;
        }
    }
}
