/*
 * Handles the two buttons of the add-playlist screen: type 0 saves and any other type cancels.
 * Saving goes through the activity's view model. It resolves the user id and validates the form
 * fields, publishing each check's error text (or null once that check passes) to the view model's
 * live fields. Only a valid form sets loading and queues a PlaybackLoadTask on the view model's
 * executor. Cancelling returns a result with success false and the new user id, then finishes the
 * activity.
 */
package app.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.oscar.flix.R;
import com.albevo.wave_iptv.AddPlaylistActivity;
import com.albevo.wave_iptv.viewmodels.AddPlaylistViewModel;

public final class AddPlaylistClickListener implements View.OnClickListener {
   public final int type;
   public final AddPlaylistActivity activity;

   public AddPlaylistClickListener(AddPlaylistActivity activity, int type) {
      this.type = type;
      this.activity = activity;
   }

   /**
    * Result code 0 is Activity.RESULT_CANCELED, and the caller still gets newUserId in the extras.
    */
   private void onCancelClicked() {
      Log.d("AddPlaylistAct", "Clic sur Annuler. newUserId = " + this.activity.newUserId);
      Intent intent = new Intent();
      intent.putExtra("success", false);
      intent.putExtra("userId", this.activity.newUserId);
      this.activity.setResult(0, intent);
      this.activity.finish();
   }

   @Override
   public final void onClick(View view) {
      if (this.type != 0) {
         this.onCancelClicked();
      } else {
         AddPlaylistViewModel viewModel = this.activity.viewModel;
         // -1 marks an unknown user. It is looked up once from the repository, and if it is still
         // -1 an error is shown and nothing is validated or saved.
         if (viewModel.userId == -1L) {
            viewModel.userId = viewModel.userRepository.getUserId();
            if (viewModel.userId == -1L) {
               String message = viewModel.getApplication().getString(R.string.error_utilisateur_non_identifie);
               viewModel.errorMessage.setValue(message);
               return;
            }
         }

         String name = viewModel.playlistName.getValue();
         String playlistType = viewModel.playlistType.getValue();
         String url = viewModel.url.getValue();
         String epgUrl = viewModel.epgUrl.getValue();
         String username = viewModel.username.getValue();
         String password = viewModel.password.getValue();
         boolean valid;
         // Checks run in the order name, type, URL and stop at the first failure, so later error
         // fields keep whatever they held before: an empty name leaves typeError and urlError
         // untouched.
         if (TextUtils.isEmpty(name)) {
            viewModel.nameError.setValue(viewModel.getApplication().getString(R.string.error_nom_vide));
            valid = false;
         } else {
            viewModel.nameError.setValue(null);
            if (TextUtils.isEmpty(playlistType)) {
               viewModel.typeError.setValue(viewModel.getApplication().getString(R.string.error_selectionner_type));
               valid = false;
            } else {
               viewModel.typeError.setValue(null);
               // A URL is required only for the "M3U" and "id" types. Other types pass with an
               // empty URL.
               if ("M3U".equals(playlistType) && TextUtils.isEmpty(url)) {
                  viewModel.urlError.setValue(viewModel.getApplication().getString(R.string.error_url_m3u_vide));
                  valid = false;
               } else if ("id".equals(playlistType) && TextUtils.isEmpty(url)) {
                  viewModel.urlError.setValue(viewModel.getApplication().getString(R.string.error_url_serveur_vide));
                  valid = false;
               } else {
                  viewModel.urlError.setValue(null);
                  valid = true;
               }
            }
         }

         if (!valid) {
            return;
         }

         // Loading is turned on before the task is queued; the task gets the type, name, URL,
         // username and password read above.
         viewModel.loading.setValue(Boolean.TRUE);
         PlaybackLoadTask task = new PlaybackLoadTask(viewModel, playlistType, name, url, username, password);
         viewModel.executor.execute(task);
      }

   }
}
