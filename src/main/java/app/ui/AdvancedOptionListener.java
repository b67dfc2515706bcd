/*
 * Reacts to one toggle in the TV player's advanced options, with kind choosing the option and a
 * one-element boolean array shared with the creator holding its current value. When the checked
 * value differs from that value, it stores it, refreshes the optional status label, and writes it
 * to the SharedPreferences held by the SettingsStore. The four decoder options then ask the
 * activity to reapply its decoder options. The last option instead resets the activity's helper
 * listener and restarts playback if a player exists.
 */
package app.ui;

import android.widget.CompoundButton;
import android.widget.TextView;

import app.audio.AudioFormatCallback;
import app.util.SettingsStore;
import com.oscar.flix.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * Écouteur des options avancées du lecteur TV.
 * Paramètre 'kind' : 0 = réutilisation du décodeur, 1 = décodeurs audio logiciels,
 * 2 = décodeurs vidéo logiciels, 3 = HEVC matériel désactivé, autre = démarrage strict sur IDR
 */
public final class AdvancedOptionListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Fixed per instance; any value other than 0 to 3 takes the last branch.
     */
    public final int kind;
    /**
     * Its prefs field is cast to SharedPreferences in every branch, so it must hold one or the
     * handler throws ClassCastException.
     */
    public final SettingsStore holder;
    /**
     * Only element 0 is read and written, so the array needs at least one slot; being an array, a
     * change made here is seen by whoever else holds the same array.
     */
    public final boolean[] flags;
    public final VideoPlayerActivity_TV activity;
    /**
     * May be null; every branch checks before setting the text.
     */
    public final TextView label;

    public AdvancedOptionListener(VideoPlayerActivity_TV activity, boolean[] flags, TextView label, SettingsStore holder, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flags = flags;
        this.label = label;
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (kind) {
            case 0: {
                // Comparing with the stored value makes repeated callbacks harmless: a callback
                // carrying the value already in flags[0] skips the label, preference write and
                // decoder rebuild.
                if (flags[0] != checked) {
                    flags[0] = checked;
                    if (label != null) label.setText(activity.getString(
                            checked ? R.string.advanced_option_state_active : R.string.advanced_option_state_inactive));
                    android.util.Log.d("VideoPlayerActivity_TV", "AdvancedOptions: decoder reuse disabled=" + checked);
                    ((android.content.SharedPreferences) holder.prefs).edit().putBoolean("decoder_reuse_disabled", checked).apply();
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background, so the new value is already in the preferences when the
                        // decoder options are reapplied.
                        activity.applyDecoderOptions();
                }
                break;
            }
            case 1: {
                if (flags[0] != checked) {
                    flags[0] = checked;
                    if (label != null) label.setText(activity.getString(
                            checked ? R.string.advanced_option_state_active : R.string.advanced_option_state_inactive));
                    // Unlike the first option, the value is written through a helper rather than
                    // an explicit editor; only the key differs between these three decoder
                    // branches.
                    androidx.media3.exoplayer.analytics.InlineHelpers.putBoolean((android.content.SharedPreferences) holder.prefs, "prefer_software_audio_decoders", checked);
                    // The caution toast is shown only when the option is turned on, never when
                    // it is turned off.
                    if (checked) androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.advanced_option_caution_audio_software, activity, 0);
                    // Decoder options are reapplied on every real change, both when the option is
                    // switched on and when it is switched off.
                    activity.applyDecoderOptions();
                }
                break;
            }
            case 2: {
                if (flags[0] != checked) {
                    flags[0] = checked;
                    if (label != null) label.setText(activity.getString(
                            checked ? R.string.advanced_option_state_active : R.string.advanced_option_state_inactive));
                    androidx.media3.exoplayer.analytics.InlineHelpers.putBoolean((android.content.SharedPreferences) holder.prefs, "prefer_software_video_decoders", checked);
                    if (checked) androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.advanced_option_caution_video_software, activity, 0);
                    activity.applyDecoderOptions();
                }
                break;
            }
            case 3: {
                if (flags[0] != checked) {
                    flags[0] = checked;
                    if (label != null) label.setText(activity.getString(
                            checked ? R.string.advanced_option_state_active : R.string.advanced_option_state_inactive));
                    androidx.media3.exoplayer.analytics.InlineHelpers.putBoolean((android.content.SharedPreferences) holder.prefs, "disable_hevc_hardware_decoders", checked);
                    if (checked) androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.advanced_option_caution_hevc_hw, activity, 0);
                    activity.applyDecoderOptions();
                }
                break;
            }
            default: {
                if (flags[0] != checked) {
                    flags[0] = checked;
                    if (label != null) label.setText(activity.getString(
                            checked ? R.string.advanced_option_state_active : R.string.advanced_option_state_inactive));
                    // The last option does not rebuild decoder options; it changes how playback is
                    // restarted instead.
                    android.util.Log.d("VideoPlayerActivity_TV", "AdvancedOptions: strict IDR start=" + checked);
                    androidx.media3.exoplayer.analytics.InlineHelpers.putBoolean((android.content.SharedPreferences) holder.prefs, "strict_idr_start_enabled", checked);
                    // Created lazily so that clearing its listener on the next line never
                    // dereferences null.
                    if (activity.hdrModeHelper == null) {
                        activity.hdrModeHelper = new AudioFormatCallback(activity);
                    }
                    activity.hdrModeHelper.listener = null;
                    // Without a player only the flag and the preference change; a restart, tagged
                    // with the reason string, happens only when a player already exists.
                    if (activity.player != null) {
                        activity.restartPlayer("strict-idr-toggle");
                    }
                }
                break;
            }
        }
    }

}
