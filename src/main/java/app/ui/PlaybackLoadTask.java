/*
 * Runs one of two unrelated jobs, chosen by the constructor that built it. Mode 0 applies a
 * channel lookup result to VideoPlayerActivity_TV: texts, logo, panels and a delayed task for the
 * channel. ChannelLookupTask creates mode 0 and posts it to the UI thread. Mode 1 saves a new
 * playlist for an AddPlaylistViewModel and reports the outcome through its LiveData. The shared
 * fields hold different values in each mode, as their double names show, and run() casts them back
 * according to mode.
 */
package app.ui;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.viewmodels.AddPlaylistViewModel;

import java.io.Serializable;

import model.PlaylistSaveResult;

public final class PlaybackLoadTask implements Runnable {
    public final int mode;
    public final Object target;
    /**
     * Holds the channel entity in mode 0 and the username string in mode 1. In the same way,
     * programOrPassword holds the EPG entry or the password.
     */
    public final Serializable channelOrUsername;
    public final String groupOrType;
    public final Object programOrPassword;
    public final String titleOrName;
    public final String lookupIdOrUrl;

    public PlaybackLoadTask(VideoPlayerActivity_TV activity, ChaineTVEntity chaine, String selectedGroup, EPGEntity currentProgram, String fallbackTitle, String fallbackDesc) {
        this.mode = 0;
        this.target = activity;
        this.channelOrUsername = chaine;
        this.groupOrType = selectedGroup;
        this.programOrPassword = currentProgram;
        this.titleOrName = fallbackTitle;
        this.lookupIdOrUrl = fallbackDesc;
    }

    public PlaybackLoadTask(AddPlaylistViewModel addPlaylistViewModel, String playlistType, String playlistName, String playlistUrl, String username, String password) {
        this.mode = 1;
        this.target = addPlaylistViewModel;
        this.groupOrType = playlistType;
        this.titleOrName = playlistName;
        this.lookupIdOrUrl = playlistUrl;
        this.channelOrUsername = username;
        this.programOrPassword = password;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                VideoPlayerActivity_TV videoPlayerActivity_TV = (VideoPlayerActivity_TV) this.target;
                ChaineTVEntity chaine = (ChaineTVEntity) this.channelOrUsername;
                String selectedGroup = this.groupOrType;
                EPGEntity epgEntity = (EPGEntity) this.programOrPassword;
                String fallbackTitle = this.titleOrName;
                String fallbackDesc = this.lookupIdOrUrl;
                int i = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                // Nothing is touched once the activity is finishing or destroyed, because the
                // lookup may complete after the screen has closed.
                if (videoPlayerActivity_TV.isFinishing() || videoPlayerActivity_TV.isDestroyed()) {
                    return;
                }
                videoPlayerActivity_TV.setCurrentChannel(chaine);
                String channelTitle = videoPlayerActivity_TV.buildChannelTitle(chaine, selectedGroup);
                if (videoPlayerActivity_TV.channelInfoText != null && !TextUtils.isEmpty(channelTitle)) {
                    videoPlayerActivity_TV.channelInfoText.setText(channelTitle);
                }
                // The EPG entry's title wins. The fallback title is used only when there is no
                // entry or it has no title, and an empty result leaves the text view unchanged.
                String programTitle = epgEntity != null && epgEntity.title != null ? epgEntity.title : fallbackTitle;
                if (videoPlayerActivity_TV.infoTextView != null && programTitle != null && !programTitle.isEmpty()) {
                    videoPlayerActivity_TV.infoTextView.setText(programTitle);
                }
                if (videoPlayerActivity_TV.logoView != null && chaine != null && chaine.streamUrl != null) {
                    // The logo is loaded with Glide from the channel's streamUrl, and the channels
                    // icon is shown if loading fails.
                    com.bumptech.glide.Glide.with(videoPlayerActivity_TV.logoView).load(chaine.streamUrl).error(R.drawable.ic_channels).into(videoPlayerActivity_TV.logoView);
                }
                // With a channel, the info panel, date and program list are refreshed for
                // selectedDate, and the channel panel marks that channel as selected.
                if (chaine != null) {
                    videoPlayerActivity_TV.bindChannelInfo(chaine);
                    videoPlayerActivity_TV.selectChannelDate(chaine);
                    videoPlayerActivity_TV.loadProgramsForDate(chaine, videoPlayerActivity_TV.selectedDate);
                    ChannelPanel channelPanel = videoPlayerActivity_TV.channelAdapter3;
                    if (channelPanel != null) {
                        channelPanel.selectedChannel = chaine;
                    }
                } else {
                    // Without a channel, the subtitle view is shown and the category list and date
                    // strip are hidden, since there is nothing to fill them with.
                    Log.w("VideoPlayerActivity_TV", "Channel entity not found for initial load (lookupId: " + fallbackDesc + "). Panels not fully updated.");
                    View view = videoPlayerActivity_TV.subtitleView;
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    View view2 = videoPlayerActivity_TV.categoryRecyclerView;
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    View view3 = videoPlayerActivity_TV.dateScrollView;
                    if (view3 != null) {
                        view3.setVisibility(View.GONE);
                    }
                }
                if (chaine != null) {
                    videoPlayerActivity_TV.currentChannel2 = chaine;
                    videoPlayerActivity_TV.lastSeekPosition2 = System.currentTimeMillis();
                    ChaineTVEntity chaineTVEntity = videoPlayerActivity_TV.currentChannel2;
                    if (chaineTVEntity != null && videoPlayerActivity_TV.dialogHelper != null) {
                        String tvgId = chaineTVEntity.tvgId;
                        // A missing or empty tvgId only logs and schedules nothing.
                        if (tvgId == null || tvgId.isEmpty()) {
                            Log.w("VideoPlayerActivity_TV", "Cha\u00eene '" + VideoPlayerActivity_TV.channelNameOf(videoPlayerActivity_TV.currentChannel) + "' n'a pas de tvgId valide. Historique diff\u00e9r\u00e9 ignor\u00e9.");
                        } else {
                            Runnable runnable = videoPlayerActivity_TV.hideUiRunnable;
                            if (runnable != null) {
                                // Any pending task from an earlier switch is removed first, so
                                // rapid switches leave only the latest one queued on
                                // backgroundHandler.
                                videoPlayerActivity_TV.backgroundHandler.removeCallbacks(runnable);
                            }
                            ChannelSwitchTask3 channelSwitchTask3 = new ChannelSwitchTask3(videoPlayerActivity_TV, videoPlayerActivity_TV.currentChannel2, 2);
                            videoPlayerActivity_TV.hideUiRunnable = channelSwitchTask3;
                            // The new task runs after getHistoryWatchThreshold milliseconds,
                            // unless a later switch removes it first.
                            videoPlayerActivity_TV.backgroundHandler.postDelayed(channelSwitchTask3, videoPlayerActivity_TV.getHistoryWatchThreshold());
                        }
                    }
                }
                break;
            case 1:
                AddPlaylistViewModel addPlaylistViewModel = (AddPlaylistViewModel) this.target;
                String playlistType = this.groupOrType;
                String playlistName = this.titleOrName;
                String playlistUrl = this.lookupIdOrUrl;
                String username = (String) this.channelOrUsername;
                String password = (String) this.programOrPassword;
                androidx.lifecycle.MutableLiveData saveResult = addPlaylistViewModel.saveResult;
                PlaylistDao playlistDao = addPlaylistViewModel.playlistDao;
                androidx.lifecycle.MutableLiveData loading = addPlaylistViewModel.loading;
                try {
                    try {
                        if ("id".equals(playlistType)) {
                            Log.d("AddPlaylistVM", "Authentification id r\u00e9ussie (placeholder).");
                        }
                        PlaylistEntity playlist = new PlaylistEntity();
                        playlist.setUserOwnerId(addPlaylistViewModel.userId);
                        // A null name throws here and ends in the failure branch below.
                        playlist.setName(playlistName.trim());
                        playlist.setType(playlistType);
                        playlist.setServerUrl(playlistUrl);
                        // Username and password are stored only for type "id", and other types
                        // save them as null.
                        playlist.setUsername("id".equals(playlistType) ? username : null);
                        playlist.setPassword("id".equals(playlistType) ? password : null);
                        // The EPG URL is whatever the view model's LiveData holds at this moment,
                        // possibly null.
                        playlist.setEpgUrl(addPlaylistViewModel.epgUrl.getValue());
                        long insertedId = playlistDao.insertPlaylist(playlist);
                        // An id of 0 or less is treated as a failed insert and becomes an
                        // exception carrying the localized error text.
                        if (insertedId > 0) {
                            // If the new playlist is the user's only one, it becomes active.
                            // Inserting a first playlist with id 7 gives a list of size 1 and
                            // active id 7, while a second playlist leaves the active id alone.
                            if (playlistDao.getPlaylistsByUserOwner(addPlaylistViewModel.userId).size() == 1) {
                                addPlaylistViewModel.playlistPreferences.setActivePlaylistId(insertedId);
                            }
                            // postValue can be called from any thread, and observers receive the
                            // value on the main thread.
                            saveResult.postValue(new PlaylistSaveResult(true, null, addPlaylistViewModel.userId, insertedId));
                            break;
                        } else {
                            throw new Exception(addPlaylistViewModel.getApplication().getString(R.string.error_insertion_base_donnees));
                        }
                    } catch (Exception e) {
                        Log.e("AddPlaylistVM", "Erreur lors de la sauvegarde de la playlist", e);
                        // Failures report the exception message, with -1 in place of an id.
                        saveResult.postValue(new PlaylistSaveResult(false, e.getMessage(), addPlaylistViewModel.userId, -1L));
                        break;
                    }
                } finally {
                    // The loading flag is cleared after both success and failure.
                    loading.postValue(Boolean.FALSE);
                }
        }
    }
}
