/*
 * Handles a click on one row of the TV player's audio-track list. When the row is marked
 * unsupported, the click only shows a toast. Otherwise it moves the adapter's selectedIndex to
 * this row and then takes one of three paths: it turns passthrough on and rebuilds the player, it
 * refuses with a toast, or it applies a track-selection override for the chosen group and track.
 * After an override, passthrough is switched off when the new track's MIME type is not in the
 * activity's compressed-audio set. In every supported case the old and new rows are redrawn and a
 * deferred task is posted to the list.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;

import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.recyclerview.widget.RecyclerView;

import app.util.SettingsStore;

import com.oscar.flix.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.Collections;
import java.util.Locale;

public final class AudioTrackClickListener implements View.OnClickListener {
    public final SelectionAdapter adapter;
    /**
     * Set by whoever builds the listener; when false, the click shows a toast and changes nothing
     * else.
     */
    public final boolean supported;
    public final int trackIndex;
    public final TrackItem trackInfo;
    public final RecyclerView recyclerView;

    public AudioTrackClickListener(SelectionAdapter adapter, boolean supported, int trackIndex, TrackItem trackInfo, RecyclerView recyclerView) {
        this.adapter = adapter;
        this.supported = supported;
        this.trackIndex = trackIndex;
        this.trackInfo = trackInfo;
        this.recyclerView = recyclerView;
    }

    @Override
    public final void onClick(View view) {
        SelectionAdapter selectionAdapter = this.adapter;
        VideoPlayerActivity_TV activity = selectionAdapter.activity;
        
        boolean trackSupported = this.supported;
        if (!trackSupported) {
            androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.audio_passthrough_status_not_supported, activity, 0);
        } else {
            // The selection moves before any player work, so the list shows the new row even when
            // the player is absent or the branches below give up.
            int oldPosition = selectionAdapter.selectedIndex;
            int currentPosition = this.trackIndex;
            selectionAdapter.selectedIndex = currentPosition;
            
            // The labelled block lets the passthrough branches skip the override and MIME check
            // while still reaching the row refresh after it.
            weChangeTrackInPlayer: {
                // With no player or track selector, only the list selection changes.
                if (activity.player != null && activity.trackSelector != null) {
                    TrackItem trackEntry = this.trackInfo;
                    VideoPlayerActivity_TV videoPlayerActivityTV = activity;
                    
                    // When offload is on and passthrough is not yet fully active, the setting is
                    // saved and the player is rebuilt instead of applying an override. If both
                    // passthrough flags are already true, the code falls through to the override.
                    if (trackEntry.type == 1 && videoPlayerActivityTV.audioOffloadEnabled) {
                        if (!videoPlayerActivityTV.audioPassthroughEnabled || !videoPlayerActivityTV.passthroughActive) {
                            SettingsStore.getInstance(videoPlayerActivityTV).setPassthroughEnabled(true);
                            videoPlayerActivityTV.audioPassthroughEnabled = true;
                            videoPlayerActivityTV.passthroughActive = true;
                            videoPlayerActivityTV.reinitPlayerAfterPassthroughChange();
                            break weChangeTrackInPlayer;
                        }
                    } else if (trackEntry.type == 1 && !videoPlayerActivityTV.audioOffloadEnabled) {
                        // The row still stays marked as selected in the list, although the player
                        // is left unchanged.
                        androidx.media3.exoplayer.analytics.InlineHelpers.toast(videoPlayerActivityTV, R.string.audio_passthrough_status_not_supported, videoPlayerActivityTV, 0);
                        break weChangeTrackInPlayer;
                    }

                    TrackSelectionOverride override = new TrackSelectionOverride(trackEntry.trackGroup, Collections.singletonList(trackEntry.trackIndex));
                    // Building on the current parameters keeps every other setting. Clearing the
                    // audio overrides first leaves this override as the only audio one.
                    DefaultTrackSelector.Parameters.Builder paramsBuilder = videoPlayerActivityTV.trackSelector.getParameters().buildUpon();
                    paramsBuilder.clearOverridesOfType(1); // TRACK_TYPE_AUDIO
                    paramsBuilder.setTrackTypeDisabled(1, false); // TRACK_TYPE_AUDIO
                    paramsBuilder.addOverride(override);
                    videoPlayerActivityTV.trackSelector.setParameters(paramsBuilder.build());

                    // A null or empty MIME type counts as not compressed. Lowercasing with
                    // Locale.ROOT keeps the set lookup from depending on the device language.
                    String refMime = trackEntry.trackGroup.getFormat(trackEntry.trackIndex).sampleMimeType;
                    boolean isCompressedAudio = false;
                    if (!TextUtils.isEmpty(refMime)) {
                        isCompressedAudio = VideoPlayerActivity_TV.COMPRESSED_AUDIO_MIME_TYPES.contains(refMime.toLowerCase(Locale.ROOT));
                    }

                    if (!isCompressedAudio && (videoPlayerActivityTV.audioPassthroughEnabled || videoPlayerActivityTV.passthroughActive)) {
                        videoPlayerActivityTV.disableAudioPassthrough("audio-dialog");
                    }
                }
            }

            // When the same row is clicked again, this check stops it from being notified twice.
            if (oldPosition != currentPosition) {
                selectionAdapter.notifyItemChanged(oldPosition);
            }
            selectionAdapter.notifyItemChanged(currentPosition);

            RecyclerView rv = this.recyclerView;
            rv.post(new DeferredTaskRunnable(selectionAdapter,rv,8));
        }
    }
}
