package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.lifecycle.MutableLiveData;

import com.albevo.wave_iptv.AddEditProfileActivity;
import com.albevo.wave_iptv.viewmodels.EditPlaylistViewModel;

/**
 * Pushes the text of a field into a view model. Kind 0: the profile name of
 * AddEditProfileActivity (its error is cleared). Kind 1: a field of EditPlaylistActivity, the
 * PlaylistEditHelper's action naming it (0 name, 1 M3U URL, 2 EPG URL, 3 server, 4 username,
 * 5 password). Kind 2: the target is the MutableLiveData itself.
 */
public final class TextWatcherAdapter implements TextWatcher {
    public final Object target;
    public final int kind;

    public TextWatcherAdapter(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        switch (kind) {
            case 0: {
                AddEditProfileActivity activity = (AddEditProfileActivity) target;
                if (!text.equals(activity.viewModel.profileName.getValue())) {
                    activity.viewModel.profileName.setValue(text);
                }
                activity.viewModel.nameError.setValue(null);
                break;
            }
            case 1: {
                PlaylistEditHelper helper = (PlaylistEditHelper) target;
                EditPlaylistViewModel vm = helper.activity.viewModel;
                MutableLiveData<String> field;
                switch (helper.action) {
                    case 0: field = vm.nameLiveData; break;
                    case 1: field = vm.m3uUrlLiveData; break;
                    case 2: field = vm.epgUrlLiveData; break;
                    case 3: field = vm.serverUrlLiveData; break;
                    case 4: field = vm.usernameLiveData; break;
                    default: field = vm.passwordLiveData; break;
                }
                if (!text.equals(field.getValue())) {
                    field.setValue(text);
                }
                break;
            }
            default:
                ((MutableLiveData<String>) target).setValue(text);
                break;
        }
    }
}
