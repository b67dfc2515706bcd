/*
 * One LiveData observer class that dispatches on an integer mode to one of several screens,
 * casting both the emitted value and the stored target to the types that mode expects. Modes 0 to
 * 5 drive the channel-visibility, connection-test, group-list, group-management, preferences and
 * remote-mapping fragments; any other mode handles favorite state for a series details activity.
 * Mode and target must be paired correctly at construction, or the first emission throws
 * ClassCastException. Several branches hand follow-up work to an executor or post it to the
 * fragment's view instead of doing it inline.
 */
package app.ui;

import android.view.View;

import androidx.activity.m_2;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ChannelVisibilityManagementFragment;
import com.albevo.wave_iptv.ChannelVisibilitySortViewModel;
import com.albevo.wave_iptv.ConnectionTestFragment;
import com.albevo.wave_iptv.GroupListFragment;
import com.albevo.wave_iptv.GroupManagementFragment;
import com.albevo.wave_iptv.PreferencesFragment;
import com.albevo.wave_iptv.RemoteControlMappingFragment;
import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import app.net.ApiCredentials;
import ui.FilterState;

public final class LiveDataObserver implements Observer<Object> {

    public final int mode;
    public final Object target;

    public LiveDataObserver(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onChanged(Object argument) {
        // Starts true, which is the value mode 4 writes; mode 5 overwrites it with the emitted
        // value.
        boolean flag = true;
        Object target = this.target;

        switch (this.mode) {
            case 0:
                Long newParentId = (Long) argument;
                ChannelVisibilityManagementFragment fragment = (ChannelVisibilityManagementFragment) target;

                // A null playlist id becomes -1, meaning no playlist. changed is computed before
                // the field is overwritten, so a repeated emission of the same id leaves the sort
                // and load state alone.
                long newVal = newParentId != null ? newParentId : -1L;
                boolean changed = newVal != fragment.playlistId;
                fragment.playlistId = newVal;

                // currentUserId is refreshed on every emission from the repository's accessState,
                // or set to -1 when that holds nothing.
                Long dId = fragment.channelRepository.accessState.getValue();
                fragment.currentUserId = dId != null ? dId : -1L;

                if (changed) {
                    ChannelVisibilitySortViewModel svm = fragment.sortViewModel;
                    if (svm != null) {
                        // Each stored sort state is pushed to FilterState.NONE before the map is
                        // cleared, so observers of those LiveData see the reset.
                        for (Object ignoredValue : svm.sortStates.values()) {
                            MutableLiveData<FilterState> state = (MutableLiveData<FilterState>) ignoredValue;
                            state.setValue(FilterState.NONE);
                        }
                        svm.sortStates.clear();
                    }
                    // Load tracking goes back to the -999 sentinel and a count of zero whenever
                    // the playlist changes.
                    fragment.lastLoadedGroupId = -999L;
                    fragment.loadedCount = 0;
                    // With no playlist the group list is emptied and the tabs are redrawn at once;
                    // otherwise work is queued on the fragment's executor.
                    if (fragment.playlistId == -1) {
                        fragment.groups.clear();
                        if (fragment.tabsAdapter != null) {
                            fragment.tabsAdapter.notifyDataSetChanged();
                        }
                    } else {
                        fragment.executor.execute(new m_2(fragment, 20));
                    }
                }
                break;

            case 1:
                PlaylistEntity playlist = (PlaylistEntity) argument;
                ConnectionTestFragment connTestFrag = (ConnectionTestFragment) target;

                // If any of server, user or password is null or empty, only the
                // missing-credentials status is shown and no test starts. Otherwise the spinner is
                // shown, results are hidden and the button is disabled before the test task is
                // submitted, so the button cannot launch a second test while the first is pending.
                if (playlist != null) {
                    String server = playlist.getServerUrl();
                    String user = playlist.getUsername();
                    String pass = playlist.getPassword();

                    if (server == null || server.isEmpty() || user == null || user.isEmpty() || pass == null || pass.isEmpty()) {
                        connTestFrag.statusText.setText(connTestFrag.getString(R.string.btn_statut_informations_de_connexion_manquantes));
                    } else {
                        connTestFrag.progressBar.setVisibility(View.VISIBLE);
                        connTestFrag.resultsLayout.setVisibility(View.GONE);
                        connTestFrag.testButton.setEnabled(false);
                        connTestFrag.statusText.setText(connTestFrag.getString(R.string.btn_statut_test_en_cours));

                        connTestFrag.testRunner = new ApiCredentials(server, user, pass);
                        connTestFrag.executor.execute(new ConnectionTestTask(connTestFrag, 0));
                    }
                } else {
                    connTestFrag.statusText.setText(connTestFrag.getString(R.string.btn_statut_informations_de_connexion_manquantes));
                }
                break;

            case 2:
                Boolean isRegional = (Boolean) argument;
                GroupListFragment groupListFrag = (GroupListFragment) target;

                // Null counts as false; in both branches regionalMode ends up equal to the emitted
                // value.
                boolean regionalVal = isRegional != null ? isRegional : false;
                if (groupListFrag.regionalMode != regionalVal) {
                    groupListFrag.regionalMode = regionalVal;
                } else {
                    groupListFrag.regionalMode = regionalVal;
                }
                break;

            case 3:
                Boolean shouldMoveRegional = (Boolean) argument;
                GroupManagementFragment groupManFrag = (GroupManagementFragment) target;

                boolean regBool = shouldMoveRegional != null ? shouldMoveRegional : false;
                // A changed value posts a FragmentRefreshTask to the fragment's view. An unchanged
                // one only redraws the adapter while the fragment is attached, ignoring exceptions
                // thrown by a view that is being torn down.
                if (groupManFrag.moveRegional != regBool) {
                    groupManFrag.moveRegional = regBool;
                    if (groupManFrag.getView() != null) {
                        groupManFrag.getView().post(new FragmentRefreshTask(groupManFrag, 1));
                    }
                } else {
                    groupManFrag.moveRegional = regBool;
                    if (groupManFrag.isAdded() && groupManFrag.getView() != null) {
                        try {
                            if (groupManFrag.adapter != null) {
                                groupManFrag.adapter.notifyDataSetChanged();
                            }
                        } catch (Exception update_ui) {
                            // Ignore silencieusement l'erreur de vue morte
                        }
                    }
                }
                break;

            case 4:
                Boolean isOrig = (Boolean) argument;
                PreferencesFragment prefs = (PreferencesFragment) target;

                // On passe le flag à true.
                prefs.stateReceived = flag;

                boolean oval = isOrig != null ? isOrig : false;
                // A changed premium value posts a PreferenceUpdateTask to the view; an unchanged
                // one refreshes the section headers directly.
                if (prefs.isPremium != oval) {
                    prefs.isPremium = oval;
                    if (prefs.getView() != null) {
                        prefs.getView().post(new PreferenceUpdateTask(prefs, 3));
                    }
                } else {
                    prefs.isPremium = oval;
                    prefs.updateSectionHeaders();
                }
                break;

            case 5:
                Boolean canScroll = (Boolean) argument;
                RemoteControlMappingFragment fragUI = (RemoteControlMappingFragment) target;

                // Null disables scrolling, the same as an explicit false.
                if (canScroll != null) {
                    flag = canScroll;
                } else {
                    flag = false;
                }
                fragUI.setScrollEnabled(flag);
                break;

            default:
                // Null states and states for any series other than the one shown are ignored. The
                // favorite flag is kept in resumeFocusPending and also drives the favorite button.
                FavoriteState favState = (FavoriteState) argument;
                SerieDetailsActivity uiActivity = (SerieDetailsActivity) target;
                if (favState != null) {
                    if (favState.serieId == uiActivity.serie.id) {
                        android.util.Log.d("SerieDetailsActivity", "[FAVORI] Observer: Série " + favState.serieId + " favori=" + favState.favorite);
                        uiActivity.resumeFocusPending = favState.favorite;
                        uiActivity.updateFavoriteButton(uiActivity.resumeFocusPending);
                    }
                }
                break;
        }
    }
}
