/*
 * Dispatches a Preferences row click on the action code given at construction. Actions 1 and 2
 * both open the language dialog; action 0 and every code from 3 up are gated on isPremium and call
 * pickBackupLocation with the row's title string when it is false. Past that gate, 0 launches the
 * document picker, 3 and 4 open the shared timezone picker with an OffsetSelectedListener tagged 1
 * for the timezone row and 0 for the catch-up row, and the rest opens the subtitle settings when
 * the host is a SettingsActivity.
 */
package app.ui

import android.content.ActivityNotFoundException
import android.util.Log
import android.view.View
import android.widget.Toast
import com.oscar.flix.R
import com.albevo.wave_iptv.PreferencesFragment
import com.albevo.wave_iptv.SettingsActivity
import app.util.AppUtils
import app.util.TimeZoneSettings
import java.io.File
import java.time.Instant
import java.time.ZoneId

/**
 * Click listener for the backup/restore, language, timezone, catch-up offset and OpenSubtitles rows of
 * the Preferences screen.
 *
 * Every row except the language ones first checks `isPremium`; without it the row's feature name is
 * passed to `pickBackupLocation`. Otherwise the row launches the file picker (backup/restore) or opens
 * the corresponding picker / settings screen.
 */
class PreferenceClickListener2(val action: Int, val fragment: PreferencesFragment) :
    View.OnClickListener {
    /**
     * Argument order swapped; behaviour is identical to the primary constructor.
     */
    constructor(fragment: PreferencesFragment, action: Int) : this(action, fragment)

    override fun onClick(v: View) {
        when (action) {
            0 -> {
                if (!fragment.isPremium) {
                    fragment.pickBackupLocation(fragment.getString(R.string.prefs_backup_title))
                    return
                }
                try {
                    // When no app can handle the open-document request, launch throws
                    // ActivityNotFoundException and a long toast shows a path instead: the backups
                    // folder under the app's external files dir, or the internal files dir when no
                    // external dir is returned.
                    fragment.filePickerLauncher.launch(PreferencesFragment.filePickerMimeTypes)
                } catch (e: ActivityNotFoundException) {
                    Log.w("PreferencesFragment", "Document picker unavailable", e)
                    // The fragment may have no context by now, in which case the toast is skipped.
                    val ctx = fragment.getContext()
                    if (ctx != null) {
                        val backupDir = ctx.getExternalFilesDir(null)
                        val displayPath =
                            backupDir?.let { File(it, "backups").absolutePath }
                                ?: ctx.filesDir.absolutePath
                        Toast
                            .makeText(
                                ctx,
                                fragment.getString(
                                    R.string.restore_no_picker_available,
                                    displayPath
                                ),
                                Toast.LENGTH_LONG
                            ).show()
                    }
                }
                return
            }
            1 -> {
                fragment.showLanguageDialog()
                return
            }
            2 -> {
                fragment.showLanguageDialog()
                return
            }
            3 -> {
                if (!fragment.isPremium) {
                    fragment.pickBackupLocation(fragment.getString(R.string.prefs_timezone))
                    return
                }
                // A fragment that is not added returns silently, since the requireContext calls
                // below would throw.
                if (!fragment.isAdded()) return
                val selected =
                    TimeZoneSettings.getEffectiveOffsetMinutes(fragment.requireContext())
                val settingsContext = fragment.requireContext()
                TimeZoneSettings.load(settingsContext)
                val followSystem =
                    TimeZoneSettings.followSystem
                val pickerContext = fragment.requireContext()
                val onSelected = OffsetSelectedListener(fragment, 1)
                // System zone offset in minutes, at the current instant
                val systemOffset =
                    ZoneId.systemDefault().rules.getOffset(Instant.now()).totalSeconds / 60
                // The system offset is both the follow-system value and, formatted, part of its
                // label; a UTC+05:30 zone gives totalSeconds 19800, so 330 minutes, and UTC-03:30
                // gives -210.
                AppUtils.showTimezonePicker(
                    pickerContext,
                    selected,
                    followSystem,
                    systemOffset,
                    pickerContext.getString(
                        R.string.prefs_timezone_system_default_label,
                        TimeZoneSettings.formatOffsetLabel(
                            systemOffset,
                            pickerContext
                        )
                    ),
                    onSelected
                )
                return
            }
            4 -> {
                if (!fragment.isPremium) {
                    fragment.pickBackupLocation(fragment.getString(R.string.prefs_catchup_offset))
                    return
                }
                if (!fragment.isAdded()) return
                // The catch-up picker starts from the manual offset and offers following the EPG,
                // whose effective timezone offset serves as both the follow value and, formatted,
                // part of its label.
                val manualOffset =
                    AppUtils.getManualTimezoneOffset(fragment.requireContext())
                val followEpg =
                    AppUtils.isFollowEpgTimezone(fragment.requireContext())
                val epgOffset =
                    TimeZoneSettings.getEffectiveOffsetMinutes(fragment.requireContext())
                val labelContext = fragment.requireContext()
                val followEpgLabel = labelContext.getString(
                    R.string.prefs_catchup_offset_follow_epg,
                    TimeZoneSettings.formatOffsetLabel(
                        TimeZoneSettings.getEffectiveOffsetMinutes(labelContext),
                        labelContext
                    )
                )
                AppUtils.showTimezonePicker(
                    fragment.requireContext(),
                    manualOffset,
                    followEpg,
                    epgOffset,
                    followEpgLabel,
                    OffsetSelectedListener(fragment, 0)
                )
                return
            }
            else -> {
                if (!fragment.isPremium) {
                    fragment.pickBackupLocation(fragment.getString(R.string.opensubtitles_feature_name))
                    return
                }
                if (!fragment.isAdded()) return
                // requireActivity throws when the fragment has no activity; that and any exception
                // from opening the subtitle settings are swallowed, and a host other than
                // SettingsActivity does nothing.
                try {
                    val activity = fragment.requireActivity()
                    if (activity is SettingsActivity) {
                        (activity as SettingsActivity).openSubtitlesSettings()
                    }
                } catch (e: Exception) {
                }
                return
            }
        }
    }
}
