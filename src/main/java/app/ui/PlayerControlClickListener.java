/*
 * Handles clicks on the film player's control buttons, with the action code picking the button.
 * Each branch reads and writes shared state on the player activity, such as the autoplay flag, the
 * speed index, and the player itself. Most branches call resetControlsTimeout so the controls stay
 * up while the user is still working with them. Two branches build AlertDialogs on the fly: one
 * for advanced playback options, one for display format.
 */
package app.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

import app.customgroups.MultiActionClickListener;
import app.util.SettingsStore;
import com.oscar.flix.R;
import com.albevo.wave_iptv.VideoPlayerActivity;


import java.util.ArrayList;
import java.util.Iterator;

public final class PlayerControlClickListener implements View.OnClickListener {
    public final int action;
    public final VideoPlayerActivity activity;


    public PlayerControlClickListener(VideoPlayerActivity videoPlayerActivity, int action) {
        this.action = action;
        this.activity = videoPlayerActivity;
    }

    @Override
    public final void onClick(View view) {
        VideoPlayerActivity videoPlayerActivity = this.activity;
        switch (this.action) {
            // Restart: seeks to the beginning, resumes playback, and hides the controls; with no
            // player the click is ignored.
            case 0:
                Player player = videoPlayerActivity.player;
                if (player != null) {
                    player.seekTo(0L);
                    videoPlayerActivity.player.setPlayWhenReady(true);
                    videoPlayerActivity.hideControls();
                    break;
                }
                break;
            case 1:
                // The flag is flipped first, so the value saved, the icon and the toast all show
                // the new state.
                videoPlayerActivity.autoplayEnabled = !videoPlayerActivity.autoplayEnabled;
                SettingsStore settingsStore = SettingsStore.getInstance(videoPlayerActivity);
                boolean autoplay = videoPlayerActivity.autoplayEnabled;
                ((SharedPreferences) settingsStore.prefs).edit().putBoolean("autoplay_enabled", autoplay).apply();
                videoPlayerActivity.updateAutoplayIcon();
                Toast.makeText(videoPlayerActivity, videoPlayerActivity.autoplayEnabled ? videoPlayerActivity.getString(R.string.toast_lecture_automatique_activee) : videoPlayerActivity.getString(R.string.toast_lecture_automatique_desactivee), 0).show();
                break;
            case 2:
                VideoPlayerActivity.handleControlClick(videoPlayerActivity);
                break;
            case 3:
                // Cycles through the speed table; for example, with four speeds and index 3, (3 +
                // 1) % 4 gives 0, back to the first speed.
                int nextIndex = videoPlayerActivity.selectedRotation + 1;
                float[] speeds = videoPlayerActivity.playbackSpeeds;
                videoPlayerActivity.selectedRotation = nextIndex % speeds.length;
                videoPlayerActivity.currentSpeed = speeds[videoPlayerActivity.selectedRotation];
                Player player2 = videoPlayerActivity.player;
                if (player2 != null) {
                    // A speed of 1.5 becomes PlaybackParameters(1.5f), which leaves pitch at its
                    // default.
                    player2.setPlaybackParameters(new PlaybackParameters(videoPlayerActivity.currentSpeed));
                }
                TextView textView = (TextView) videoPlayerActivity.btnSpeed.findViewById(R.id.tvSpeedLabel);
                if (textView != null) {
                    // Produces labels such as "V1.50x"; String.format uses the default locale, so
                    // the decimal separator can be a comma.
                    textView.setText(String.format("V%.2fx", Float.valueOf(videoPlayerActivity.currentSpeed)));
                }
                videoPlayerActivity.resetControlsTimeout();
                break;
            case 4: {
                String[] keywords = VideoPlayerActivity.forcedSubtitleKeywords;
                // No dialog is shown on a finishing activity, but the controls timeout below is
                // still reset.
                if (!videoPlayerActivity.isFinishing()) {
                    // Labels and actions are appended in step, so each item position in the dialog
                    // matches its action.
                    ArrayList labels = new ArrayList();
                    ArrayList actions = new ArrayList();
                    labels.add(videoPlayerActivity.getString(R.string.dialog_settings_audio_passthrough));
                    actions.add(new ActivityAction(videoPlayerActivity, 27));
                    labels.add(videoPlayerActivity.getString(R.string.advanced_option_audio_delay));
                    actions.add(new ActivityAction(videoPlayerActivity, 28));
                    labels.add(videoPlayerActivity.getString(R.string.dialog_film_technical_info));
                    actions.add(new ActivityAction(videoPlayerActivity, 29));
                    labels.add(videoPlayerActivity.getString(R.string.advanced_option_auto_resolution));
                    actions.add(new PlayerActionRunnable(videoPlayerActivity, 0));
                    // The auto frame rate entry only exists on API 30 and up, so item positions
                    // after it change with the platform.
                    if (Build.VERSION.SDK_INT >= 30) {
                        labels.add(videoPlayerActivity.getString(R.string.auto_framerate_title));
                        actions.add(new PlayerActionRunnable(videoPlayerActivity, 1));
                    }
                    // The passthrough check mark needs both audioPassthroughEnabled and
                    // hasAudioTrack to be true.
                    int passthroughActive = (videoPlayerActivity.audioPassthroughEnabled && videoPlayerActivity.hasAudioTrack) ? 1 : 0;
                    boolean autoResolution = SettingsStore.getInstance(videoPlayerActivity).isAutoResolutionEnabled();
                    // Any frame rate mode other than 0 counts as enabled and gets a check mark.
                    int autoFramerate = SettingsStore.getInstance(videoPlayerActivity).getAutoFrameRateMode() != 0 ? 1 : 0;
                    ArrayList displayLabels = new ArrayList();
                    Iterator iterator = labels.iterator();
                    while (iterator.hasNext()) {
                        String str = (String) iterator.next();
                        // Items are found by comparing each label with its resource string, so two
                        // options with the same text would both get the mark.
                        if (str.equals(videoPlayerActivity.getString(R.string.dialog_settings_audio_passthrough)) && passthroughActive != 0) {
                            displayLabels.add("✓ ".concat(str));
                        } else if (str.equals(videoPlayerActivity.getString(R.string.advanced_option_auto_resolution)) && autoResolution) {
                            displayLabels.add("✓ ".concat(str));
                        } else if (str.equals(videoPlayerActivity.getString(R.string.auto_framerate_title)) && autoFramerate != 0) {
                            displayLabels.add("✓ ".concat(str));
                        } else {
                            displayLabels.add(str);
                        }
                    }
                    Dialog dialog = new AlertDialog.Builder(videoPlayerActivity, R.style.TransparentDialogTheme).setTitle(videoPlayerActivity.getString(R.string.dialog_playback_advanced_title)).setItems((CharSequence[]) displayLabels.toArray(new String[0]), new MultiActionClickListener(actions, 3)).create();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_background);
                    // Attaches DialogDismissListener3 with code 1 to run when the dialog closes.
                    dialog.setOnDismissListener(new DialogDismissListener3(videoPlayerActivity, 1));
                    dialog.show();
                }
                videoPlayerActivity.resetControlsTimeout();
                break;
            }
            case 5: {
                // This action only keeps the controls on screen longer.
                String[] keywords = VideoPlayerActivity.forcedSubtitleKeywords;
                videoPlayerActivity.resetControlsTimeout();
                break;
            }
            // Episode buttons reset the timeout before switching episodes; actions 10 and the
            // default switch without resetting it.
            case 6: {
                String[] keywords = VideoPlayerActivity.forcedSubtitleKeywords;
                videoPlayerActivity.resetControlsTimeout();
                videoPlayerActivity.playNextEpisode();
                break;
            }
            case 7: {
                String[] keywords = VideoPlayerActivity.forcedSubtitleKeywords;
                videoPlayerActivity.resetControlsTimeout();
                videoPlayerActivity.playPreviousEpisode();
                break;
            }
            case 8: {
                String[] keywords = VideoPlayerActivity.forcedSubtitleKeywords;
                videoPlayerActivity.resetControlsTimeout();
                // Eight display-format choices; the options array goes to the click handler with
                // the listener, so it can read the chosen label.
                String[] options = {videoPlayerActivity.getString(R.string.dialog_adapter_conserver_ratio), videoPlayerActivity.getString(R.string.dialog_remplir_ecran), videoPlayerActivity.getString(R.string.dialog_zoom_intelligent), videoPlayerActivity.getString(R.string.dialog_format_16_9), videoPlayerActivity.getString(R.string.dialog_format_4_3), videoPlayerActivity.getString(R.string.dialog_etirer_deformer), videoPlayerActivity.getString(R.string.dialog_hauteur_fixe), videoPlayerActivity.getString(R.string.dialog_largeur_fixe)};
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(videoPlayerActivity, R.style.TransparentDialogTheme);
                alertDialogBuilder.setTitle(videoPlayerActivity.getString(R.string.dialog_format_daffichage)).setItems(options, new androidx.media3.ui.o_2(videoPlayerActivity, options, 6));
                Dialog dialog = alertDialogBuilder.create();
                // The background drawable is set after create() and before show(), since the
                // window exists only after create().
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_background);
                dialog.show();
                break;
            }
            case 9:
                VideoPlayerActivity.handleOptionClick(videoPlayerActivity);
                break;
            case 10: {
                String[] keywords = VideoPlayerActivity.forcedSubtitleKeywords;
                videoPlayerActivity.playPreviousEpisode();
                break;
            }
            default: {
                String[] keywords = VideoPlayerActivity.forcedSubtitleKeywords;
                videoPlayerActivity.playNextEpisode();
                break;
            }
        }
    }
}
