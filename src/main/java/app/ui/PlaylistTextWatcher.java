/*
 * Copies each edit of an add-playlist field into the matching LiveData on the activity's
 * ViewModel, with kind choosing the field; for the name and server URL fields it also clears any
 * error shown. Only onTextChanged does anything, so updates happen on every text change rather
 * than after editing ends.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.albevo.wave_iptv.AddPlaylistActivity;
import com.albevo.wave_iptv.viewmodels.AddPlaylistViewModel;

// Répercute la saisie dans le ViewModel et efface les erreurs des champs
public final class PlaylistTextWatcher implements TextWatcher {
    /**
     * 0 is the playlist name, 1 the server URL and any other value the EPG URL.
     */
    public final int kind;
    public final AddPlaylistActivity activity;

    public PlaylistTextWatcher(AddPlaylistActivity addPlaylistActivity, int i) {
        this.kind = i;
        this.activity = addPlaylistActivity;
    }

    private final void afterNameChanged(Editable s) {}

    private final void afterServerUrlChanged(Editable s) {}

    private final void afterOptionalChanged(Editable s) {}

    private final void beforeNameChanged(int start, int count, int after, CharSequence s) {}

    private final void beforeServerUrlChanged(int start, int count, int after, CharSequence s) {}

    private final void beforeOptionalChanged(int start, int count, int after, CharSequence s) {}

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable s) {
        int i = this.kind;
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        int i = this.kind;
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (kind) {
            case 0:
                AddPlaylistActivity addPlaylistActivity = this.activity;
                AddPlaylistViewModel addPlaylistViewModel = addPlaylistActivity.viewModel;
                // The CharSequence is turned into a String so the LiveData holds a snapshot rather
                // than the live editable text.
                String text = s.toString();
                addPlaylistViewModel.playlistName.setValue(text);
                // Clearing the error as soon as the text changes removes a validation message once
                // the user starts correcting the field.
                addPlaylistActivity.nameLayout.setError(null);
                break;
            case 1:
                AddPlaylistActivity addPlaylistActivity2 = this.activity;
                AddPlaylistViewModel addPlaylistViewModel2 = addPlaylistActivity2.viewModel;
                String text2 = s.toString();
                addPlaylistViewModel2.url.setValue(text2);
                addPlaylistActivity2.serverUrlLayout.setError(null);
                break;
            default:
                // Only the value is stored for this field; no layout error is cleared.
                this.activity.viewModel.epgUrl.setValue(s.toString());
                break;
        }
    }
}
