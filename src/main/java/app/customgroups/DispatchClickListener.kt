/*
 * Sends clicks from many screens through one View.OnClickListener: the integer mode picks a branch
 * in onClick, and each branch casts owner, secondary, payload and extra to the types it expects.
 * The branches save a boolean preference, toggle film or series favorites from two kinds of
 * holder, open a time picker, expand settings panels accordion-style, apply a language, pick an
 * HDR mode and hand a video to an external player. A mode paired with the wrong objects is not
 * caught when the listener is built; it throws ClassCastException only when the view is clicked.
 */
package app.customgroups

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.media3.exoplayer.audio.i_2
import androidx.appcompat.app.AlertDialog.Builder as AlertDialogBuilder
import androidx.appcompat.app.AlertDialog as AppDialog
import app.epg.FilmCardBinder
import app.ui.DialogDismissListener
import app.ui.FavoriteRepository
import app.ui.FavoriteUpdateTask
import app.ui.EntityList as FilmsHolder
import app.ui.ScheduleEntry
import app.ui.TimeSetListener
import app.ui.UiTaskRunner
import app.util.AppUtils
import app.util.SettingsStore
import com.oscar.flix.R
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.PlaylistSettingsFragment
import com.albevo.wave_iptv.PreferencesFragment
import com.albevo.wave_iptv.SerieEntity
import com.albevo.wave_iptv.SettingsActivity
import com.albevo.wave_iptv.VideoPlayerActivity_TV

// Shared click listener; the mode selects the action and how the four values are read.
class DispatchClickListener(
    val mode: Int,
    val owner: Any?,
    val secondary: Any?,
    val payload: Any?,
    val extra: Any?
) : View.OnClickListener {

    /**
     * Builds mode 5. The label is stored as secondary and the code as payload, the reverse of the
     * parameter order, and branch 5 reads them that way.
     */
    constructor(
        owner: PreferencesFragment,
        code: String,
        label: String,
        dialog: AppDialog
    ) : this(5, owner, label, code, dialog)

    /**
     * The suppression covers the unchecked casts to Array<AlertDialog?> in mode 9 and the default
     * branch.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        when (mode) {
            // Writes true under the given key with apply(), then closes the dialog; this branch
            // only ever writes true.
            0 -> {
                val prefs = secondary as SharedPreferences
                val key = payload as String
                val dialogBox = extra as AppDialog
                prefs.edit().putBoolean(key, true).apply()
                dialogBox.dismiss()
            }
            // Film favorite toggle from the list holder. secondary says whether the film is
            // already a favorite and picks which of two task codes goes to the repository
            // executor; extra is passed on with the new state, !isFav. Without a listener nothing
            // is written, but the holder is still dismissed.
            1 -> {
                val filmList = owner as FilmsHolder
                if (filmList.listener != null) {
                    val isFav = secondary as Boolean
                    val film = payload as FilmEntity
                    if (isFav) {
                        val repository = FavoriteRepository.getInstance(filmList.context)
                        repository.executor.execute(FavoriteUpdateTask(repository, film.id, 2))
                    } else {
                        val repository = FavoriteRepository.getInstance(filmList.context)
                        repository.executor.execute(FavoriteUpdateTask(repository, film.id, 0))
                    }
                    (filmList.listener as FilmsActivity).runWhenCountsReady(extra, !isFav)
                }
                filmList.dismiss()
            }
            // Same flow as mode 1, but for a SerieEntity with its own pair of task codes.
            2 -> {
                val filmList = owner as FilmsHolder
                if (filmList.listener != null) {
                    val isFav = secondary as Boolean
                    val serie = payload as SerieEntity
                    if (isFav) {
                        val repository = FavoriteRepository.getInstance(filmList.context)
                        repository.executor.execute(FavoriteUpdateTask(repository, serie.id, 3))
                    } else {
                        val repository = FavoriteRepository.getInstance(filmList.context)
                        repository.executor.execute(FavoriteUpdateTask(repository, serie.id, 5))
                    }
                    (filmList.listener as FilmsActivity).runWhenCountsReady(extra, !isFav)
                }
                filmList.dismiss()
            }
            // Opens a time picker seeded with the entry's hour and minute. The 24-hour choice
            // comes from AppUtils for this context, and TimeSetListener gets the fragment, the
            // entry and the text view to update.
            3 -> {
                val fragment = owner as PlaylistSettingsFragment
                val entry = payload as ScheduleEntry
                val btnTime = extra as TextView
                val context = secondary as Context
                TimePickerDialog(context,
                    TimeSetListener(fragment, entry, btnTime),
                    entry.hour, entry.minute,
                    AppUtils.use24HourFormat(context)).show()
            }
            // Accordion toggle: secondary is the panel, payload its arrow, extra the view that
            // gets a UiTaskRunner posted after an expand. A visible panel collapses and its arrow
            // turns back to 0 degrees. A hidden panel opens with its arrow at 180, and any other
            // open panel among the three is closed with its arrow reset, so after an expand at
            // most one of them is open.
            4 -> {
                val fragment = owner as PlaylistSettingsFragment
                val panel = secondary as ViewGroup
                val arrowView = payload as ImageView
                val isExpanded = panel.visibility == View.VISIBLE
                arrowView.animate().rotation(if (isExpanded) 0f else 180f).setDuration(300).start()
                if (isExpanded) {
                    panel.visibility = View.GONE
                    // Only the schedule panel clears scheduleExpanded when it collapses.
                    if (panel === fragment.schedulePanel) fragment.scheduleExpanded = false
                } else {
                    // When the update panel opens while the activity's update service reports
                    // updating, the last stored status and progress are read back from IPTVPrefs,
                    // falling back to the in-progress string and 0. The isAdded and context checks
                    // keep requireContext from throwing on a detached fragment.
                    if (panel === fragment.updatePanel && fragment.isAdded && fragment.context != null) {
                        try {
                            fragment.scheduleExpanded = false
                            if (fragment.activity is SettingsActivity) {
                                val updateService = (fragment.activity as SettingsActivity).updateService
                                if (updateService != null && updateService.updating) {
                                    fragment.showUpdateProgress()
                                    val prefs = fragment.requireContext()
                                        .getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
                                    val status = prefs.getString("last_update_status",
                                        fragment.getString(R.string.btn_mise_a_jour_en_cours))
                                    val progress = prefs.getInt("last_update_progress", 0)
                                    fragment.updateStatusText?.text = status
                                    fragment.updateProgressBar?.progress = progress
                                }
                            }
                        } catch (_: Exception) {}
                    }
                    if (fragment.playlistPanel !== panel && fragment.playlistPanel.visibility == View.VISIBLE) {
                        fragment.playlistPanel.visibility = View.GONE
                        fragment.playlistArrow.animate().rotation(0f).setDuration(300).start()
                    }
                    if (fragment.updatePanel !== panel && fragment.updatePanel.visibility == View.VISIBLE) {
                        fragment.updatePanel.visibility = View.GONE
                        fragment.updateArrow.animate().rotation(0f).setDuration(300).start()
                    }
                    if (fragment.schedulePanel !== panel && fragment.schedulePanel.visibility == View.VISIBLE) {
                        fragment.schedulePanel.visibility = View.GONE
                        fragment.scheduleArrow.animate().rotation(0f).setDuration(300).start()
                    }
                    // The chosen panel is shown only after the others have been hidden.
                    panel.visibility = View.VISIBLE
                    val anchorView = extra as View
                    anchorView.post(UiTaskRunner(fragment, anchorView, 10))
                }
            }
            // This is the branch the secondary constructor builds: the code and label go to
            // applyLanguage, then the dialog closes.
            5 -> {
                val fragment = owner as PreferencesFragment
                val code = payload as String
                val label = secondary as String
                val dialog = extra as AppDialog
                fragment.applyLanguage(code, label)
                dialog.dismiss()
            }
            // Builds a single-choice dialog with three HDR options. The preselected index comes
            // from hdr_mode_tv in the SettingsStore singleton, not from the payload store, and is
            // clamped to 0..2, so a stored 5 selects 2 and a stored -1 selects 0. Item clicks go
            // to MultiActionClickListener. The runnable built from the activity, index holder,
            // payload store and label view is handed to DialogDismissListener, which is set as the
            // dismiss listener.
            6 -> {
                val activity = owner as VideoPlayerActivity_TV
                val options = arrayOfNulls<String>(3)
                val selectedIndexHolder = secondary as IntArray
                val prefs = payload as SettingsStore
                val labelView = extra as TextView
                val runnable = i_2(23, activity, selectedIndexHolder, prefs, labelView)
                val dialogBuilder = AlertDialogBuilder(activity, R.style.TransparentDialogTheme)
                options[0] = activity.getString(R.string.hdr_mode_auto)
                options[1] = activity.getString(R.string.hdr_mode_prefer_hdr)
                options[2] = activity.getString(R.string.hdr_mode_force_sdr)
                val savedMode = (SettingsStore.getInstance(activity).prefs as SharedPreferences)
                    .getInt("hdr_mode_tv", 0)
                val selectedIndex = maxOf(0, minOf(savedMode, 2))
                dialogBuilder.setTitle(R.string.hdr_mode_title)
                dialogBuilder.setSingleChoiceItems(options, selectedIndex, MultiActionClickListener(activity, 4))
                dialogBuilder.setNegativeButton(R.string.ui_cancel, null)
                val alertDialog: Dialog = dialogBuilder.create()
                alertDialog.window!!.setBackgroundDrawableResource(R.drawable.rounded_dialog_background)
                alertDialog.setOnDismissListener(DialogDismissListener(runnable, 1))
                alertDialog.show()
            }
            // Series favorite flow of mode 2, driven from a FilmCardBinder instead of the list
            // holder.
            7 -> {
                val adapter = owner as FilmCardBinder
                if (adapter.listener != null) {
                    val isCurrentlyFav = secondary as Boolean
                    val serie = payload as SerieEntity
                    if (isCurrentlyFav) {
                        val repository = FavoriteRepository.getInstance(adapter.context)
                        repository.executor.execute(FavoriteUpdateTask(repository, serie.id, 3))
                    } else {
                        val repository = FavoriteRepository.getInstance(adapter.context)
                        repository.executor.execute(FavoriteUpdateTask(repository, serie.id, 5))
                    }
                    (adapter.listener as FilmsActivity).runWhenCountsReady(extra, !isCurrentlyFav)
                }
                adapter.dismiss()
            }
            // Film favorite flow of mode 1, driven from a FilmCardBinder.
            8 -> {
                val adapter = owner as FilmCardBinder
                if (adapter.listener != null) {
                    val isCurrentlyFav = secondary as Boolean
                    val film = payload as FilmEntity
                    if (isCurrentlyFav) {
                        val repository = FavoriteRepository.getInstance(adapter.context)
                        repository.executor.execute(FavoriteUpdateTask(repository, film.id, 2))
                    } else {
                        val repository = FavoriteRepository.getInstance(adapter.context)
                        repository.executor.execute(FavoriteUpdateTask(repository, film.id, 0))
                    }
                    (adapter.listener as FilmsActivity).runWhenCountsReady(extra, !isCurrentlyFav)
                }
                adapter.dismiss()
            }
            9 -> {
                val vlcUri = owner as Uri?
                val pkg = secondary as ResolveInfo
                val activity = payload as Activity
                val dialog = extra as Array<AlertDialog?>
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(vlcUri, "video/*")
                    setPackage(pkg.activityInfo.packageName)
                }.also { activity.startActivity(it) }
                dialog[0]?.dismiss()
            }
            else -> {
                // Default for any mode not listed above. It works like mode 9, but a null URI sets
                // only the MIME type, and payload has to be a FragmentActivity.
                val intent = Intent(Intent.ACTION_VIEW)
                val uri = owner as Uri?
                if (uri != null) {
                    intent.setDataAndType(uri, "video/*")
                } else {
                    intent.type = "video/*"
                }
                intent.setPackage((secondary as ResolveInfo).activityInfo.packageName)
                (payload as FragmentActivity).startActivity(intent)
                (extra as Array<AlertDialog?>)[0]?.dismiss()
            }
        }
    }
}
