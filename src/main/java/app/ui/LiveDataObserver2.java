/*
 * Applies values from the LiveData streams of EditPlaylistActivity's view model to its screen,
 * with kind fixing which stream an instance serves. The streams are: an error message, a save
 * result, six text fields, the visibility of the M3U URL and ID containers, the saving flag, and a
 * whole playlist entity. Values are cast without checks, so each instance must be observed only on
 * a stream whose value type matches its kind.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.oscar.flix.R;
import com.albevo.wave_iptv.EditPlaylistActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;

public final class LiveDataObserver2 implements Observer {
    public final EditPlaylistActivity activity;

    @Override
    public final void onChanged(Object obj) {
        switch (this.kind) {
            case 0:
                String message = (String) obj;
                // Null and empty messages are skipped, so neither leads to a toast.
                if (message != null && !message.isEmpty()) {
                    Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
                    this.activity.viewModel.errorMessage.setValue(null);
                }
                break;
            case 1:
                Boolean saved = (Boolean) obj;
                // Any non-null Boolean, true or false, is taken as a finished save: it shows the
                // success toast, sets RESULT_OK and closes the activity. A null value changes
                // nothing.
                if (saved != null) {
                    Toast.makeText(this.activity, this.activity.getString(R.string.toast_playlist_enregistre_avec_succs), Toast.LENGTH_SHORT).show();
                    this.activity.setResult(Activity.RESULT_OK);
                    this.activity.finish();
                } else {
                    this.activity.getClass();
                }
                break;
            case 2:
                String name = (String) obj;
                // Cases 2 to 7 each route one string stream into its own input field through
                // EditPlaylistActivity.setTextIfChanged.
                EditPlaylistActivity.setTextIfChanged(this.activity.nameInput, name);
                break;
            case 3:
                String m3uUrl = (String) obj;
                EditPlaylistActivity.setTextIfChanged(this.activity.m3uUrlInput, m3uUrl);
                break;
            case 4:
                String epgUrl = (String) obj;
                EditPlaylistActivity.setTextIfChanged(this.activity.epgUrlInput, epgUrl);
                break;
            case 5:
                String serverUrl = (String) obj;
                EditPlaylistActivity.setTextIfChanged(this.activity.serverUrlInput, serverUrl);
                break;
            case 6:
                String username = (String) obj;
                EditPlaylistActivity.setTextIfChanged(this.activity.usernameInput, username);
                break;
            case 7:
                String password = (String) obj;
                EditPlaylistActivity.setTextIfChanged(this.activity.passwordInput, password);
                break;
            case 8:
                Boolean showM3uUrl = (Boolean) obj;
                // The Boolean is unboxed directly, so a null value on this stream or the next one
                // would throw a NullPointerException.
                this.activity.m3uUrlContainer.setVisibility(showM3uUrl.booleanValue() ? View.VISIBLE : View.GONE);
                break;
            case 9:
                Boolean showIdFields = (Boolean) obj;
                this.activity.idFieldsContainer.setVisibility(showIdFields.booleanValue() ? View.VISIBLE : View.GONE);
                break;
            case 10:
                Boolean saving = (Boolean) obj;
                // While saving is true both buttons are disabled, and they are enabled again when
                // it turns false.
                this.activity.saveButton.setEnabled(!saving.booleanValue());
                this.activity.cancelButton.setEnabled(!saving.booleanValue());
                break;
            default:
                PlaylistEntity playlistEntity = (PlaylistEntity) obj;
                int i = EditPlaylistActivity.NO_PLAYLIST;
                if (playlistEntity != null) {
                    // For the radio group, a type of "M3U" or "M3U_URL" in any letter case selects
                    // rbM3uUrl, and any other type, null included, selects rbId.
                    int checkedId = R.id.rbId;
                    if ("M3U".equalsIgnoreCase(playlistEntity.getType()) || "M3U_URL".equalsIgnoreCase(playlistEntity.getType())) {
                        checkedId = R.id.rbM3uUrl;
                    }
                    // The group is changed only when its checked button differs from the target,
                    // so an entity that matches the screen triggers no selection change.
                    if (this.activity.playlistTypeGroup.getCheckedRadioButtonId() != checkedId) {
                        // busy is true only while the programmatic check call runs and is reset
                        // right after it.
                        this.activity.busy = true;
                        this.activity.playlistTypeGroup.check(checkedId);
                        this.activity.busy = false;
                    }
                    View view = this.activity.nameInput;
                    if (view != null) {
                        // The last step is posted to nameInput's message queue, so it runs after
                        // this callback returns; with no nameInput nothing is posted.
                        view.post(new androidx.activity.m_2(this.activity, 23));
                        break;
                    }
                }
                break;
        }
    }

    public final int kind;

    public LiveDataObserver2(EditPlaylistActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
