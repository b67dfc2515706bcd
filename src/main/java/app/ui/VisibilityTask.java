/*
 * Runnable whose constructor fixes its job, storing its arguments in untyped fields that run casts
 * back by mode. The group constructor (mode 0) saves one GroupVisibilityEntity per entry with a
 * shared visibility flag and broadcasts ACTION_GROUP_VISIBILITY_CHANGED locally. It then hands the
 * UI update to the activity's UI thread or to the toggle button's queue, with separate handlers
 * for success and failure. The episode constructor (mode 1) refreshes a series screen's start or
 * resume button while the activity is alive and has no episodes loaded.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.GroupVisibilityListFragment;
import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.entity.GroupVisibilityEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import com.google.firebase.database.connection.c_2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class VisibilityTask implements Runnable {

    public final int mode;
    /**
     * target, payload and extra hold the fragment, entry list and context in mode 0, and the
     * activity, episode and button in mode 1.
     */
    public final Object target;
    public final Object payload;
    public final boolean visible;
    public final Object extra;
    public final boolean notify;

    public VisibilityTask(GroupVisibilityListFragment fragment, ArrayList<EntryState> arrayList, boolean value,
                          Context context, boolean notify) {
        mode = 0;
        this.target = fragment;
        this.payload = arrayList;
        this.visible = value;
        this.extra = context;
        this.notify = notify;
    }

    public VisibilityTask(SerieDetailsActivity activity, EpisodeEntity episode,
                          Button button, boolean visible, boolean notify) {
        mode = 1;
        this.target = activity;
        this.payload = episode;
        this.extra = button;
        this.visible = visible;
        this.notify = notify;
    }

    @Override
    public final void run() {
        boolean notify = this.notify;
        Object obj = this.extra;
        Object obj2 = this.payload;
        Object obj3 = this.target;
        switch (mode) {
            case 0: {
                ArrayList<EntryState> arrayList = (ArrayList<EntryState>) obj2;
                Context context = (Context) obj;
                GroupVisibilityListFragment fragment = (GroupVisibilityListFragment) obj3;
                try {
                    ArrayList<GroupVisibilityEntity> arrayList2 = new ArrayList<>(arrayList.size());
                    boolean visible = this.visible;
                    Iterator<EntryState> it = arrayList.iterator();

                    while (it.hasNext()) {
                        EntryState item = it.next();
                        // Each row combines the fragment's lastRequestTime, the entry's timestamp
                        // and the shared visibility flag.
                        arrayList2.add(new GroupVisibilityEntity(
                                fragment.lastRequestTime, item.timestamp, visible
                        ));
                    }

                    // An empty list skips the insert, but the broadcast below is still sent.
                    if (!arrayList2.isEmpty()) {
                        fragment.groupVisibilityDao.insertAll(arrayList2);
                    }

                    Intent intent = new Intent("com.albevo.wave_iptv.ACTION_GROUP_VISIBILITY_CHANGED");
                    LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
                    // When the fragment is attached, the UI update goes through the activity's UI
                    // thread. Otherwise it is posted to the toggle button, and with no button
                    // allVisibilityPending is cleared here so it does not stay set.
                    if (fragment.isAdded() && fragment.getActivity() != null) {
                        fragment.getActivity().runOnUiThread(
                                new c_2(fragment, visible, notify, 1)
                        );
                    } else {
                        View view = fragment.toggleVisibilityButton;
                        if (view != null) {
                            GroupVisibilityUpdater updater = new GroupVisibilityUpdater(
                                    fragment, notify, 0
                            );
                            view.post(updater);
                        } else {
                            fragment.allVisibilityPending = false;
                        }
                    }
                    return;
                } catch (Exception ex) {
                    Log.e("GroupVisibilityListFrag", "Erreur lors du changement global de visibilit\u00e9", ex);
                    if (fragment.getActivity() != null) {
                        Runnable checkedTask = new ImportCompleteRunnable(fragment, context, notify, 6);
                        fragment.getActivity().runOnUiThread(checkedTask);
                    } else {
                        View view = fragment.toggleVisibilityButton;
                        if (view != null) {
                            GroupVisibilityUpdater updater = new GroupVisibilityUpdater(
                                    fragment, notify, 1
                            );
                            view.post(updater);
                        } else {
                            fragment.allVisibilityPending = false;
                        }
                    }
                    return;
                }
            }

            default: {
                SerieDetailsActivity activity = (SerieDetailsActivity) obj3;
                // Nothing is done on a finishing or destroyed activity, or when episodesMap
                // already holds episodes.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Map episodesMap = activity.episodesMap;
                    if (episodesMap != null && !episodesMap.isEmpty()) {
                        return;
                    }
                    EpisodeEntity episode = (EpisodeEntity) obj2;
                    Button btn = (Button) obj;
                    // A null episode resets the button, passing no episode and false, only when
                    // notify is set; otherwise the button is left unchanged.
                    if (episode != null) {
                        activity.updateStartResumeButtonUi(btn, episode, this.visible);
                    } else if (notify) {
                        activity.updateStartResumeButtonUi(btn, null, false);
                    }
                    return;
                }
                return;
            }
        }
    }
}
