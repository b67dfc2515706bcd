/*
 * Runs channel and group jobs for VideoPlayerActivity_TV, picked by action. Actions 0 and 3 read
 * the group's channels for the active playlist and user, find the current channel, and post a
 * ChannelSwitchTask2 to the UI thread with the next or previous index, wrapping around the list.
 * Action 2 loads a group's channels and drops channelPreloader. The default branch looks up the
 * group and posts either action 1, which clears groupLoadPending, or an EpgLoadTask2. In actions
 * 0, 3 and the default branch, exceptions are logged and not rethrown.
 */
package app.ui;

import android.util.Log;

import app.session.SessionManager2;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.List;

/**
 * Tâches de changement de chaîne et de chargement de groupe du lecteur,
 * sélectionnées par action dans run().
 */
public final class ChannelSwitchTask implements Runnable {
    /**
     * 0 = next channel, 1 = clear group-load flag, 2 = load group, 3 = previous channel, any other
     * value = group lookup.
     */
    public final int action;
    public final VideoPlayerActivity_TV activity;
    /**
     * Group used by every branch: the group searched for channels, compared with
     * lastRequestedGroupId, or looked up by id.
     */
    public final long groupId;

    public ChannelSwitchTask(VideoPlayerActivity_TV activity, long groupId, int action) {
        this.action = action;
        this.activity = activity;
        this.groupId = groupId;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                VideoPlayerActivity_TV activity3 = activity;
                long groupId3 = groupId;
                try {
                    AppDatabase db2 = AppDatabase.getInstance(activity3);
                    long playlistId2 = activity3.getActivePlaylistId();
                    long userId3 = SessionManager2.getInstance(activity3).getActiveUserId();
                    Log.d("VideoPlayerActivity_TV", "switchToNextChannel: Début recherche - groupId=" + groupId3 + ", activePlaylistId=" + playlistId2 + ", activeUserId=" + userId3);
                    // -1 marks a missing playlist or user; both must be valid, otherwise only an
                    // error is logged and no channel changes.
                    if (playlistId2 != -1 && userId3 != -1) {
                        List<ChaineTVEntity> channels2 = VideoPlayerActivity_TV.getChannelsForSelection(db2, userId3, playlistId2, groupId3);
                        Log.d("VideoPlayerActivity_TV", "switchToNextChannel: Chaînes trouvées pour groupe " + groupId3 + ": " + channels2.size());
                        if (!channels2.isEmpty()) {
                            // Linear search by channelId; index stays -1 when the current channel
                            // is not in this group, and run() then returns without switching.
                            int currentIndex2 = -1;
                            for (int j = 0; j < channels2.size(); j++) {
                                if (((ChaineTVEntity) channels2.get(j)).channelId == activity3.currentChannel.channelId) {
                                    currentIndex2 = j;
                                    break;
                                }
                            }
                            Log.d("VideoPlayerActivity_TV", "switchToNextChannel: Index chaîne courante (" + activity3.currentChannel.channelId + " - " + VideoPlayerActivity_TV.channelNameOf(activity3.currentChannel) + "): " + currentIndex2);
                            if (currentIndex2 == -1) {
                                Log.w("VideoPlayerActivity_TV", "switchToNextChannel: Chaîne courante non trouvée dans le groupe");
                                return;
                            }
                            // Wraps past the end: with 5 channels and the current one at index 4,
                            // (4 + 1) % 5 = 0 selects the first channel.
                            int nextIndex = (currentIndex2 + 1) % channels2.size();
                            ChaineTVEntity nextChannel = channels2.get(nextIndex);
                            Log.d("VideoPlayerActivity_TV", "switchToNextChannel: Passage à l'index " + nextIndex + " - Chaîne: " + VideoPlayerActivity_TV.channelNameOf(nextChannel) + " (ID=" + nextChannel.channelId + ")");
                            // The switch itself happens on the UI thread; ChannelSwitchTask2
                            // receives the index, the full list and the chosen channel, with mode
                            // 0 for next.
                            activity3.runOnUiThread(new ChannelSwitchTask2(activity3, nextIndex, channels2, nextChannel, 0));
                        } else {
                            Log.w("VideoPlayerActivity_TV", "switchToNextChannel: Aucune chaîne trouvée dans le groupe joué");
                            Log.w("VideoPlayerActivity_TV", "switchToNextChannel: DIAGNOSTIC - Vérification existence du groupe...");
                            // With an empty list nothing is played. The group is read directly
                            // only to log whether it exists and whether its playlist differs from
                            // the active one.
                            GroupEntity directGroupCheck2 = db2.groupDao().findById(groupId3);
                            if (directGroupCheck2 != null) {
                                Log.w("VideoPlayerActivity_TV", "switchToNextChannel: DIAGNOSTIC - Groupe existe: ID=" + directGroupCheck2.getId() + ", nom='" + directGroupCheck2.getOriginalName() + "', playlistId=" + directGroupCheck2.getPlaylistId() + ", userId=" + directGroupCheck2.userId);
                                if (directGroupCheck2.getPlaylistId() != playlistId2) {
                                    Log.e("VideoPlayerActivity_TV", "switchToNextChannel: PROBLÈME - Le groupe appartient à la playlist " + directGroupCheck2.getPlaylistId() + " mais nous cherchons dans la playlist " + playlistId2);
                                }
                            } else {
                                Log.e("VideoPlayerActivity_TV", "switchToNextChannel: DIAGNOSTIC - Groupe " + groupId3 + " n'existe pas!");
                            }
                        }
                    } else {
                        Log.e("VideoPlayerActivity_TV", "switchToNextChannel: Invalid Playlist ID ou User ID");
                    }
                } catch (Exception e2) {
                    Log.e("VideoPlayerActivity_TV", "Erreur lors du changement vers chaîne suivante", e2);
                }
                break;
            }
            case 1: {
                VideoPlayerActivity_TV activity5 = activity;
                long groupId6 = groupId;
                if (!activity5.isFinishing() && !activity5.isDestroyed()) {
                    // groupLoadPending is cleared only when this group is still the latest
                    // requested one. For example, if groups 3 and then 7 were requested, the task
                    // for 3 sees 7 and leaves the flag set.
                    long latestGroupId = activity5.lastRequestedGroupId;
                    if (latestGroupId == groupId6) {
                        activity5.groupLoadPending = false;
                    }
                }
                break;
            }
            case 2: {
                VideoPlayerActivity_TV activity4 = activity;
                long groupId5 = groupId;
                // channelPreloader is set to null only after loadChannelsForGroup returns.
                activity4.loadChannelsForGroup(groupId5);
                activity4.channelPreloader = null;
                break;
            }
            case 3: {
                VideoPlayerActivity_TV activity2 = activity;
                long groupId2 = groupId;
                try {
                    AppDatabase db = AppDatabase.getInstance(activity2);
                    long playlistId = activity2.getActivePlaylistId();
                    long userId2 = SessionManager2.getInstance(activity2).getActiveUserId();
                    Log.d("VideoPlayerActivity_TV", "switchToPreviousChannel: Début recherche - groupId=" + groupId2 + ", activePlaylistId=" + playlistId + ", activeUserId=" + userId2);
                    if (playlistId != -1 && userId2 != -1) {
                        List<ChaineTVEntity> channels = VideoPlayerActivity_TV.getChannelsForSelection(db, userId2, playlistId, groupId2);
                        Log.d("VideoPlayerActivity_TV", "switchToPreviousChannel: Chaînes trouvées pour groupe " + groupId2 + ": " + channels.size());
                        if (!channels.isEmpty()) {
                            int currentIndex = -1;
                            for (int i = 0; i < channels.size(); i++) {
                                if (((ChaineTVEntity) channels.get(i)).channelId == activity2.currentChannel.channelId) {
                                    currentIndex = i;
                                    break;
                                }
                            }
                            Log.d("VideoPlayerActivity_TV", "switchToPreviousChannel: Index chaîne courante (" + activity2.currentChannel.channelId + " - " + VideoPlayerActivity_TV.channelNameOf(activity2.currentChannel) + "): " + currentIndex);
                            if (currentIndex == -1) {
                                Log.w("VideoPlayerActivity_TV", "switchToPreviousChannel: Chaîne courante non trouvée dans le groupe");
                                return;
                            }
                            // Adding the size before the modulo keeps the index non-negative. With
                            // current index 0 of 5, (0 - 1 + 5) % 5 = 4 selects the last channel,
                            // whereas Java's (0 - 1) % 5 would give -1.
                            int previousIndex = (currentIndex - 1 + channels.size()) % channels.size();
                            ChaineTVEntity previousChannel = channels.get(previousIndex);
                            Log.d("VideoPlayerActivity_TV", "switchToPreviousChannel: Passage à l'index " + previousIndex + " - Chaîne: " + VideoPlayerActivity_TV.channelNameOf(previousChannel) + " (ID=" + previousChannel.channelId + ")");
                            // Same hand-off as the next-channel branch, with mode 1 for previous.
                            activity2.runOnUiThread(new ChannelSwitchTask2(activity2, previousIndex, channels, previousChannel, 1));
                        } else {
                            Log.w("VideoPlayerActivity_TV", "switchToPreviousChannel: Aucune chaîne trouvée dans le groupe joué");
                            Log.w("VideoPlayerActivity_TV", "switchToPreviousChannel: DIAGNOSTIC - Vérification existence du groupe...");
                            GroupEntity directGroupCheck = db.groupDao().findById(groupId2);
                            if (directGroupCheck != null) {
                                Log.w("VideoPlayerActivity_TV", "switchToPreviousChannel: DIAGNOSTIC - Groupe existe: ID=" + directGroupCheck.getId() + ", nom='" + directGroupCheck.getOriginalName() + "', playlistId=" + directGroupCheck.getPlaylistId() + ", userId=" + directGroupCheck.userId);
                                if (directGroupCheck.getPlaylistId() != playlistId) {
                                    Log.e("VideoPlayerActivity_TV", "switchToPreviousChannel: PROBLÈME - Le groupe appartient à la playlist " + directGroupCheck.getPlaylistId() + " mais nous cherchons dans la playlist " + playlistId);
                                }
                            } else {
                                Log.e("VideoPlayerActivity_TV", "switchToPreviousChannel: DIAGNOSTIC - Groupe " + groupId2 + " n'existe pas!");
                            }
                        }
                    } else {
                        Log.e("VideoPlayerActivity_TV", "switchToPreviousChannel: Invalid Playlist ID ou User ID");
                    }
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity_TV", "Erreur lors du changement vers chaîne précédente", e);
                }
                break;
            }
            default: {
                VideoPlayerActivity_TV activity6 = activity;
                long groupId7 = groupId;
                try {
                    // A missing group posts action 1 so the pending group load is released; a
                    // found group goes to EpgLoadTask2 with its display name and custom flag.
                    GroupEntity group = AppDatabase.getInstance(activity6).groupDao().findById(groupId7);
                    if (group == null) {
                        activity6.runOnUiThread(new ChannelSwitchTask(activity6, groupId7, 1));
                    } else {
                        // The custom name takes precedence over the original name whenever it is
                        // non-null.
                        String groupName = group.getCustomName() != null ? group.getCustomName() : group.getOriginalName();
                        boolean finalIsCustom = group.isCustom();
                        activity6.runOnUiThread(new EpgLoadTask2(activity6, groupId7, groupName, finalIsCustom));
                    }
                    return;
                } catch (Exception e3) {
                    Log.e("VideoPlayerActivity_TV", "Erreur asynchrone lors de la récupération du groupe " + groupId7, e3);
                    return;
                }
            }
        }
    }
}
