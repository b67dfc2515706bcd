/*
 * Runs one job for the TV player activity, chosen by taskId. The jobs hide loading spinners and
 * show EPG error states, hide the overlay and the playback controller, load channel history, and
 * build the aspect-ratio and audio-passthrough dialogs. Other jobs reset channel-browser state or
 * swap a Dolby Vision stream for an SDR video track. The history jobs (4 and 8) and the database
 * job (17) hand their results to the UI through runOnUiThread with HistoryListTask or
 * PlayerActionTask. When loading history fails, job 8 posts job 22, which shows a toast and closes
 * the history panel. Several jobs only forward to an activity method or a static dialog helper.
 */
package app.ui;

import fa.ChannelCache;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;
import com.oscar.flix.R.id;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import app.customgroups.DismissClickListener;

import java.util.ArrayList;

public final class PlayerTask implements Runnable {
   public final VideoPlayerActivity_TV activity;
   public final int taskId;

   public PlayerTask(VideoPlayerActivity_TV activity, int taskId) {
      this.taskId = taskId;
      this.activity = activity;
   }

   @Override
   public final void run() {
      VideoPlayerActivity_TV activity = this.activity;
      View view;
      int retryDelay;
      switch(this.taskId) {
      // Only the EPG spinner is hidden. The message, the list and the adapter are left unchanged.
      case 0:
         view = activity.epgProgressBar;
         if(view != null) {
            view.setVisibility(View.GONE);
         }
         return;
      // Cases 1 and 2 differ only in the message: internal playlist error versus EPG unavailable.
      // Both hide the spinner and the list and show the message.
      case 1:
         view = activity.epgProgressBar;
         if(view != null) {
            view.setVisibility(View.GONE);
         }

         if(activity.emptyMessageView != null) {
            activity.emptyMessageView.setText(activity.getString(R.string.error_erreur_interne_playlist));
            activity.emptyMessageView.setVisibility(View.VISIBLE);
         }

         if(activity.epgRecyclerView != null) {
            activity.epgRecyclerView.setVisibility(View.GONE);
         }

         if(activity.epgAdapter != null) {
            activity.epgAdapter.submitList(null);
         }
         return;
      case 2:
         view = activity.epgProgressBar;
         if(view != null) {
            view.setVisibility(View.GONE);
         }

         if(activity.emptyMessageView != null) {
            activity.emptyMessageView.setText(activity.getString(R.string.error_epg_unavailable));
            activity.emptyMessageView.setVisibility(View.VISIBLE);
         }

         if(activity.epgRecyclerView != null) {
            activity.epgRecyclerView.setVisibility(View.GONE);
         }

         if(activity.epgAdapter != null) {
            activity.epgAdapter.submitList(null);
         }
         return;
      case 3:
         // A visibility of 0 is View.VISIBLE, so the fade runs only for a shown overlay.
         // clearAnimation lets the fade replace any animation still running.
         if(activity.overlayContainer != null && activity.overlayContainer.getVisibility() == 0) {
            activity.overlayContainer.clearAnimation();
            activity.overlayContainer.startAnimation(activity.fadeOutAnimation3);
         }

         if(activity.playerView != null) {
            view = activity.playerView.findViewById(R.id.controls_container);
         } else {
            view = null;
         }

         if(view != null && view.getVisibility() == 0) {
            view.setVisibility(View.GONE);
         }

         // Besides hiding the controller, setUseController(false) stops the player view from
         // showing it again on later input.
         if(activity.playerView != null && activity.playerView.isControllerFullyVisible()) {
            activity.playerView.hideController();
            activity.playerView.setUseController(false);
         }
         return;
      case 4:
         retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;

         try {
            // The loop walks every entry but adds only while fewer than 10 items are kept. For
            // example, with 15 entries where entry 3 lacks a tvgId, entries 1, 2 and 4 to 11 are
            // kept. Entries 12 to 15 are skipped without logging.
            ArrayList<ChaineTVEntity> channels = activity.dialogHelper.getRecentChannels();
            ArrayList historyItems = new ArrayList();

            // Keep at most 10 valid entries; invalid ones are only logged
            for(ChaineTVEntity entity : channels) {
               if(historyItems.size() < 10) {
                  if(entity != null && entity.tvgId != null && !entity.tvgId.isEmpty()) {
                     historyItems.add(new ChannelHistoryItem(entity));
                  } else {
                     Log.w("VideoPlayerActivity_TV", "preloadInitialHistoryData: Ignoring invalid history item - entity null or missing tvgId: " + (entity != null?entity.name:"null"));
                  }
               }
            }

            // The list is passed to the UI only if the activity is still alive. Any exception is
            // swallowed, so a failure shows nothing to the user.
            if(!activity.isFinishing() && !activity.isDestroyed()) {
               activity.runOnUiThread(new HistoryListTask(activity, historyItems, 0));
            }
         } catch (Exception e) {
         }
         return;
      case 5:
         retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
         activity.ensureFunctionalAudioTrack();
         return;
      case 6:
         retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
         activity.ensureFunctionalAudioTrack();
         return;
      case 7:
         retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
         activity.refreshPlayerState();
         return;
      case 8:
         retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
         System.currentTimeMillis();

         try {
            // Unlike job 4, this path does not filter invalid entries. It keeps the first 10 by
            // copying subList, so the result does not share the original list. On failure, job 22
            // runs on the UI thread instead.
            ArrayList history = activity.dialogHelper.getChannelHistory(activity);
            ArrayList recentHistory = history.size() > 10 ? new ArrayList(history.subList(0, 10)) : history;
            System.currentTimeMillis();
            activity.runOnUiThread(new HistoryListTask(activity, recentHistory, 1));
         } catch (Exception e) {
            activity.runOnUiThread(new PlayerTask(activity, 22));
         }
         return;
      case 9:
         retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
         // Job 14 is posted through postPlayerAction only when a channel is playing; otherwise
         // this does nothing.
         if(activity.currentChannel != null) {
            activity.postPlayerAction(new PlayerActionTask(activity, 14));
         }
         return;
      case 10:
         retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;

         try {
            Dialog dialog = new Dialog(activity);
            dialog.setContentView(R.layout.dialog_single_choice_list);
            TextView titleView = (TextView)dialog.findViewById(R.id.tvDialogTitle);
            TextView subtitleView = (TextView)dialog.findViewById(R.id.tvDialogSubtitle);
            RecyclerView choicesView = (RecyclerView)dialog.findViewById(R.id.rvChoices);
            Button okButton = (Button)dialog.findViewById(R.id.btnOk);
            titleView.setText(activity.getString(R.string.dialog_settings_aspect_ratio));
            subtitleView.setText("");
            // The four labels are added in a fixed order, so adapter positions 0 to 3 match these
            // options.
            ArrayList choices = new ArrayList();
            choices.add(activity.getString(R.string.dialog_adapter_conserver_ratio));
            choices.add(activity.getString(R.string.dialog_remplir_ecran));
            choices.add(activity.getString(R.string.dialog_hauteur_fixe));
            choices.add(activity.getString(R.string.dialog_largeur_fixe));
            choicesView.setLayoutManager(new LinearLayoutManager(activity));
            RecyclerView.Adapter adapter = new ChoiceAdapter(activity, choices, choicesView, 0);
            adapter.setHasStableIds(true);
            choicesView.setAdapter(adapter);
            // The one-element array is given to both the OK listener and the dismiss handler, so
            // both see the same mutable flag.
            boolean[] confirmed = {false};
            okButton.setOnClickListener(new DialogConfirmListener(confirmed, dialog, 0));
            dialog.setOnDismissListener(new DialogDismissHandler(activity, confirmed, 0));
            dialog.show();
            // The post runs after dialog.show() returns, on the list view's message queue.
            choicesView.post(new ViewPostTask(choicesView, 9));
         } catch (Exception e) {
         }
         return;
      case 11:
         VideoPlayerActivity_TV.showAudioTrackDialog(activity);
         return;
      case 12:
         retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;

         try {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.CustomDialogTheme);
            View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_audio_passthrough, null);
            Switch passthroughSwitch = (Switch)dialogView.findViewById(R.id.switch_audio_passthrough);
            TextView statusView = (TextView)dialogView.findViewById(R.id.text_passthrough_status);
            TextView warningView = (TextView)dialogView.findViewById(R.id.text_passthrough_warning);
            passthroughSwitch.setChecked(activity.audioPassthroughEnabled);
            // When passthrough is unsupported, the switch is disabled and gets no change listener,
            // so the dialog can only show the current state.
            if(!activity.audioPassthroughSupported) {
               statusView.setText(activity.getString(R.string.audio_passthrough_status_not_supported));
               passthroughSwitch.setEnabled(false);
               warningView.setText(activity.getString(R.string.audio_passthrough_toggle_error));
            } else {
               statusView.setText(activity.audioPassthroughEnabled ? activity.getString(R.string.audio_passthrough_status_enabled) : activity.getString(R.string.audio_passthrough_status_disabled));
               passthroughSwitch.setOnCheckedChangeListener(new PlayerSwitchListener(activity, statusView, 1));
            }

            builder.setView(dialogView);
            androidx.appcompat.app.AlertDialog dialog = builder.create();
            Button cancelButton = (Button)dialogView.findViewById(R.id.btn_cancel);
            Button okButton = (Button)dialogView.findViewById(R.id.btn_ok);
            // Both buttons are null-checked before their click and focus listeners are attached.
            if(cancelButton != null) {
               cancelButton.setOnClickListener(new DismissClickListener(dialog, 11));
               cancelButton.setOnFocusChangeListener(new ButtonFocusListener(14));
            }

            if(okButton != null) {
               okButton.setOnClickListener(new DialogActionListener(activity, passthroughSwitch, dialog, 11));
               okButton.setOnFocusChangeListener(new ButtonFocusListener(15));
            }

            dialog.show();
         } catch (Exception e) {
            Log.e("VideoPlayerActivity_TV", "Erreur lors de l'ouverture du dialogue passthrough", e);
         }
         return;
      case 13:
         VideoPlayerActivity_TV.showSubtitleTrackDialog(activity);
         return;
      case 14:
         retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
         activity.openSettingsMenu();
         return;
      case 15:
         VideoPlayerActivity_TV.showVideoTrackDialog(activity);
         return;
      case 16:
         retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
         // Jobs 5, 6 and 16 all perform this same audio-track check.
         activity.ensureFunctionalAudioTrack();
         return;
      case 17:
         retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;

         try {
            // The database instance is requested and the result discarded. Any exception skips the
            // follow-up action, and PlayerActionTask 4 runs on the UI thread only if a channel is
            // set.
            AppDatabase.getInstance(activity);
            if(activity.currentChannel != null) {
               activity.runOnUiThread(new PlayerActionTask(activity, 4));
            }
         } catch (Exception e) {
         }
         return;
      case 18:
         retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
         androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.btn_non_disponible, activity, 0);
         return;
      case 19:
         retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
         // Jobs 18 and 19 show the same "not available" toast.
         androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.btn_non_disponible, activity, 0);
         return;
      case 20:
         // Resets channel-browser state: favorites mode is left, the channel cache is emptied, the
         // group id and cached index are set to -1, the group key is cleared and no channel is
         // selected.
         activity.inFavoritesMode = false;
         ChannelCache.clear();
         activity.currentGroupId = -1L;
         activity.currentGroupKey2 = null;
         activity.cachedChannelIndex = -1;
         activity.setCurrentChannel(null);
         return;
      case 21:
         retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
         activity.setChannelBrowserVisible(false);
         return;
      case 22:
         retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
         Toast.makeText(activity, activity.getString(R.string.toast_erreur_lors_du_chargement_de_lhistorique), 0).show();
         activity.hideHistoryPanel();
         return;
      case 23:
         // When browser loading fails, all three spinners are hidden and all lists are emptied.
         // Focus then moves to the groups list so the screen still has a focused view.
         view = activity.groupsProgressBar;
         if(view != null) {
            view.setVisibility(View.GONE);
         }

         view = activity.channelsProgressBar;
         if(view != null) {
            view.setVisibility(View.GONE);
         }

         view = activity.epgProgressBar;
         if(view != null) {
            view.setVisibility(View.GONE);
         }

         androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.toast_erreur_chargement_navigateur, activity, 0);
         if(activity.groupsAdapter != null) {
            activity.groupsAdapter.submitList(null);
         }

         if(activity.channelsAdapter != null) {
            activity.channelsAdapter.submitList(null);
         }

         activity.recentChannelIds.clear();
         if(activity.epgAdapter != null) {
            activity.epgAdapter.submitList(null);
         }

         view = activity.groupsListView;
         if(view != null) {
            view.requestFocus();
         }
         return;
      case 24:
         view = activity.channelsProgressBar;
         if(view != null) {
            view.setVisibility(View.GONE);
         }

         // Only job 24 clears recentChannelIds. Jobs 24 and 25 both submit an empty list instead
         // of null.
         activity.recentChannelIds.clear();

         if(activity.channelsAdapter != null) {
            activity.channelsAdapter.submitList(new ArrayList());
         }
         return;
      case 25:
         view = activity.channelsProgressBar;
         if(view != null) {
            view.setVisibility(View.GONE);
         }

         if(activity.channelsAdapter != null) {
            activity.channelsAdapter.submitList(new ArrayList());
         }
         return;
      case 26:
         retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
         activity.setChannelBrowserVisible(false);
         return;
      case 27:
         // The program may be null. ProgramInfoTask receives it as-is on the UI thread.
         EPGEntity program = activity.findCurrentProgram(activity.currentChannel);
         activity.runOnUiThread(new ProgramInfoTask(activity, program, 0));
         return;
      case 28:
         // After a switch attempt, isPaused is set true whether or not an SDR track was found.
         // Later runs therefore stop here, and the swap is attempted at most once.
         if(activity.player == null || activity.isPaused || activity.isReleased) {
            return;
         }

         // Dolby Vision stream: switch to an SDR video track if one exists
         Format videoFormat = activity.player.getVideoFormat();
         boolean isDolbyVision;
         if(videoFormat != null && videoFormat.sampleMimeType != null) {
            isDolbyVision = videoFormat.sampleMimeType.startsWith("video/dolby-vision");
         } else {
            isDolbyVision = false;
         }

         if(!isDolbyVision) {
            return;
         }

         TrackSelection sdrTrack = activity.findSdrVideoTrack(activity.player.getCurrentTracks(), false);
         if(sdrTrack == null) {
            activity.isPaused = true;
            return;
         }

         TrackSelectionParameters.Builder builder = activity.player.getTrackSelectionParameters().buildUpon();
         // Track type 2 is video in media3. Existing video overrides are dropped before the SDR
         // group and its selected indices are forced.
         builder.clearOverridesOfType(2);
         builder.setOverrideForType(new TrackSelectionOverride(sdrTrack.group.getMediaTrackGroup(), sdrTrack.selection));
         activity.player.setTrackSelectionParameters(builder.build());
         activity.isPaused = true;
         if(activity.autoFramerateController != null) {
            // Clearing the cached format text before refresh makes the frame-rate controller work
            // from the newly selected track.
            activity.autoFramerateController.videoFormatInfo = "";
            activity.autoFramerateController.refresh();
         }

         androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.hdr_mode_force_sdr, activity, 0);
         return;
      default:
         // The cast assumes the category list uses a LinearLayoutManager. Offset 0 places the
         // first item at the very top.
         LinearLayoutManager layoutManager = (LinearLayoutManager)activity.categoryRecyclerView.getLayoutManager();
         if(layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(0, 0);
         }
      }
   }
}
