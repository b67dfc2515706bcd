/*
 * Dispatches one of many player actions on a VideoPlayerActivity_TV, selected by the action code.
 * Most codes are short UI steps such as focus moves, progress bar and list resets, EPG loads,
 * panel opening and remote-key handling. Codes 14 and 17 do database work, searching alternatives
 * by tvgId or choosing a channel group. They post the outcome back with runOnUiThread as
 * PlayerTask, DeferredTaskRunnable or DeferredActionRunnable. Any unlisted code only hides the
 * channels progress bar.
 */
package app.ui;

import fa.ChannelCache;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.remote.FocusHelper;
import app.remote.FocusTarget;
import app.remote.FocusZone;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.ArrayList;
import java.util.Iterator;

public final class TvPlayerTask implements Runnable {
    public final int action;
    public final VideoPlayerActivity_TV tvActivity;

    public TvPlayerTask(VideoPlayerActivity_TV tvActivity, int action) {
        this.action = action;
        this.tvActivity = tvActivity;
    }

    @Override
    public final void run() {
        VideoPlayerActivity_TV activity = this.tvActivity;
        switch (action) {
            case 0:
                // Skipped once the activity is finishing or destroyed, or while the category list
                // does not exist.
                if (!activity.isFinishing() && !activity.isDestroyed() && activity.categoryRecyclerView != null) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) activity.categoryRecyclerView.getLayoutManager();

                    if (layoutManager != null) {
                        // Returns null when row 0 has no bound view, and focus then falls back to
                        // the list as a whole.
                        View targetView = layoutManager.findViewByPosition(0);
                        if (targetView != null) {
                            targetView.requestFocus();
                        } else {
                            activity.categoryRecyclerView.requestFocus();
                        }
                    }
                } return;

            case 1:
                activity.syncTime(false); return;

            case 2:
                Log.w("VideoPlayerActivity_TV", "initializeFavoritesCache (UI): Aucune chaîne favorite trouvée");
                // Codes 2 and 3 share this reset of favourites mode, recent ids, the static
                // ChannelCache and the current channel; only code 2 logs that no favourite was
                // found.
                activity.inFavoritesMode = false;
                activity.recentChannelIds.clear();
                ChannelCache.clear();
                activity.setCurrentChannel(null); return;

            case 3:
                activity.inFavoritesMode = false;
                activity.recentChannelIds.clear();
                ChannelCache.clear();
                activity.setCurrentChannel(null); return;

            case 4:
                activity.loadEpgForDate(activity.currentChannel, activity.selectedDate); return;

            case 5:
                // Same as code 1, but guarded by the finishing and destroyed checks.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.syncTime(false);
                } return;

            case 6:
                activity.refreshEpg(activity.currentChannel); return;

            case 7:
                if (activity.channelsProgressBar != null) activity.channelsProgressBar.setVisibility(View.GONE);
                if (activity.epgProgressBar != null) activity.epgProgressBar.setVisibility(View.GONE);
                // Codes 7, 8 and 9 all hide whichever progress bars exist and return focus to
                // navigation column 0.
                activity.activeNavColumn = 0;
                activity.setNavColumnFocus(0, true); return;

            case 8:
                if (activity.channelsProgressBar != null) activity.channelsProgressBar.setVisibility(View.GONE);
                if (activity.epgProgressBar != null) activity.epgProgressBar.setVisibility(View.GONE);
                if (activity.channelAdapter2 != null) activity.channelAdapter2.submitList(new ArrayList<>());
                activity.recentChannelIds.clear();
                if (activity.epgAdapter != null) activity.epgAdapter.submitList(new ArrayList<>());
                activity.activeNavColumn = 0;
                activity.setNavColumnFocus(0, true); return;

            case 9:
                if (activity.channelsProgressBar != null) activity.channelsProgressBar.setVisibility(View.GONE);
                if (activity.epgProgressBar != null) activity.epgProgressBar.setVisibility(View.GONE);
                activity.recentChannelIds.clear();
                // Unlike code 8, which submits empty lists, code 9 submits null to both adapters.
                if (activity.channelAdapter2 != null) activity.channelAdapter2.submitList(null);
                if (activity.epgAdapter != null) activity.epgAdapter.submitList(null);
                activity.activeNavColumn = 0;
                activity.setNavColumnFocus(0, true); return;

            case 10:
                if (!activity.isPanelVisible()) {
                    // Si le panneau est fermé, l'ouvrir
                    activity.openPanel();
                    // Set only when this call opens the panel; an already open panel leaves the
                    // flag unchanged.
                    activity.longPressConsumed = true;
                } return;

            case 11:
                activity.switchToPreviousChannel(); return;

            case 12:
                activity.refreshUi(); return;

            case 13:
                activity.onTimeZoneChanged(); return;

            case 14:
                try {
                    AppDatabase db = AppDatabase.getInstance(activity);
                    // Obtenir la playlist ID actuelle
                    long currentPlaylistId = activity.getCurrentPlaylistId();
                    // A null currentChannel throws here, and the catch then posts PlayerTask 18,
                    // as for a missing tvgId.
                    String currentTvgId = activity.currentChannel.tvgId;
                    // A blank tvgId or a playlist id of -1 skips the query and posts PlayerTask
                    // 18.
                    if (currentTvgId != null && !currentTvgId.trim().isEmpty() && currentPlaylistId != -1L) {
                        // On récupère au plus 20 chaînes partageant ce tvgId
                        ArrayList<ChaineTVEntity> validAlternatives = new ArrayList<>(db.channelDao().findByTvgId(20, currentTvgId, currentPlaylistId));
                        // Retirer les chaînes nulles ou dont le tvgId diffère de celui de la chaîne courante
                        Iterator<ChaineTVEntity> iterator = validAlternatives.iterator();
                        // Removes nulls and rows whose tvgId is not exactly the current one. The
                        // query result was first copied into a new ArrayList, so removals only
                        // affect the copy.
                        while (iterator.hasNext()) {
                            ChaineTVEntity channel = iterator.next();
                            if (channel == null || channel.tvgId == null || !currentTvgId.equals(channel.tvgId)) {
                                iterator.remove();
                            }
                        }
                        // LOGIQUE : On vérifie si, après nettoyage, il reste assez de chaînes pour une navigation
                        if (validAlternatives.size() <= 1) {
                            // Zero or one remaining match means no other channel shares the tvgId,
                            // so PlayerTask 19 runs; two or more go to DeferredTaskRunnable code
                            // 4.
                            activity.runOnUiThread(new PlayerTask(activity, 19));
                        } else {
                            activity.runOnUiThread(new DeferredTaskRunnable(activity, validAlternatives, 4));
                        }
                    } else {
                        activity.runOnUiThread(new PlayerTask(activity, 18));
                    }
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity_TV", "Recherche des chaînes alternatives échouée", e);
                    activity.runOnUiThread(new PlayerTask(activity, 18));
                } return;

            case 15:
                // Without a current channel id nothing is queued.
                if (activity.currentChannelId != null) {
                    activity.runInBackground(new PlayerTask(activity, 17));
                } return;

            case 16:
                FocusTarget enterTarget1 = (FocusTarget) FocusHelper.getMapping(activity).get(FocusZone.ENTER_PRIMARY);
                FocusTarget enterTarget2 = (FocusTarget) FocusHelper.getMapping(activity).get(FocusZone.ENTER_SECONDARY);
                // A count of exactly 1 uses the primary enter mapping and falls back to
                // showControls when it is unhandled. Any other count uses the secondary mapping
                // and handleSecondaryEnter. A null mapping does nothing.
                if (activity.retryCount2 == 1) {
                    if (enterTarget1 != null) {
                        boolean handled = activity.handleRemoteKeyAction(enterTarget1);
                        if (!handled) activity.showControls();
                    }
                } else {
                    if (enterTarget2 != null) {
                        boolean handled = activity.handleRemoteKeyAction(enterTarget2);
                        if (!handled) activity.handleSecondaryEnter();
                    }
                }
                // Reset on every path, so the next press starts again from zero and no back-press
                // runnable stays referenced.
                activity.retryCount2 = 0;
                activity.lastBackPressTime = 0L;
                activity.backPressRunnable = null; return;

            case 17:
                AppDatabase db1 = AppDatabase.getInstance(activity);
                try {
                    ArrayList<GroupEntity> groups = activity.loadVisibleGroups(db1);
                    GroupEntity selectedGroup = null;
                    // A null channel and a null playlistId both give -1.
                    long initialGroupId = activity.currentChannel != null && activity.currentChannel.playlistId != null ? activity.currentChannel.playlistId : -1;
                    long savedGroupId = activity.getSavedGroupId();
                    // A positive saved id wins; otherwise the channel's value is used. Saved 0
                    // with initial 5 gives 5, saved 3 gives 3, and saved -1 with initial -1 gives
                    // -1.
                    long preferredGroupId = savedGroupId > 0 || initialGroupId <= 0 ? savedGroupId : initialGroupId;
                    long currentGroupId = preferredGroupId;
                    int foundIndex = -1;
                    for (int i = 0; i < groups.size(); i++) {
                        long groupId1 = groups.get(i).getId();
                        // A preferred id of -999 accepts the first group whose id is -999 or -1;
                        // any other id needs an exact match.
                        if (preferredGroupId == -999) {
                            if (groupId1 == -999 || groupId1 == -1) {
                                selectedGroup = groups.get(i);
                                foundIndex = i;
                                break;
                            }
                        } else if (groupId1 == preferredGroupId) {
                            selectedGroup = groups.get(i);
                            foundIndex = i;
                            break;
                        }
                    }
                    // With no match, the first group is selected at index 0. currentGroupId
                    // switches to that group's id only when the preferred id was -1; otherwise it
                    // keeps the unmatched preferred id.
                    if (foundIndex == -1 && !groups.isEmpty()) {
                        selectedGroup = groups.get(0);
                        currentGroupId = preferredGroupId == -1 ? selectedGroup.getId() : currentGroupId;
                        foundIndex = 0;
                    }
                    // An empty group list reaches here with foundIndex -1 and a null
                    // selectedGroup.
                    activity.runOnUiThread(new DeferredActionRunnable(activity, groups, currentGroupId, foundIndex, selectedGroup, db1));
                } catch (Exception e) {
                    // Any failure while loading or matching groups posts PlayerTask 23 instead.
                    activity.runOnUiThread(new PlayerTask(activity, 23));
                } return;

            case 18:
                // Opacity is restored to 1 before hiding, so the view is fully opaque when it is
                // next shown.
                activity.connectionStatusView.setAlpha(1f);
                activity.connectionStatusView.setVisibility(View.GONE); return;

            case 19:
                activity.dateScrollView.requestFocus();
                activity.updateDateSelection(); return;

            case 20:
                activity.controlsView.requestFocus(); return;

            case 21:
                activity.playerView.requestFocus(); return;

            case 22:
                activity.playLastChannel(); return;

            default:
                activity.channelsProgressBar.setVisibility(View.GONE);
        }
    }
}
