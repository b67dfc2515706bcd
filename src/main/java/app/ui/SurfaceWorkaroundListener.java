package app.ui;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import app.util.SettingsStore;

/**
 * Listens to the toggle that forces a surface workaround in the player's advanced options. A
 * change is applied only when it differs from forcedState[0]. It then updates the status label,
 * saves the choice under "force_surface_workaround" and sets activity.screenSharingDetected. The
 * workaround counts as active when the device suggests it or the user forces it.
 */
public final class SurfaceWorkaroundListener implements CompoundButton.OnCheckedChangeListener {
   public final VideoPlayerActivity_TV activity;
   /**
    * The single-element array is shared by reference with whoever created the listener, so the
    * latest forced value is visible outside this class.
    */
   public final boolean[] forcedState;
   public final SettingsStore prefsHolder;
   public final TextView statusText;
   public final boolean deviceSuggested;

   public SurfaceWorkaroundListener(VideoPlayerActivity_TV activity, boolean[] forcedState, TextView statusText, boolean deviceSuggested, SettingsStore prefsHolder) {
      this.activity = activity;
      this.forcedState = forcedState;
      this.statusText = statusText;
      this.deviceSuggested = deviceSuggested;
      this.prefsHolder = prefsHolder;
   }

   @Override
   public final void onCheckedChanged(CompoundButton button, boolean checked) {
      int retryDelay = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
      VideoPlayerActivity_TV activity = this.activity;
      // Repeated callbacks that carry the value already stored are ignored, so preferences are not
      // written again.
      if(this.forcedState[0] != checked) {
         this.forcedState[0] = checked;
         if(this.statusText != null) {
            TextView statusView = this.statusText;
            boolean suggested = this.deviceSuggested;
            int stateText;
            // The label shows inactive only when both are off. For example, unchecked with
            // deviceSuggested true still shows active.
            if(!checked && !suggested) {
               stateText = R.string.advanced_option_state_inactive;
            } else {
               stateText = R.string.advanced_option_state_active;
            }

            statusView.setText(activity.getString(stateText));
         }

         boolean workaroundActive = false;
         Log.d("VideoPlayerActivity_TV", "AdvancedOptions: surface workaround forced=" + checked + " (deviceSuggested=" + this.deviceSuggested + ")");
         androidx.media3.exoplayer.analytics.InlineHelpers.putBoolean((SharedPreferences)this.prefsHolder.prefs, "force_surface_workaround", checked);
         // The device suggestion alone keeps the workaround on, even when the user clears the
         // switch.
         if(this.deviceSuggested || checked) {
            workaroundActive = true;
         }

         activity.screenSharingDetected = workaroundActive;
      }
   }
}
