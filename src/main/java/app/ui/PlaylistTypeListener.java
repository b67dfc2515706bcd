/*
 * Reacts to the playlist-type radio group in both the add and edit screens, picked by action.
 * Action 0 casts the activity to AddPlaylistActivity, toggles its fields directly, writes the type
 * to the ViewModel and clears its error. Any other action casts to EditPlaylistActivity, drives
 * field visibility through ViewModel LiveData, and moves focus to the matching input. The activity
 * passed must match the action, or the cast throws ClassCastException.
 */
package app.ui;

import android.view.View;
import android.widget.RadioGroup;

import com.oscar.flix.R;
import com.albevo.wave_iptv.AddPlaylistActivity;
import com.albevo.wave_iptv.BaseActivity;
import com.albevo.wave_iptv.EditPlaylistActivity;
import com.albevo.wave_iptv.viewmodels.AddPlaylistViewModel;
import com.albevo.wave_iptv.viewmodels.EditPlaylistViewModel;

/**
 * Listeners du RadioGroup de choix du type de playlist, partagés entre
 * AddPlaylistActivity et EditPlaylistActivity : mettent à jour la visibilité
 * des champs liés au type sélectionné et la valeur correspondante dans le
 * ViewModel (sélection par action).
 */
public final class PlaylistTypeListener implements RadioGroup.OnCheckedChangeListener {
    public final int action;
    public final BaseActivity activity;

    public PlaylistTypeListener(BaseActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch (action) {
            case 0: {
                AddPlaylistActivity activity0 = (AddPlaylistActivity) activity;
                final String type;
                // rbM3uUrl maps to "M3U" and rbId to "id". Any other id leaves the views as they
                // are but still writes an empty type and clears the error.
                if (checkedId == R.id.rbM3uUrl) {
                    activity0.findViewById(R.id.IdFields).setVisibility(View.GONE);
                    activity0.m3uUrlLayout.setVisibility(View.VISIBLE);
                    type = "M3U";
                } else if (checkedId == R.id.rbId) {
                    activity0.findViewById(R.id.IdFields).setVisibility(View.VISIBLE);
                    activity0.m3uUrlLayout.setVisibility(View.GONE);
                    // Switching to the id type also empties the M3U URL field.
                    activity0.m3uUrlInput.setText("");
                    type = "id";
                } else {
                    type = "";
                }
                AddPlaylistViewModel viewModel2 = activity0.viewModel;
                viewModel2.playlistType.setValue(type);
                viewModel2.errorMessage.setValue(null);
                break;
            }
            default: {
                EditPlaylistActivity activity1 = (EditPlaylistActivity) activity;
                EditPlaylistViewModel vm = activity1.viewModel;
                androidx.lifecycle.MutableLiveData<String> typeLive = vm.playlistType;
                androidx.lifecycle.MutableLiveData<Boolean> m3uVisibleLive = vm.m3uFieldsVisible;
                androidx.lifecycle.MutableLiveData<Boolean> idVisibleLive = vm.idFieldsVisible;

                // Unlike the add screen, an unknown id here writes nothing to the ViewModel.
                if (checkedId == R.id.rbM3uUrl) {
                    typeLive.setValue("M3U");
                    m3uVisibleLive.setValue(Boolean.TRUE);
                    idVisibleLive.setValue(Boolean.FALSE);
                } else if (checkedId == R.id.rbId) {
                    typeLive.setValue("id");
                    m3uVisibleLive.setValue(Boolean.FALSE);
                    idVisibleLive.setValue(Boolean.TRUE);
                }

                // Focus moves only when the activity is not busy: to serverUrlInput for the id
                // type and to m3uUrlInput for M3U, each null-checked.
                if (!activity1.busy) {
                    if (checkedId == R.id.rbId) {
                        View view = activity1.serverUrlInput;
                        if (view != null) view.requestFocus();
                    } else if (checkedId == R.id.rbM3uUrl) {
                        View view2 = activity1.m3uUrlInput;
                        if (view2 != null) view2.requestFocus();
                    }
                }
                break;
            }
        }
    }
}
