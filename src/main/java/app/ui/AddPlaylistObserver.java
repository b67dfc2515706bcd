/*
 * Routes LiveData values of the add-playlist screen to its views. The step chosen at construction
 * decides whether a value is read as a field error text, a message or a save result. A successful
 * save closes the activity and returns its ids.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.oscar.flix.R;
import com.albevo.wave_iptv.AddPlaylistActivity;

/**
 * Observer used by {@link AddPlaylistActivity}: steps 0 and 1 show field errors,
 * step 2 shows a message as a toast, any other step handles the result of adding
 * a playlist.
 */
public final class AddPlaylistObserver implements androidx.lifecycle.Observer {

    public final int step;
    public final AddPlaylistActivity activity;

    public AddPlaylistObserver(AddPlaylistActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object value) {
        AddPlaylistActivity b = this.activity;
    switch (step) {
        case 0:
            // The value is passed through unchanged, so whatever string the view model emits, null
            // included, becomes the name field's error.
            b.nameLayout.setError((String) value);
            break;
        case 1:
            b.serverUrlLayout.setError((String) value);
            break;
        case 2:
            String s = (String) value;
            // Null and empty strings are skipped, so clearing the message never shows a blank
            // toast.
            if (s != null && !s.isEmpty()) {
                Toast.makeText(b, s, Toast.LENGTH_SHORT).show();
            }
            break;
        default:
            model.PlaylistSaveResult loginResult = (model.PlaylistSaveResult) value;
            // A null result is expected after the reset at the end of this branch, because that
            // reset calls this same observer again with null. Skipping it keeps the activity from
            // toasting or finishing a second time.
            if (loginResult != null) {
                if (loginResult.success) {
                    Toast.makeText(b, b.getString(R.string.toast_playlist_ajoute),
                            Toast.LENGTH_SHORT).show();
                    Intent result = new Intent();
                    result.putExtra("success", true);
                    result.putExtra("userId", loginResult.userId);
                    result.putExtra("playlistId", loginResult.playlistId);
                    b.setResult(Activity.RESULT_OK, result);
                    b.finish();
                } else {
                    String msg = b.getString(R.string.toast_erreur_interne)
                            + ": " + loginResult.message;
                    Toast.makeText(b, msg, Toast.LENGTH_LONG).show();
                }
                // Consume the one-shot result so it's not re-delivered
                b.viewModel.saveResult.setValue(null);
            }
            break;
    }
}
}
