/*
 * Runs one of many video player screen tasks, chosen by an integer code, so one Runnable type can
 * be posted for each of them. Codes 0 to 28 cover several jobs: error toasts that close the
 * activity, refreshes of playback and metadata, hiding views, re-authentication, and building the
 * audio passthrough and audio offset dialogs. Any other code builds a technical info dialog from
 * the player's current formats, cached probe data and the display's capabilities. All state is
 * read from or written to the VideoPlayerActivity passed in. The re-authentication branch reports
 * failure by posting new instances with codes 20 and 21 to the UI thread.
 */
package app.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Format;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import com.oscar.flix.R;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;
import app.customgroups.DismissClickListener;
import app.net.ApiCredentials;
import app.util.AppUtils;
import app.util.SettingsStore;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Has no state of its own beyond the code and the target activity, so one instance always repeats
 * the same branch each time run is called.
 */
public final class ActivityAction implements Runnable {
  /**
   * Selects the branch in run; fixed at construction, and any value outside 0 to 28 falls through
   * to the technical info dialog.
   */
  public final int action;
  /**
   * Every branch reads or mutates this activity's fields and views, so it must stay alive until
   * run executes.
   */
  public final VideoPlayerActivity activity;

  /**
   * Only stores its arguments; nothing happens until run is invoked, typically after posting to
   * the UI thread.
   */
  public ActivityAction(VideoPlayerActivity activity, int i) {
    this.action = i;
    this.activity = activity;
  }

  /**
   * Executes exactly one branch for the stored code and returns. Many branches touch views or show
   * toasts and dialogs, so the caller is expected to run it on the main thread.
   */
  @Override
  public final void run() {
    VideoPlayerActivity activity = this.activity;
    switch (action) {
      case 0:
        String[] forcedSubtitleKeywords = VideoPlayerActivity.forcedSubtitleKeywords;
        // Toast duration 0 is Toast.LENGTH_SHORT; the activity is closed right after, so the toast
        // outlives the screen.
        Toast.makeText(activity, activity.getString(R.string.toast_erreur_film_non_trouv), 0).show();
        activity.finish();
        return;
      case 1:
        String[] forcedSubtitleKeywords2 = VideoPlayerActivity.forcedSubtitleKeywords;
        Toast.makeText(activity, activity.getString(R.string.toast_erreur_lors_du_chargement_du_film), 0).show();
        activity.finish();
        return;
      case 2:
        String[] forcedSubtitleKeywords3 = VideoPlayerActivity.forcedSubtitleKeywords;
        activity.markEpisodeWatched();
        return;
      case 3:
        String[] forcedSubtitleKeywords4 = VideoPlayerActivity.forcedSubtitleKeywords;
        androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.str0b5e, activity, 0);
        return;
      case 4:
        String[] forcedSubtitleKeywords5 = VideoPlayerActivity.forcedSubtitleKeywords;
        activity.loadEpisodeFromIntent();
        return;
      case 5:
        androidx.media3.exoplayer.ExoPlayer exoPlayer = activity.player;
        // Passes the player's current video format, or null when no player exists yet, so the
        // handler must accept null.
        activity.onFormatDetected(exoPlayer != null ? exoPlayer.getVideoFormat() : null);
        return;
      case 6:
        // Film details are rebound only while the info panel is flagged visible; otherwise the
        // code is a no-op.
        if (activity.filmInfoVisible) {
          activity.bindFilmDetails();
          return;
        }
        return;
      case 7:
        // The view also stops taking layout space.
        activity.statusText.setVisibility(View.GONE);
        return;
      case 8:
        String[] forcedSubtitleKeywords6 = VideoPlayerActivity.forcedSubtitleKeywords;
        activity.reattachPlayerListener();
        return;
      case 9:
        PlaylistLoader playlistLoader = activity.displayModeCallback;
        if (playlistLoader != null) {
          // Resets the playlist to an empty list paired with the current film; skipped entirely
          // when no callback is registered. Code 16 does the same thing.
          playlistLoader.updateFilms(new ArrayList(), activity.film, null);
          return;
        }
        return;
      case 10:
        String[] forcedSubtitleKeywords7 = VideoPlayerActivity.forcedSubtitleKeywords;
        activity.getClass();
        // Duration 1 is Toast.LENGTH_LONG, so this literal message stays up longer than the short
        // error toasts above.
        Toast.makeText(activity, "URL de fallback invalide", 1).show();
        activity.finish();
        return;
      case 11:
        // GONE rather than INVISIBLE, so the quality label gives up its layout space as well.
        activity.qualityLabel.setVisibility(View.GONE);
        return;
      case 12:
        String[] forcedSubtitleKeywords8 = VideoPlayerActivity.forcedSubtitleKeywords;
        androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.opensubtitles_no_tmdb_id, activity, 0);
        return;
      case 13:
        String[] forcedSubtitleKeywords9 = VideoPlayerActivity.forcedSubtitleKeywords;
        androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.opensubtitles_no_subtitles_found, activity, 0);
        return;
      case 14:
        String[] forcedSubtitleKeywords10 = VideoPlayerActivity.forcedSubtitleKeywords;
        androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.opensubtitles_error_generic, activity, 0);
        return;
      case 15:
        String[] forcedSubtitleKeywords11 = VideoPlayerActivity.forcedSubtitleKeywords;
        activity.getClass();
        try {
          // The credentials object is built from the SettingsStore preferences, with empty strings
          // as defaults for missing keys.
          SharedPreferences sharedPreferences = (SharedPreferences) SettingsStore.getInstance(activity).prefs;
          ApiCredentials credentials = new ApiCredentials(sharedPreferences.getString("serverUrl", ""), ((SharedPreferences) SettingsStore.getInstance(activity).prefs).getString("username", ""), ((SharedPreferences) SettingsStore.getInstance(activity).prefs).getString("password", ""));
          // The decision to re-authenticate uses a separate LoginPrefs file, not the values just
          // loaded into the credentials.
          SharedPreferences sharedPreferences2 = activity.getSharedPreferences("LoginPrefs", 0);
          String string = sharedPreferences2.getString("username", "");
          String string2 = sharedPreferences2.getString("password", "");
          String string3 = sharedPreferences2.getString("url", "");
          // All three stored values must be non-empty. If any one is blank, no request is made and
          // code 20 reports an authentication error.
          if (!string.isEmpty() && !string2.isEmpty() && !string3.isEmpty()) {
            // Authentication completes asynchronously. The success and error handlers receive the
            // activity, and run returns before either fires.
            credentials.authenticate().thenAccept(new AuthSuccessHandler(activity, 3)).exceptionally(new AuthErrorHandler(activity, 7));
            return;
          }
          // Posted through runOnUiThread so the toast and finish in code 20 run on the main
          // thread, even when this branch runs elsewhere.
          activity.runOnUiThread(new ActivityAction(activity, 20));
          return;
        } catch (Exception e) {
          Log.e("VideoPlayerActivity", "Erreur lors de la r\u00e9authentification", e);
          // Any exception while reading preferences or starting the request is logged and routed
          // to code 21, which toasts and closes the activity.
          activity.runOnUiThread(new ActivityAction(activity, 21));
          return;
        }
      case 16:
        PlaylistLoader playlistLoader2 = activity.displayModeCallback;
        if (playlistLoader2 != null) {
          playlistLoader2.updateFilms(new ArrayList(), activity.film, null);
          return;
        }
        return;
      case 17:
        String[] forcedSubtitleKeywords12 = VideoPlayerActivity.forcedSubtitleKeywords;
        activity.enableOverlay();
        return;
      case 18:
        String[] forcedSubtitleKeywords13 = VideoPlayerActivity.forcedSubtitleKeywords;
        activity.enableOverlay();
        return;
      case 19:
        String[] forcedSubtitleKeywords14 = VideoPlayerActivity.forcedSubtitleKeywords;
        Toast.makeText(activity, activity.getString(R.string.toast_video_codec_not_supported), 1).show();
        activity.finish();
        return;
      case 20:
        String[] forcedSubtitleKeywords15 = VideoPlayerActivity.forcedSubtitleKeywords;
        Toast.makeText(activity, activity.getString(R.string.toast_erreur_dauthentification), 0).show();
        activity.finish();
        return;
      case 21:
        String[] forcedSubtitleKeywords16 = VideoPlayerActivity.forcedSubtitleKeywords;
        Toast.makeText(activity, activity.getString(R.string.str0ae5), 0).show();
        activity.finish();
        return;
      case 22:
        String[] forcedSubtitleKeywords17 = VideoPlayerActivity.forcedSubtitleKeywords;
        // Replays the URL from the launching intent's "videoUrl" extra; a missing extra passes
        // null to playUrl.
        activity.playUrl(activity.getIntent().getStringExtra("videoUrl"));
        return;
      case 23:
        String[] forcedSubtitleKeywords18 = VideoPlayerActivity.forcedSubtitleKeywords;
        Toast.makeText(activity, activity.getString(R.string.str0be2), 0).show();
        activity.finish();
        return;
      case 24:
        String[] forcedSubtitleKeywords19 = VideoPlayerActivity.forcedSubtitleKeywords;
        Toast.makeText(activity, activity.getString(R.string.str0ae5), 0).show();
        activity.finish();
        return;
      case 25:
        // Moves focus back to the player view so remote-control key events reach it.
        activity.playerView.requestFocus();
        return;
      case 26:
        String[] forcedSubtitleKeywords20 = VideoPlayerActivity.forcedSubtitleKeywords;
        activity.exitOnLongBack();
        // The exiting flag is set only after exitOnLongBack returns, so code in that call still
        // sees the old value.
        activity.exiting = true;
        return;
      case 27:
        // Without an audio track there is nothing to pass through, so only a toast is shown and no
        // dialog is built.
        if (!activity.hasAudioTrack) {
          androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.audio_passthrough_status_not_supported, activity, 0);
          return;
        }
        try {
          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.CustomDialogTheme);
          View viewInflate = activity.getLayoutInflater().inflate(R.layout.dialog_audio_passthrough, null);
          Switch passthroughSwitch = (Switch) viewInflate.findViewById(R.id.switch_audio_passthrough);
          TextView textView = (TextView) viewInflate.findViewById(R.id.text_passthrough_status);
          TextView textView2 = (TextView) viewInflate.findViewById(R.id.text_passthrough_warning);
          boolean z = activity.audioPassthroughEnabled;
          // The switch starts from the activity's current passthrough setting; toggling it does
          // not apply anything until OK is pressed.
          passthroughSwitch.setChecked(z);
          if (!activity.hasAudioTrack) {
            textView.setText(activity.getString(R.string.audio_passthrough_status_not_supported));
            passthroughSwitch.setEnabled(false);
            textView2.setText(activity.getString(R.string.audio_passthrough_toggle_error));
          } else {
            // The status line mirrors the initial switch state, and the change listener keeps this
            // same TextView updated as the user toggles.
            textView.setText(z ? activity.getString(R.string.audio_passthrough_status_enabled) : activity.getString(R.string.audio_passthrough_status_disabled));
            passthroughSwitch.setOnCheckedChangeListener(new PassthroughSwitchListener(activity, textView, 1));
          }
          alertDialogBuilder.setView(viewInflate);
          // The dialog is created before the buttons are wired, because both button listeners need
          // the dialog instance to dismiss it.
          AlertDialog appDialogCreate = alertDialogBuilder.create();
          Button button = (Button) viewInflate.findViewById(R.id.btn_cancel);
          Button button2 = (Button) viewInflate.findViewById(R.id.btn_ok);
          if (button != null) {
            // The button lookups may return null when the layout lacks them, so each one is wired
            // only if present.
            button.setOnClickListener(new DismissClickListener(appDialogCreate, 9));
            button.setOnFocusChangeListener(new FocusHighlightListener(9));
          }
          if (button2 != null) {
            // OK hands the switch and dialog to the apply listener, which reads the final switch
            // state at click time.
            button2.setOnClickListener(new PassthroughApplyListener(activity, passthroughSwitch, appDialogCreate, 9));
            button2.setOnFocusChangeListener(new FocusHighlightListener(10));
          }
          appDialogCreate.show();
          // Called after show, so the overlay is enabled while the dialog is already on screen.
          activity.enableOverlay();
          return;
        } catch (Exception e2) {
          Log.e("VideoPlayerActivity", "Erreur lors de l'ouverture du dialogue passthrough", e2);
          return;
        }
      case 28:
        // While fallbackInProgress is set, the offset dialog is refused with a toast instead.
        if (activity.fallbackInProgress) {
          androidx.media3.exoplayer.analytics.InlineHelpers.toast(activity, R.string.audio_passthrough_offset_unavailable, activity, 0);
          return;
        }
        AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(activity, R.style.TransparentDialogTheme);
        View viewInflate2 = LayoutInflater.from(activity).inflate(R.layout.dialog_audio_offset, null);
        alertDialogBuilder2.setView(viewInflate2);
        TextView textView3 = (TextView) viewInflate2.findViewById(R.id.textAudioOffsetValue);
        Button button3 = (Button) viewInflate2.findViewById(R.id.btnDecrease);
        Button button4 = (Button) viewInflate2.findViewById(R.id.btnReset);
        Button button5 = (Button) viewInflate2.findViewById(R.id.btnIncrease);
        Button button6 = (Button) viewInflate2.findViewById(R.id.btnApply);
        Dialog dialogCreate = alertDialogBuilder2.create();
        // Colour 0 is fully transparent, so only the inflated layout's own background is visible
        // around the controls.
        dialogCreate.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialogCreate.show();
        // The label is filled after show from the activity's current syncDelayMs, so the dialog
        // opens showing the offset already in effect.
        VideoPlayerActivity.setDelayLabel(textView3, activity.syncDelayMs);
        // The same listener class handles decrease (0), increase (1) and reset (2), and rewrites
        // textView3 after each change.
        button3.setOnClickListener(new PlayerSeekClickListener(activity, textView3, 0));
        button5.setOnClickListener(new PlayerSeekClickListener(activity, textView3, 1));
        button4.setOnClickListener(new PlayerSeekClickListener(activity, textView3, 2));
        // Apply is handled by a separate dispatcher that receives the dialog so it can close it.
        button6.setOnClickListener(new DispatchClickListener(activity, dialogCreate, 16));
        // Explicit focus links form a left-right chain, Decrease, Reset, Increase, Apply, for
        // D-pad navigation on the dialog's buttons.
        button3.setNextFocusRightId(R.id.btnReset);
        button4.setNextFocusLeftId(R.id.btnDecrease);
        button4.setNextFocusRightId(R.id.btnIncrease);
        button5.setNextFocusLeftId(R.id.btnReset);
        button5.setNextFocusRightId(R.id.btnApply);
        button6.setNextFocusLeftId(R.id.btnIncrease);
        // A key listener is attached directly to the dialog, independent of the button focus
        // chain.
        dialogCreate.setOnKeyListener(new DialogKeyListener(dialogCreate, 1));
        return;
      default:
        String[] forcedSubtitleKeywords21 = VideoPlayerActivity.forcedSubtitleKeywords;
        // Skipped while the activity is finishing, so no dialog is attached to a closing window.
        if (!activity.isFinishing()) {
          View viewInflate3 = LayoutInflater.from(activity).inflate(R.layout.dialog_film_technical_info, null);
          TextView textView4 = (TextView) viewInflate3.findViewById(R.id.textFilmTitle);
          TextView textView5 = (TextView) viewInflate3.findViewById(R.id.textVideoCodecValue);
          TextView textView6 = (TextView) viewInflate3.findViewById(R.id.textVideoResolutionValue);
          TextView textView7 = (TextView) viewInflate3.findViewById(R.id.textVideoBitrateValue);
          TextView textView8 = (TextView) viewInflate3.findViewById(R.id.textAudioCodecValue);
          TextView textView9 = (TextView) viewInflate3.findViewById(R.id.textAudioChannelsValue);
          TextView textView10 = (TextView) viewInflate3.findViewById(R.id.textAudioSampleRateValue);
          TextView textView11 = (TextView) viewInflate3.findViewById(R.id.textAudioBitrateValue);
          TextView textView12 = (TextView) viewInflate3.findViewById(R.id.textAudioOffsetValue);
          TextView textView13 = (TextView) viewInflate3.findViewById(R.id.textPassthroughValue);
          TextView textView14 = (TextView) viewInflate3.findViewById(R.id.textStreamFormatValue);
          TextView textView15 = (TextView) viewInflate3.findViewById(R.id.textVideoUrlValue);
          FilmEntity filmEntity = activity.film;
          String str;
          // Title fallback order: film title, then the status text, then an empty string. An empty
          // result is replaced below by the dialog title string.
          if (filmEntity != null) {
            str = filmEntity.title;
          } else if (activity.statusText != null) {
            str = activity.statusText.getText().toString();
          } else {
            str = "";
          }
          if (TextUtils.isEmpty(str)) {
            str = activity.getString(R.string.dialog_film_technical_info_title);
          }
          if (textView4 != null) {
            textView4.setText(str);
          }
          // Both formats are null when there is no player; every field below then relies on the
          // cached probe data or a not-available label.
          Format videoFormat = activity.player != null ? activity.player.getVideoFormat() : null;
          Format audioFormat = activity.player != null ? activity.player.getAudioFormat() : null;
          // Cached stream probe data, used when the player format lacks a value
          SharedPreferences sharedPreferences3 = activity.filmId > 0 ? activity.getSharedPreferences("video_cache_" + activity.filmId, 0) : null;
          // Both caches are per-film preference files named with the film id, and are opened only
          // when filmId is positive. With filmId 0 every cache lookup below is skipped.
          SharedPreferences sharedPreferences4 = activity.filmId > 0 ? activity.getSharedPreferences("audio_cache_" + activity.filmId, 0) : null;
          // Codec text prefers Format.codecs, then sampleMimeType, then the cached "codec_name".
          // For example, empty codecs and a sampleMimeType of "video/hevc" give "video/hevc".
          String str2 = videoFormat != null ? !TextUtils.isEmpty(videoFormat.codecs) ? videoFormat.codecs : !TextUtils.isEmpty(videoFormat.sampleMimeType) ? videoFormat.sampleMimeType : null : null;
          if (TextUtils.isEmpty(str2) && sharedPreferences3 != null) {
            str2 = sharedPreferences3.getString("codec_name", "");
          }
          StringBuilder sb = new StringBuilder();
          sb.append(TextUtils.isEmpty(str2) ? activity.getString(R.string.text_na_uppercase) : str2);
          // The HDR, frame rate and colour lines are appended only when a live video format
          // exists; the cache supplies none of them.
          if (videoFormat != null) {
            String strHdrLabel = VideoPlayerActivity.hdrLabel(videoFormat);
            if (!TextUtils.isEmpty(strHdrLabel)) {
              sb.append("\n").append(activity.getString(R.string.tech_hdr_label, strHdrLabel));
            }
            // -1.0f is Format.NO_VALUE for frame rate, and zero or negative rates are skipped as
            // well.
            if (videoFormat.frameRate != -1.0f && videoFormat.frameRate > 0.0f) {
              sb.append("\n").append(activity.getString(R.string.tech_frame_rate_label, Float.valueOf(videoFormat.frameRate)));
            }
            if (videoFormat.colorInfo != null) {
              sb.append("\n").append(activity.getString(R.string.tech_color_info_label, String.valueOf(videoFormat.colorInfo)));
            }
          }
          String refreshRateText = "";
          // Display mode lookups are wrapped so that any failure just omits the applied frame rate
          // line.
          try {
            Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
            if (defaultDisplay != null) {
              float refreshRate = defaultDisplay.getMode() != null ? defaultDisplay.getMode().getRefreshRate() : 0.0f;
              if (refreshRate > 0.0f) {
                // Fixed US locale with two decimals, so 59.94 Hz becomes "59.94" and 60 Hz becomes
                // "60.00" whatever the device language.
                refreshRateText = String.format(Locale.US, "%.2f", Float.valueOf(refreshRate));
              }
            }
          } catch (Exception ignored) {
            refreshRateText = "";
          }
          if (!TextUtils.isEmpty(refreshRateText)) {
            sb.append("\n").append(activity.getString(R.string.tech_applied_frame_rate_label, refreshRateText));
          }
          sb.append("\n");
          // Device HDR support is summarised as "unknown" with no display or on an exception, and
          // as "none" when no types are reported.
          try {
            Display defaultDisplay2 = activity.getWindowManager().getDefaultDisplay();
            String charSequenceJoin = "unknown";
            if (defaultDisplay2 != null) {
              Display.HdrCapabilities hdrCapabilities = defaultDisplay2.getHdrCapabilities();
              if (hdrCapabilities != null && hdrCapabilities.getSupportedHdrTypes() != null && hdrCapabilities.getSupportedHdrTypes().length != 0) {
                int[] supportedHdrTypes = hdrCapabilities.getSupportedHdrTypes();
                ArrayList arrayList = new ArrayList();
                // Codes follow Display.HdrCapabilities: 1 Dolby Vision, 2 HDR10, 3 HLG, 4 HDR10+.
                // Any other value is shown raw, so 5 becomes "HDR(5)".
                for (int i2 : supportedHdrTypes) {
                  if (i2 == 1) {
                    arrayList.add("Dolby Vision");
                  } else if (i2 == 2) {
                    arrayList.add("HDR10");
                  } else if (i2 == 3) {
                    arrayList.add("HLG");
                  } else if (i2 != 4) {
                    arrayList.add("HDR(" + i2 + ")");
                  } else {
                    arrayList.add("HDR10+");
                  }
                }
                // Reported types [2, 4] join to "HDR10, HDR10+".
                charSequenceJoin = TextUtils.join(", ", arrayList);
              } else {
                charSequenceJoin = "none";
              }
            }
            // str2 is reused for the device HDR text; its codec value was already appended to sb
            // above.
            str2 = charSequenceJoin;
          } catch (Exception ignored) {
            str2 = "unknown";
          }
          sb.append(activity.getString(R.string.tech_device_hdr_label, str2));
          activity.setTextOrNotAvailable(textView5, sb.toString());
          // Width and height come from the live format unless they are NO_VALUE (-1); otherwise
          // the cached strings are parsed through parseIntOrDefault.
          int fallbackInt = videoFormat != null && videoFormat.width != -1 ? videoFormat.width : VideoPlayerActivity.parseIntOrDefault(sharedPreferences3 != null ? sharedPreferences3.getString("width", "") : null);
          int fallbackInt2 = videoFormat != null && videoFormat.height != -1 ? videoFormat.height : VideoPlayerActivity.parseIntOrDefault(sharedPreferences3 != null ? sharedPreferences3.getString("height", "") : null);
          // Built only when both are positive: 1920 and 1080 give "1920x1080". If either is zero
          // or negative, the label shows the not-available text.
          String str3 = (fallbackInt <= 0 || fallbackInt2 <= 0) ? null : fallbackInt + "x" + fallbackInt2;
          StringBuilder sb2 = new StringBuilder();
          sb2.append(activity.getString(R.string.tech_applied_resolution_label, str3 == null ? activity.getString(R.string.text_na_uppercase) : str3));
          try {
            // Surface size comes from the player's VideoSize and is added only when both sides are
            // positive; errors are ignored.
            VideoSize videoSize = activity.player != null ? activity.player.getVideoSize() : null;
            if (videoSize != null && videoSize.width > 0 && videoSize.height > 0) {
              sb2.append("\n").append(activity.getString(R.string.tech_surface_resolution_label, Integer.valueOf(videoSize.width), Integer.valueOf(videoSize.height)));
            }
          } catch (Exception ignored) {
          }
          activity.setTextOrNotAvailable(textView6, sb2.toString());
          // Bitrate prefers Format.bitrate, then averageBitrate. Both NO_VALUE or no format leaves
          // -1.
          long fallbackLong = videoFormat != null && videoFormat.bitrate != -1 ? videoFormat.bitrate : videoFormat != null && videoFormat.averageBitrate != -1 ? videoFormat.averageBitrate : -1L;
          if (fallbackLong <= 0 && sharedPreferences3 != null) {
            // A non-positive live value falls back to the cached "BPS" string. The row is set from
            // formatMbps only when the final value is positive, otherwise from null.
            fallbackLong = VideoPlayerActivity.parseLongOrDefault(sharedPreferences3.getString("BPS", ""));
          }
          activity.setTextOrNotAvailable(textView7, fallbackLong > 0 ? activity.formatMbps(String.valueOf(fallbackLong)) : null);
          // Same codec fallback as for video: codecs, then sampleMimeType, then the audio cache's
          // "codec_name".
          String str4 = audioFormat != null ? !TextUtils.isEmpty(audioFormat.codecs) ? audioFormat.codecs : !TextUtils.isEmpty(audioFormat.sampleMimeType) ? audioFormat.sampleMimeType : null : null;
          if (TextUtils.isEmpty(str4) && sharedPreferences4 != null) {
            str4 = sharedPreferences4.getString("codec_name", "");
          }
          StringBuilder sb3 = new StringBuilder();
          // The output line picks the passthrough or PCM label from fallbackInProgress, the same
          // flag used for the passthrough row below.
          sb3.append(TextUtils.isEmpty(str4) ? activity.getString(R.string.text_na_uppercase) : str4).append("\n").append(activity.fallbackInProgress ? activity.getString(R.string.tech_audio_output_passthrough) : activity.getString(R.string.tech_audio_output_pcm)).append("\n");
          ArrayList arrayList2 = new ArrayList();
          if (activity.audioCapabilities != null) {
            // Each encoding in passthroughEncodings that the audio capabilities support is named.
            // Any code without a case here is silently left out.
            for (int i4 : VideoPlayerActivity.passthroughEncodings) {
              if (activity.audioCapabilities.supportsEncoding(i4)) {
                // Values match android.media.AudioFormat encodings: 5 AC3, 6 E-AC3, 7 DTS, 8
                // DTS-HD, 14 Dolby TrueHD, 17 AC-4, 18 E-AC3 JOC.
                switch (i4) {
                  case 5:
                    arrayList2.add(activity.getString(R.string.audio_passthrough_format_ac3));
                    break;
                  case 6:
                    arrayList2.add(activity.getString(R.string.audio_passthrough_format_eac3));
                    break;
                  case 7:
                    arrayList2.add(activity.getString(R.string.audio_passthrough_format_dts));
                    break;
                  case 8:
                    arrayList2.add(activity.getString(R.string.audio_passthrough_format_dts_hd));
                    break;
                  case 14:
                    arrayList2.add(activity.getString(R.string.validation_dolby_truehd));
                    break;
                  case 17:
                    arrayList2.add(activity.getString(R.string.audio_passthrough_format_ac4));
                    break;
                  case 18:
                    arrayList2.add(activity.getString(R.string.audio_passthrough_format_eac3_joc));
                    break;
                }
              }
            }
          }
          // Supported formats are bulleted one per line; for example, two entries give "• A\n• B".
          // An empty list uses the none label.
          activity.setTextOrNotAvailable(textView8, sb3.append(activity.getString(R.string.tech_audio_passthrough_formats, arrayList2.isEmpty() ? activity.getString(R.string.audio_passthrough_formats_none) : "\u2022 " + TextUtils.join("\n\u2022 ", arrayList2))).toString());
          // Channels and sample rate use the live value unless it is NO_VALUE, then the cached
          // string. With neither, null is passed to setTextOrNotAvailable.
          activity.setTextOrNotAvailable(textView9, audioFormat != null && audioFormat.channelCount != -1 ? activity.formatChannels(String.valueOf(audioFormat.channelCount)) : sharedPreferences4 != null ? activity.formatChannels(sharedPreferences4.getString("channels", "")) : null);
          activity.setTextOrNotAvailable(textView10, audioFormat != null && audioFormat.sampleRate != -1 ? activity.formatSampleRate(String.valueOf(audioFormat.sampleRate)) : sharedPreferences4 != null ? activity.formatSampleRate(sharedPreferences4.getString("sample_rate", "")) : null);
          long fallbackLong2 = audioFormat != null && audioFormat.bitrate != -1 ? audioFormat.bitrate : audioFormat != null && audioFormat.averageBitrate != -1 ? audioFormat.averageBitrate : -1L;
          if (fallbackLong2 <= 0 && sharedPreferences4 != null) {
            fallbackLong2 = VideoPlayerActivity.parseLongOrDefault(sharedPreferences4.getString("BPS", ""));
          }
          activity.setTextOrNotAvailable(textView11, fallbackLong2 > 0 ? activity.formatMbps(String.valueOf(fallbackLong2)) : null);
          // An offset of exactly 0 shows as not available rather than as a zero value.
          activity.setTextOrNotAvailable(textView12, activity.syncDelayMs == 0 ? activity.getString(R.string.text_na_uppercase) : String.format(Locale.getDefault(), activity.getString(R.string.film_info_audio_offset_format), Long.valueOf(activity.syncDelayMs)));
          activity.setTextOrNotAvailable(textView13, activity.getString(activity.fallbackInProgress ? R.string.audio_passthrough_status_enabled : R.string.audio_passthrough_status_disabled));
          // Only the exact value "hls" selects the HLS label; any other delivery format, including
          // null, shows the TS label.
          activity.setTextOrNotAvailable(textView14, activity.getString("hls".equals(AppUtils.getStreamDeliveryFormat(activity)) ? R.string.advanced_option_state_hls : R.string.advanced_option_state_ts));
          String string4 = activity.originalUrl;
          // The URL row uses originalUrl, or the intent's "videoUrl" extra if that is empty; the
          // result is trimmed unless null.
          if (TextUtils.isEmpty(string4) && activity.getIntent() != null) {
            string4 = activity.getIntent().getStringExtra("videoUrl");
          }
          activity.setTextOrNotAvailable(textView15, string4 != null ? string4.trim() : string4);
          activity.setTextOrNotAvailable((TextView) viewInflate3.findViewById(R.id.textAutoResolutionValue), SettingsStore.getInstance(activity).isAutoResolutionEnabled() ? activity.getString(R.string.advanced_option_state_active) : activity.getString(R.string.advanced_option_state_inactive));
          TextView textView16 = (TextView) viewInflate3.findViewById(R.id.textContentFpsValue);
          // Notifies the activity of the format before the frame rate is resolved, with the same
          // possibly null format.
          activity.onFormatDetected(videoFormat);
          // Frame rate order: playbackSpeed first, then the format's frame rate if it is not
          // NO_VALUE, then getFrameRate(). Each step is taken only if the previous value fails
          // isValidFrameRate.
          float f = activity.playbackSpeed;
          if (!VideoPlayerActivity.isValidFrameRate(f) && videoFormat != null && videoFormat.frameRate != -1.0f) {
            f = videoFormat.frameRate;
          }
          if (!VideoPlayerActivity.isValidFrameRate(f)) {
            f = activity.getFrameRate();
          }
          // An empty formatted result is replaced with the not-available label, so the row is
          // never blank.
          String strFormatFrameRate = VideoPlayerActivity.formatFrameRate(f);
          if (TextUtils.isEmpty(strFormatFrameRate)) {
            strFormatFrameRate = activity.getString(R.string.text_na_uppercase);
          }
          activity.setTextOrNotAvailable(textView16, strFormatFrameRate);
          TextView textView18 = (TextView) viewInflate3.findViewById(R.id.textAutoFramerateValue);
          // Any non-zero auto frame rate mode counts as active.
          activity.setTextOrNotAvailable(textView18, SettingsStore.getInstance(activity).getAutoFrameRateMode() != 0 ? activity.getString(R.string.advanced_option_state_active) : activity.getString(R.string.advanced_option_state_inactive));
          Dialog dialogCreate2 = new AlertDialog.Builder(activity, R.style.TransparentDialogTheme).setTitle(activity.getString(R.string.dialog_film_technical_info_title)).setView(viewInflate3).setPositiveButton(android.R.string.ok, null).create();
          // Replaces the window background with the rounded drawable after create, when the window
          // exists.
          dialogCreate2.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_background);
          // The dismiss listener gets the activity, so closing this dialog can act on the player
          // screen.
          dialogCreate2.setOnDismissListener(new TechInfoDismissListener(activity, 0));
          dialogCreate2.show();
          return;
        }
        return;
    }
  }
}
