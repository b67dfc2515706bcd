/*
 * Handles clicks from several dialogs through one DialogInterface.OnClickListener. It picks the
 * action by kind and casts the three untyped constructor slots to what that action needs. Kind 0
 * renames a custom group, 1 saves per-playlist auto-update schedules, 2 saves the single
 * auto-update time, 3 stores the watched-movie threshold and 4 switches the player's audio track.
 * Any other kind tries an OpenSubtitles login. Slow work goes to coroutines through
 * CoroutineLauncher, and preference edits are committed with apply.
 */
package app.customgroups

import app.coroutines.CoroutineLauncher
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.util.Log
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.analytics.InlineHelpers
import app.text.LogMessageBuilder
import app.ui.ScheduleEntry
import app.util.AppUtils
import customgroups.GroupSummary
import com.google.android.material.textfield.TextInputEditText
import com.oscar.flix.R
import com.albevo.wave_iptv.PlaylistSettingsFragment
import com.albevo.wave_iptv.PreferencesFragment
import com.albevo.wave_iptv.UpdateService
import com.albevo.wave_iptv.VideoPlayerActivity
import com.albevo.wave_iptv.opensubtitles.ui.OpenSubtitlesSettingsFragment
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import app.scheduling.IoDispatcher
import app.session.SessionManager2
import opensubtitles.OpenSubtitlesLoginLambda
import com.google.common.collect.ImmutableList
import app.ui.TrackPair
import java.util.Locale

/**
 * The type and meaning of first, second and third change with kind. Wrong types give a
 * ClassCastException when the dialog is clicked, not when the listener is built.
 */
class ActionClickListener( 
    val first: Any, 
    val second: Any, 
    val third: Any,
    val kind: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
        val activity = second as CustomGroupManagementActivity
        val summary = third as GroupSummary
        val name = (first as TextInputEditText).text?.toString()?.trim() ?: ""
        // A name that is empty after trimming is ignored, so no coroutine starts and nothing is
        // renamed.
        if (name.length > 0) {
            CoroutineLauncher.launch(
                    activity.lifecycleScope, null, GroupRenameAndRefreshCoroutine(activity, summary, name), 3
            )
        }
            }
            1 -> {
        val opensubtitlesSettingsFragment = first as PlaylistSettingsFragment
        @Suppress("UNCHECKED_CAST")
        val rawScheduleEntries = second as HashMap<Long, ScheduleEntry?>
        val context = third as Context
        
        // Vérifier si au moins une plage est activée
        var anyEnabled = false
        for (entry in rawScheduleEntries.values) {
            if (entry != null && entry.enabled) {
                anyEnabled = true
                break
            }
        }
        
        // When no non-null entry is enabled, the entry of the session's current playlist is
        // switched on in place. If that playlist has no entry, everything stays disabled and
        // auto_update_multi is later saved as false.
        if (!anyEnabled) {
            // Si aucune n'est activée, réactiver la plage de la playlist actuelle
            val currentId = SessionManager2.getInstance(context).getPlaylistId()
            val currentEntry = rawScheduleEntries[currentId]
            if (currentEntry != null) {
                currentEntry.enabled = true
            }
        }
        
        // The fragment's map is cleared and refilled, so it ends with exactly the dialog's
        // entries, including any entry enabled above.
        val scheduleEntries = opensubtitlesSettingsFragment.multiScheduleEntries
        scheduleEntries.clear()
        scheduleEntries.putAll(rawScheduleEntries)
        
        // Enregistrer les plages dans les préférences
        val fragmentContext = opensubtitlesSettingsFragment.context
        // Without an attached context nothing is persisted, but the views are still refreshed and
        // the update is still rescheduled below.
        if (fragmentContext != null) {
            val editor = fragmentContext.getSharedPreferences("IPTVPrefs", 0).edit()
            // Null entries are skipped, so no keys are written for those playlists.
            for ((playlistId, entry) in scheduleEntries) {
                if (entry == null) {
                    continue
                }
                editor.putBoolean(LogMessageBuilder.concat(playlistId, "auto_update_multi_enabled_"), entry.enabled)
                editor.putInt("auto_update_multi_hour_$playlistId", entry.hour)
                editor.putInt("auto_update_multi_minute_$playlistId", entry.minute)
            }
            // The global flag is true when at least one entry is enabled. For example, entries {1:
            // enabled, 2: disabled} save auto_update_multi as true.
            var multiEnabled = false
            for (entry in scheduleEntries.values) {
                if (entry != null && entry.enabled) {
                    multiEnabled = true
                    break
                }
            }
            editor.putBoolean("auto_update_multi", multiEnabled)
            editor.apply()
        }
        
        opensubtitlesSettingsFragment.refreshScheduleViews(false)
        UpdateService.scheduleAutoUpdateWithWorkManager(context, false)
            }
            2 -> {
        val opensubtitlesSettingsFragment = first as PlaylistSettingsFragment
        val rawTimePicker = second as TimePicker
        // The picker gives the hour as 0 to 23 and the minute as 0 to 59. Both are saved before
        // the display is updated.
        val safeTimePicker = rawTimePicker.hour
        val safeTimePicker2 = rawTimePicker.minute
        val sharedPreferences = third as SharedPreferences
        val editor = sharedPreferences.edit()
        editor.putInt("auto_update_hour", safeTimePicker)
        editor.putInt("auto_update_minute", safeTimePicker2)
        editor.apply()
        
        opensubtitlesSettingsFragment.updateTimeDisplay(safeTimePicker, safeTimePicker2)
        
        val autoUpdateSwitch = opensubtitlesSettingsFragment.autoUpdateSwitch
        // Only an existing, checked switch triggers rescheduling. scheduleChanged is set first, so
        // it is already true during applyAutoUpdate(true).
        if (autoUpdateSwitch != null && autoUpdateSwitch.isChecked) {
            opensubtitlesSettingsFragment.scheduleChanged = true
            opensubtitlesSettingsFragment.applyAutoUpdate(true)
        }
            }
            3 -> {
        val preferencesFragment = first as PreferencesFragment
        val intArray = second as IntArray
        // which indexes the value array, so the array must follow the order of the items shown in
        // the dialog.
        val selectedThreshold = intArray[which]
        val context = preferencesFragment.requireContext().applicationContext
        val prefs = context.getSharedPreferences("IPTVPrefs", 0)
        
        // Trouver le seuil correspondant dans la liste
        var actualThreshold = 95
        // The stored value is the selected one only when it appears in
        // AppUtils.WATCHED_THRESHOLDS; otherwise 95 is stored. For example, picking 80 stores 80
        // when 80 is in that list.
        for (threshold in AppUtils.WATCHED_THRESHOLDS) {
            if (threshold == selectedThreshold) {
                actualThreshold = threshold
                break
            }
        }
        
        prefs.edit().putInt("watched_movies_threshold_percent", actualThreshold).apply()
        
        // Mettre à jour le texte du bouton
        val trackButton = third as TextView
        trackButton.text = String.format(Locale.getDefault(), "%d%%", selectedThreshold)
        
        dialog.dismiss()
            }
            4 -> {
        val list = third as ArrayList<*>
        val videoPlayerActivity = first as VideoPlayerActivity
        // The same which indexes the track pairs in second and the labels in third, so both lists
        // must be built in the same order. A null format or track selector makes the click do
        // nothing.
        val trackPair = (second as ArrayList<*>)[which] as TrackPair
        val format = trackPair.first as Format?
        val group = trackPair.second as Tracks.Group?
        if (format != null) {
            if (videoPlayerActivity.trackSelector != null) {
                try {
                    Log.d("VideoPlayerActivity", "Format audio sélectionné: ${format.channelCount} canaux, ${format.sampleMimeType}, ${format.sampleRate}Hz")
                    // Retrouver l'index de la piste dans le groupe
                    var i2 = 0
                    // Linear search for the position in the group whose format equals the chosen
                    // one; if none matches, i2 stays 0. A null group makes group!! throw, and the
                    // catch below turns that into an error toast.
                    var it = 0
                    while (true) {
                        if (it >= group!!.length) {
                            break
                        } else if (group.getTrackFormat(it) == format) {
                            i2 = it
                            break
                        } else {
                            it++
                        }
                    }
                    val override = TrackSelectionOverride(group!!.getMediaTrackGroup(), ImmutableList.of(i2))
                    // Existing overrides of type 1 are cleared before the new one is set, so one
                    // override of that type remains.
                    val parameters2 = videoPlayerActivity.player.trackSelectionParameters.buildUpon().clearOverridesOfType(1).setOverrideForType(override).build()
                    videoPlayerActivity.player.trackSelectionParameters = parameters2
                    val str = videoPlayerActivity.getString(R.string.toast_piste_audio_changee)
                    Toast.makeText(videoPlayerActivity, String.format(str, list.get(which)), 0).show()
                    val currentFilmId = videoPlayerActivity.filmId
                    // The choice is saved under the film id when it is positive, otherwise under
                    // the current episode id. When neither is present, nothing is saved.
                    if (currentFilmId > 0) {
                        videoPlayerActivity.saveAudioTrackPreference(format, currentFilmId.toString())
                    } else {
                        val currentEpisodeId = videoPlayerActivity.currentEpisodeId
                        if (currentEpisodeId != null) {
                            videoPlayerActivity.saveAudioTrackPreference(format, currentEpisodeId)
                        }
                    }
                } catch (e2: Exception) {
                    InlineHelpers.toast(videoPlayerActivity, R.string.toast_erreur_lors_du_changement_de_piste_audio, videoPlayerActivity, 0)
                }
            }
        }
            }
            else -> {
        val fragment = third as OpenSubtitlesSettingsFragment
        val widget = first as EditText
        val widget2 = second as EditText
        val operator = fragment.viewModel
        val username = widget.text?.toString() ?: ""
        val password = widget2.text?.toString() ?: ""
        // A null apiKeyConfigured counts as not configured. The checks run in order, and only the
        // first one that fails sets its message.
        val isApiKeyAvailable = operator.apiKeyConfigured.value ?: false
        if (isApiKeyAvailable == false) {
            operator.message.value = R.string.opensubtitles_api_key_missing
        } else if (!operator.hasPremium()) {
            operator.message.value = R.string.opensubtitles_premium_required
        } else if (username.isBlank() || password.isBlank()) {
            operator.message.value = R.string.opensubtitles_login_missing_fields
        } else {
            // loading is set before the launch, so it is already true while the login runs on the
            // IO dispatcher.
            operator.loading.value = true
            CoroutineLauncher.launch(operator.viewModelScope, IoDispatcher.INSTANCE, OpenSubtitlesLoginLambda(operator, username, password, null), 2)
        }
            }
        }
    }
}
