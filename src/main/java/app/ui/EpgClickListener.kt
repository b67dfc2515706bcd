/*
 * Routes clicks on the EPG screen by mode. Mode 0 switches between the EPG and GRID view modes
 * with a fade, and mode 1 opens the premium dialog for favourites. Mode 2 opens the playing
 * channel fullscreen, and any other mode stops the preview and goes to profile selection.
 */
package app.ui

import android.content.Intent
import android.util.Log
import android.view.View
import app.listener.DelegatingHandler
import app.util.AppUtils
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.ProfileSelectionActivity

class EpgClickListener(val mode: Int, val fragment: EpgFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // isFocusPending blocks a second toggle while one is under way; this listener only
                // sets it and never clears it.
                if (!fragment.isFocusPending) {
                    fragment.isFocusPending = true
                    val rowView = fragment.view?.findViewById<View>(R.id.programguide_time_row)
                    val indicatorView = fragment.view?.findViewById<View>(R.id.programguide_current_time_indicator)
                    // The outgoing view fades out over 150 ms and ViewModeSwitchAction runs at the
                    // end. viewMode and applyViewMode change right away, before the fade ends.
                    val nextViewMode = when (fragment.viewMode) {
                        EpgAdapter2.EPG -> {
                            // Leaving EPG mode saves the displayed date and the selected part of
                            // the day into the fragment.
                            fragment.selectedDate = fragment.displayedDate
                            fragment.selectedChannelIndex = fragment.selectedPartOfDay()
                            // Simple animations are requested only when the grid's adapter is a
                            // ProgramGuideAdapter.
                            if (fragment.programGrid().adapter is ProgramGuideAdapter) {
                                fragment.programGrid().layoutManager?.requestSimpleAnimationsInNextLayout()
                            }
                            fragment.programGrid()
                                .animate()
                                .alpha(0f)
                                .setDuration(150L)
                                .withEndAction(ViewModeSwitchAction(fragment, rowView, indicatorView, 0))
                                .start()
                            EpgAdapter2.GRID
                        }
                        EpgAdapter2.GRID -> {
                            fragment.recyclerView?.animate()?.alpha(0f)?.setDuration(150L)?.withEndAction(
                                ViewModeSwitchAction(fragment, rowView, indicatorView, 1)
                            )?.start()
                            EpgAdapter2.EPG
                        }
                    }
                    fragment.viewMode = nextViewMode
                    fragment.applyViewMode()
                }
            }

            1 -> {
                AppUtils.showPremiumSectionDialog(
                    fragment.requireActivity(),
                    fragment.getString(R.string.favoris),
                    DelegatingHandler(fragment, 12)
                )
            }

            2 -> {
                // Fullscreen uses the current program, or else the current channel. It needs a
                // preview playing and a channel id; if any of these is missing, the click is only
                // logged.
                val program = fragment.currentProgram2
                    ?: fragment.currentChannel
                val url = fragment.channelId
                if (program == null || !fragment.favoriteMode || url == null) {
                    Log.w(
                        "com.albevo.wave_iptv.EpgFragment",
                        "Clic sur plein écran ignoré. Conditions non remplies: program=$program, isPreviewPlaying=${fragment.favoriteMode}, currentPlayingUrl=$url"
                    )
                    return
                }
                EpgFragment.openFullscreen(fragment, program, url)
            }

            else -> {
                // The preview is stopped before leaving, then the host activity is finished, so
                // Back does not return to the guide.
                fragment.stopPreview()
                fragment.startActivity(Intent(fragment.activity, ProfileSelectionActivity::class.java))
                fragment.activity?.finish()
            }
        }
    }
}
