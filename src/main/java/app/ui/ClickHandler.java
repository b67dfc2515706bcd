package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.albevo.wave_iptv.EditPlaylistActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.viewmodels.EditPlaylistViewModel;
import com.oscar.flix.R;

import app.session.SessionManager2;

/**
 * Click listener shared by several screens; the target's type picks the screen and kind the view.
 * EditPlaylistActivity: 0 a text field (focus it and show the keyboard), 1 Save, 2 Cancel.
 * GroupVisibilityListFragment: 0 parental access, 1 show/hide all groups.
 */
public final class ClickHandler implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ClickHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (target instanceof EditPlaylistActivity) {
            onEditPlaylistClick((EditPlaylistActivity) target, view);
        } else if (target instanceof com.albevo.wave_iptv.GroupVisibilityListFragment) {
            onGroupVisibilityClick((com.albevo.wave_iptv.GroupVisibilityListFragment) target);
        }
    }

    /**
     * Group visibility list: 0 the parental access button (locks access again, or asks for the PIN,
     * or to create one), 1 shows or hides every group of the list.
     */
    private void onGroupVisibilityClick(com.albevo.wave_iptv.GroupVisibilityListFragment fragment) {
        if (kind == 0) {
            if (fragment.parentalUnlocked) {
                fragment.parentalUnlocked = false;
                fragment.updateParentalButton();
                fragment.refreshList();
                return;
            }
            fragment.getExecutor().execute(new UiTaskRunner(fragment,
                    new app.parental.ParentalCodeRepository(fragment.requireContext()), 2));
            return;
        }
        if (fragment.allVisibilityPending || fragment.items.isEmpty()) {
            return;
        }
        fragment.allVisibilityPending = true;
        fragment.toggleVisibilityButton.setEnabled(false);
        boolean show = fragment.hasHiddenGroups();
        fragment.getExecutor().execute(new VisibilityTask(fragment, new java.util.ArrayList<>(fragment.items),
                show, fragment.requireContext(), true));
    }

    private void onEditPlaylistClick(EditPlaylistActivity activity, View view) {
        switch (kind) {
            case 0: {
                view.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    activity.keyboardVisible = true;
                }
                break;
            }
            case 1:
                activity.hideKeyboard(activity.getCurrentFocus(), false);
                savePlaylist(activity.viewModel);
                break;
            default:
                activity.hideKeyboard(activity.getCurrentFocus(), false);
                activity.finish();
                break;
        }
    }

    /**
     * Checks the form (a name; the list URL for an M3U playlist, the server for an Xtream "id"
     * one) and writes the changes into the loaded playlist off the main thread.
     */
    private static void savePlaylist(EditPlaylistViewModel vm) {
        PlaylistEntity playlist = vm.currentPlaylist;
        Context context = vm.appContext();
        if (playlist == null) {
            vm.errorMessage.setValue(context.getString(R.string.error_playlist_non_trouvee));
            return;
        }
        String name = trim(vm.nameLiveData.getValue());
        boolean xtream = "id".equalsIgnoreCase(vm.typeLiveData.getValue());
        String url = trim(xtream ? vm.serverUrlLiveData.getValue() : vm.m3uUrlLiveData.getValue());
        if (TextUtils.isEmpty(name)) {
            vm.errorMessage.setValue(context.getString(R.string.error_nom_vide));
            return;
        }
        if (TextUtils.isEmpty(url)) {
            vm.errorMessage.setValue(context.getString(xtream ? R.string.error_url_serveur_vide : R.string.error_url_m3u_vide));
            return;
        }
        vm.loading.setValue(Boolean.TRUE);
        String username = trim(vm.usernameLiveData.getValue());
        String password = trim(vm.passwordLiveData.getValue());
        String epgUrl = trim(vm.epgUrlLiveData.getValue());
        vm.executor.execute(() -> {
            try {
                playlist.setName(name);
                playlist.setType(xtream ? "id" : "M3U");
                playlist.setServerUrl(url);
                playlist.setUsername(xtream ? username : null);
                playlist.setPassword(xtream ? password : null);
                playlist.setEpgUrl(TextUtils.isEmpty(epgUrl) ? null : epgUrl);
                vm.playlistDao.updatePlaylist(playlist);
                // The session keeps a copy of its playlist (the connection test reads it): it gets the saved one.
                SessionManager2 session = SessionManager2.getInstance(context);
                if (session.getPlaylistId() == playlist.getPlaylistId()) session.activePlaylist.postValue(playlist);
                vm.playlistResult.postValue(Boolean.TRUE);
            } catch (Exception e) {
                vm.errorMessage.postValue(context.getString(R.string.error_chargement));
            } finally {
                vm.loading.postValue(Boolean.FALSE);
            }
        });
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
