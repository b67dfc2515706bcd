/*
 * Runs one of several jobs for a GroupListFragment, chosen by the action code given at
 * construction. Action 3 is the loader: it reads the session ids, queries the playlist's groups,
 * then filters, names and counts each one. It hands its outcome to the UI thread through
 * runOnUiThread, using new instances of this class with action 4 (bad session), 5 (refresh) or 6
 * (load error). Actions 0 and default move focus to the row at selectedPosition; action 1
 * broadcasts a group order change and action 2 shows the order-save error toast.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.FilmDao;
import com.albevo.wave_iptv.GroupListFragment;
import com.albevo.wave_iptv.dao.CustomGroupEntryDao;
import com.albevo.wave_iptv.entity.GroupEntity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.session.SessionManager2;

import java.util.ArrayList;

/**
 * Actions de {@link GroupListFragment}, exécutées en arrière-plan ou postées sur le thread UI.
 */
public final class GroupListRunnable implements Runnable {

    /**
     * Values 0 to 6 have their own case; any other value takes the scroll-then-focus default.
     */
    public final int action;
    public final GroupListFragment fragment;

    public GroupListRunnable(GroupListFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                // Donne le focus à la ligne sélectionnée si elle est liée.
                RecyclerView list = fragment.recyclerView;
                // Null when the row at selectedPosition has no bound view holder, for example when
                // it is off screen; this action then does nothing and does not retry.
                RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(fragment.selectedPosition);
                if (vh != null) {
                    View v = vh.itemView;
                    if (v != null) v.requestFocus();
                }
                return;
            }
            case 1: {
                // Diffuse le changement d'ordre des groupes.
                Fragment host = fragment;
                Context ctx = host.requireContext();
                // Sent through LocalBroadcastManager, so only receivers registered in this process
                // for the same action string get it; requireContext throws if the fragment is
                // detached.
                Intent intent = new Intent("com.albevo.wave_iptv.ACTION_GROUP_ORDER_CHANGED");
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                Log.d("GroupListFragment", "Broadcast ACTION_GROUP_ORDER_CHANGED envoyé (depuis BG Save)");
                return;
            }
            case 2: {
                // Toast erreur sauvegarde ordre.
                Fragment host = fragment;
                Toast.makeText(
                        host.getContext(),
                        host.getString(R.string.toast_erreur_sauvegarde_ordre),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }
            case 3: {
                // Chargement des groupes en arrière-plan, puis mise à jour de l'UI.
                GroupListFragment host = fragment;
                try {
                    long userId = SessionManager2.getInstance(host.requireContext()).getUserId();
                    long playlistId = SessionManager2.getInstance(host.requireContext()).getPlaylistId();
                    // -1 is the value treated here as no session; if either id has it, no query
                    // runs and action 4 is posted to clear the list and show the session error.
                    if (userId == -1L || playlistId == -1L) {
                        Log.e("GroupListFragment", "loadGroups: User/Playlist ID invalide.");
                        // When the fragment is detached or has no activity, nothing is posted and
                        // the outcome is dropped.
                        if (host.isAdded() && host.getActivity() != null) {
                            host.requireActivity().runOnUiThread(new GroupListRunnable(host, 4));
                        }
                        return;
                    }
                    // Filtered by playlist and the fragment's groupType; each group then costs one
                    // visibility lookup and one count query in the loop below.
                    ArrayList list = host.database.groupDao().listByPlaylistType(playlistId, host.groupType);
                    ArrayList groups = new ArrayList();
                    // groups is filled here and copied into host.groups on the UI thread, just
                    // before action 5 calls notifyDataSetChanged.
                    for (int i = 0; i < list.size(); i++) {
                        GroupEntity entity = (GroupEntity) list.get(i);
                        if (entity == null) {
                            continue;
                        }
                        // Only an explicit false hides a group: null, true, or an exception from
                        // the DAO all keep it in the list.
                        try {
                            Boolean visible = host.groupVisibilityDao.isVisible(userId, entity.getId());
                            if (visible != null && !visible) {
                                continue;
                            }
                        } catch (Exception ignored) {
                            // En cas d'erreur, le groupe reste affiché.
                        }
                        String customName = entity.getCustomName();
                        // A blank name such as three spaces falls back to the localized
                        // unnamed-group string, read through the fragment's getString.
                        if (customName == null || customName.trim().isEmpty()) {
                            customName = host.getString(R.string.text_groupe_sans_nom);
                        }
                        long id = entity.getId();
                        // -1 si le nombre d'éléments n'a pas pu être obtenu.
                        int count = -1;
                        try {
                            // Custom groups are counted from their own entry DAO; others are
                            // counted per user and playlist by contentType: 0 films, 1 series, 2
                            // channels. Example: contentType 3 gives 0, while a null
                            // customGroupEntryDao or a failing query leaves -1.
                            if (entity.isCustom()) {
                                CustomGroupEntryDao customDao = host.customGroupEntryDao;
                                if (customDao != null) {
                                    count = customDao.countByGroup(id);
                                }
                            } else {
                                int contentType = host.contentType;
                                if (contentType == 0) {
                                    FilmDao filmDao = host.database.filmDao();
                                    count = filmDao.countByGroup(userId, playlistId, id);
                                } else if (contentType == 1) {
                                    count = host.database.serieDao().countByGroup(userId, playlistId, id);
                                } else {
                                    count = contentType == 2
                                            ? host.database.channelDao().countByGroup(userId, playlistId, id)
                                            : 0;
                                }
                            }
                        } catch (Exception ignored) {
                            // Le compteur reste indéterminé.
                        }
                        // Arguments are the group's order, the count, the id and the display name,
                        // in that order.
                        groups.add(new GroupItem(entity.getOrder(), count, id, customName));
                    }
                    if (host.isAdded() && host.getActivity() != null) {
                        // host.groups is replaced and action 5 is run directly inside the same
                        // UI-thread task, so the shared list is only changed on the UI thread.
                        host.requireActivity().runOnUiThread(() -> {
                            host.groups.clear();
                            host.groups.addAll(groups);
                            new GroupListRunnable(host, 5).run();
                        });
                    }
                } catch (Exception e) {
                    // Any failure in the load, including the group query, ends with the
                    // loading-error toast. host.groups then keeps its previous content.
                    if (host.isAdded() && host.getActivity() != null) {
                        host.requireActivity().runOnUiThread(new GroupListRunnable(host, 6));
                    }
                }
                return;
            }
            case 4: {
                // Session invalide : vide la liste et affiche une erreur.
                GroupListFragment host = fragment;
                // The list is cleared only when an adapter exists; the session toast is shown
                // either way.
                if (host.adapter != null) {
                    host.groups.clear();
                    host.adapter.notifyDataSetChanged();
                }
                Toast.makeText(
                        host.getContext(),
                        host.getString(R.string.toast_erreur_session),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }
            case 5: {
                // Rafraîchit la liste après chargement.
                RecyclerView.Adapter adapter = fragment.adapter;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            case 6: {
                // Toast erreur de chargement des groupes.
                Fragment host = fragment;
                android.widget.Toast.makeText(
                        host.getContext(),
                        host.getString(R.string.toast_erreur_chargement_des_groupes),
                        android.widget.Toast.LENGTH_SHORT
                ).show();
                return;
            }
            default: {
                // Comme le cas 0 ; si la ligne n'est pas liée, défile puis réessaie.
                GroupListFragment host = fragment;
                androidx.recyclerview.widget.RecyclerView list = host.recyclerView;
                androidx.recyclerview.widget.RecyclerView.ViewHolder vh =
                        list.findViewHolderForAdapterPosition(host.selectedPosition);
                if (vh != null) {
                    View v = vh.itemView;
                    if (v != null) {
                        v.requestFocus();
                        return;
                    }
                }
                // Scrolling gets the row laid out; action 0 is posted to the RecyclerView's queue
                // so the holder lookup is repeated later, once. If the holder is still missing
                // then, focus is not moved.
                list.scrollToPosition(host.selectedPosition);
                Runnable scroll = new GroupListRunnable(host, 0);
                list.post(scroll);
                return;
            }
        }
    }
}
