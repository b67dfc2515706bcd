/*
 * Runs one of two deferred jobs, picked by which constructor was used. The search constructor
 * stores the search inputs. When run, it checks the session for an active playlist and starts an
 * asynchronous search whose result goes to SearchResultConsumer and whose failure goes to
 * SearchErrorHandler. The player constructor stores a loaded group list and selection hints. When
 * run, it pushes them into the TV activity's group adapter, then either loads channels for one
 * group or clears the channel and EPG columns. The shared fields hold different values in each
 * mode, so each branch of run casts them back to the types its constructor took.
 */
package app.ui;

import android.view.View;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.BaseActivity;
import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.io.Serializable;
import java.util.ArrayList;

import app.session.SessionManager2;

/**
 * Tâche différée. {@code mode = 0} lance la recherche globale de
 * {@link GlobalSearchActivity} ; {@code mode = 1} applique la liste des groupes
 * chargée et restaure le groupe sélectionné dans {@link VideoPlayerActivity_TV}.
 */
public final class DeferredActionRunnable implements Runnable {

    /**
     * Set only by the constructors: 0 for the search and 1 for the group restore. run treats any
     * value other than 0 as the group restore.
     */
    public final int mode;
    public final BaseActivity activity;
    /**
     * In mode 0 this is the group id that scopes the search. In mode 1 it is the group id to
     * select: -1 means select by index instead, and Long.MIN_VALUE means there is no group.
     */
    public final long extra1;
    /**
     * Mode 0 keeps the search text here; mode 1 keeps the group list handed to the adapter.
     */
    public final Serializable data;
    /**
     * Mode 0 keeps the selected content type here; mode 1 keeps the group whose channels are
     * loaded first, or null.
     */
    public final Object extra;
    /**
     * Mode 0 keeps the page number here. Mode 1 keeps the row used when the group id is -1, with
     * -1 meaning the focus scroll is skipped.
     */
    public final int extra2;
    /**
     * Mode 0 keeps the sort name here; mode 1 keeps the database used to load channels.
     */
    public final Object extra6;

    public DeferredActionRunnable(GlobalSearchActivity activity, long extra1, String data, String extra, int extra2, String extra6) {
        this.mode = 0;
        this.activity = activity;
        this.extra1 = extra1;
        this.data = data;
        this.extra = extra;
        this.extra2 = extra2;
        this.extra6 = extra6;
    }


    /**
     * The argument order differs from the search constructor: the list comes second, before the
     * id.
     */
    public DeferredActionRunnable(VideoPlayerActivity_TV activity, ArrayList data, long extra1, int extra2, GroupEntity extra, AppDatabase extra6) {
        this.mode = 1;
        this.activity = activity;
        this.data = data;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra = extra;
        this.extra6 = extra6;
    }

    @Override
    public final void run() {
        final Object extra6 = this.extra6;
        final Object extra5 = this.data;
        final Object extra4 = this.extra;
        final BaseActivity baseActivity = this.activity;
        switch (mode) {
            case 0:
                final long searchGroupId = this.extra1;
                final String searchText = (String) extra5;
                final String selectedType = (String) extra4;
                final int pageNum = this.extra2;
                final String selectedSortName = (String) extra6;
                final GlobalSearchActivity activity = (GlobalSearchActivity) baseActivity;

                try {
                    // Taken once here and passed to the search as the time of this request.
                    long now = System.currentTimeMillis();
                    long playlistId = SessionManager2.getInstance(activity).getPlaylistId();
                    long userId = SessionManager2.getInstance(activity).getUserId();
                    // Without an active playlist (-1) ToastRunnable mode 2 shows and no search starts.
                    if (playlistId == -1L) {
                        activity.runOnUiThread(new ToastRunnable(activity, 2));
                    } else {
                        // The search is asynchronous. Results reach SearchResultConsumer with the
                        // same group id, and failures of the asynchronous stage reach
                        // SearchErrorHandler, so neither is caught by this try block.
                        activity.searchCoordinator.search(
                                searchGroupId,
                                userId,
                                playlistId,
                                searchText,
                                selectedType,
                                pageNum,
                                now,
                                selectedSortName)
                                .thenAccept(new SearchResultConsumer(activity, searchGroupId,  0))
                                .exceptionally(new SearchErrorHandler(activity, searchGroupId));
                    }
                } catch (Exception ex) {
                    // Only exceptions thrown while reading the session or starting the search land
                    // here; they are shown on the UI thread through ErrorRunnable mode 1.
                    Exception e = ex;
                    activity.runOnUiThread(new ErrorRunnable(activity, e, 1));
                }

                break;

            default:
                final long groupId = extra1;
                final ArrayList groups = (ArrayList) extra5;
                final GroupEntity restoredGroup = (GroupEntity) extra4;
                final int targetGroupIndex = this.extra2;
                final AppDatabase db = (AppDatabase) extra6;

                // This branch changes views directly, so in mode 1 the runnable must run on the
                // main thread.
                VideoPlayerActivity_TV tvActivity = (VideoPlayerActivity_TV) baseActivity;
                if (tvActivity.groupsProgressBar != null) tvActivity.groupsProgressBar.setVisibility(View.GONE);

                if (tvActivity.groupAdapter != null) {
                    tvActivity.groupAdapter.submitList(groups);

                    // Example: groupId 7 selects the row whose id is 7, while groupId -1 with
                    // targetGroupIndex 3 selects the row at position 3 instead.
                    if (groupId != -1L) {
                        tvActivity.groupAdapter.selectById(groupId);
                    } else {
                        tvActivity.groupAdapter.selectPosition(targetGroupIndex);
                    }
                    // The channel adapter also receives -1 here, since only Long.MIN_VALUE is
                    // excluded.
                    if (tvActivity.channelAdapter2 != null && groupId != Long.MIN_VALUE) {
                        tvActivity.channelAdapter2.selectedId = groupId;
                    }

                    try {
                        // Favorites mode overrides the selection just made with the -999 id in
                        // both adapters. Any exception here is dropped so that the rest of the
                        // restore still runs.
                        if (tvActivity.favoritesMode) {
                            tvActivity.groupAdapter.selectById(-999L);
                            if (tvActivity.channelAdapter2 != null)
                                tvActivity.channelAdapter2.selectedId = -999L;
                        }
                    } catch (Exception ignored) {
                    }

                    if (targetGroupIndex != -1) {
                        if (tvActivity.channelList != null) {
                            // Posted to the channel list, so FocusScrollTask runs in a later pass
                            // of the main loop rather than inside this restore.
                            tvActivity.channelList.post(new FocusScrollTask(tvActivity, targetGroupIndex, 4));
                        }
                    }
                    if (restoredGroup != null) {
                        String name = (restoredGroup.getCustomName() != null) ? restoredGroup.getCustomName() : restoredGroup.getOriginalName();
                    }
                }

                // Channels load even when the group adapter is null, and the restored group's id
                // takes precedence over groupId.
                if (restoredGroup != null) {
                    tvActivity.loadChannelsForGroup(db, restoredGroup.getId());
                } else {
                    // Both -1 and Long.MIN_VALUE mean there is no group to load, so the channel
                    // side is reset instead. Example: with groupId -1, no restored group and
                    // targetGroupIndex 3, row 3 is selected above, but the channel and EPG lists
                    // are emptied here.
                    if (groupId != -1L && groupId != Long.MIN_VALUE) {
                        tvActivity.loadChannelsForGroup(db, groupId);
                    } else {
                        if (tvActivity.channelsProgressBar != null)
                            tvActivity.channelsProgressBar.setVisibility(View.GONE);
                        if (tvActivity.epgProgressBar != null)
                            tvActivity.epgProgressBar.setVisibility(View.GONE);

                        if (tvActivity.channelAdapter2 != null)
                            tvActivity.channelAdapter2.submitList(null);
                        tvActivity.recentChannelIds.clear();
                        if (tvActivity.epgAdapter != null)
                            tvActivity.epgAdapter.submitList(null);
                        // Navigation restarts at column 0, and focus moves to the channel list so
                        // that key input starts there.
                        tvActivity.activeNavColumn = 0;
                        if (tvActivity.channelList != null)
                            tvActivity.channelList.requestFocus();
                    }
                }
                break;
        }
    }
}
