/*
 * Turns a view click into one of many actions, chosen by the integer kind, and casts target and
 * payload to the types that branch expects. Each branch reads or changes state on the target (a
 * fragment, activity, adapter or listener) and often dismisses a dialog passed in as payload. If
 * kind does not match the runtime types of target and payload, the click throws
 * ClassCastException, so callers must pair them consistently. Any kind without its own branch,
 * including 6 and 21, falls through to the selection-handler branch at the end.
 */
package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.analytics.InlineHelpers
import app.customgroups.ActionClickListener
import androidx.appcompat.app.AlertDialog.Builder as AlertDialogBuilder
import androidx.appcompat.app.AlertDialog as AppDialog
import app.groups.GroupSelectListener
import keywords.ColorStyle
import app.util.AppUtils
import app.util.Option as OptionItem
import app.util.SelectionHandler
import app.util.SettingsStore
import com.oscar.flix.R
import com.albevo.wave_iptv.EpisodeEntity
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.PreferencesFragment
import com.albevo.wave_iptv.ProfileSelectionActivity
import com.albevo.wave_iptv.ProgramGuideFragment
import com.albevo.wave_iptv.RemoteControlMappingFragment
import com.albevo.wave_iptv.SerieDetailsActivity
import com.albevo.wave_iptv.SettingsActivity
import com.albevo.wave_iptv.SplashActivity
import com.albevo.wave_iptv.VideoPlayerActivity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.entity.PlaylistEntity
import java.util.Locale

/**
 * Holds no state beyond its three constructor values, so one instance handles the same action on
 * every click.
 */
class DispatchClickListener(
    val target: Any,
    val payload: Any,
    val kind: Int
) : View.OnClickListener {

    /**
     * Only one branch runs per click, and every cast happens inside that branch.
     */
    override fun onClick(view: View) {
        // Stays 0 unless the current threshold matches an option, so an unmatched threshold
        // preselects the first entry.
        var clickedPosition = 0
        // Serves as the loop counter for the threshold options.
        var initialIndex = 0

        when (this.kind) {
            0 -> {

                // These are the only thresholds offered; the labels array below has one entry per
                // value, in the same order.
                val percentages = intArrayOf(90, 95, 98, 100)
                val displayValues = Array(4) { "" }
                val fragment = this.target as PreferencesFragment

                // Compared exactly against each option, so a stored 97 matches nothing and the
                // dialog opens on 90%.
                val currentThreshold = AppUtils.getWatchedMoviesThreshold(fragment.requireContext())

                while (initialIndex < 4) {
                    // Formats with the default locale, so 95 becomes "95%".
                    displayValues[initialIndex] = String.format(Locale.getDefault(), "%d%%", percentages[initialIndex])
                    if (percentages[initialIndex] == currentThreshold) {
                        clickedPosition = initialIndex
                    }
                    initialIndex++
                }

                val parentContext = fragment.requireContext()
                val ui_constructor = AlertDialogBuilder(parentContext)
                ui_constructor.setTitle(R.string.prefs_watched_threshold_dialog)

                // The same percentages array is handed over so the chosen row index can be mapped
                // back to its value, along with the TextView that shows the setting.
                val clickAction = ActionClickListener(fragment, percentages, this.payload as TextView, 3)
                ui_constructor.setSingleChoiceItems(displayValues, clickedPosition, clickAction)

                // A null listener means Cancel only closes the dialog and keeps the stored
                // threshold.
                ui_constructor.setNegativeButton(android.R.string.cancel, null)
                ui_constructor.show()
            }
            1 -> (this.target as TimezoneSelectListener).onItemSelected(this.payload as SearchHolder)
            2 -> {
                val currentActivity = this.target as ProfileSelectionActivity
                (this.payload as AlertDialog).dismiss()
                // postValue delivers the nulls asynchronously on the main thread, so observers see
                // the cleared profile after this click returns.
                val vm = currentActivity.viewModel
                vm.selectedProfile.postValue(null)
                vm.selectedProfileId.postValue(null)
            }
            3 -> {
                // A null listener makes the whole branch a no-op.
                val listener = this.target as PlaylistSelectListener?
                if (listener != null) {
                    val selectedPlaylist = this.payload as PlaylistEntity?
                    val parentActivity = listener.activity
                    if (selectedPlaylist != null) {
                        val vm = parentActivity.playlistManager
                        // The result is set only when a playlist was supplied; -1 is RESULT_OK.
                        vm.setActivePlaylist(selectedPlaylist.getPlaylistId())
                        parentActivity.setResult(-1)
                    }
                    // The dialog is closed even when no playlist was chosen.
                    listener.dialogHolder[0]?.dismiss()
                }
            }
            4 -> {
                val listener = this.target as PlaylistSelectListener?

                if (listener != null) {
                    // Without a selected profile nothing is queued, but the dialog is still
                    // closed.
                    val currentProfileId = listener.activity.viewModel.selectedProfileId.value as Long?

                    if (currentProfileId != null) {
                        val targetPlaylist = this.payload as PlaylistEntity?
                        val vm = listener.activity.viewModel

                        // The payload must be non-null here, because the !! throws before anything
                        // reaches the executor.
                        vm.executor.execute(
                            androidx.media3.exoplayer.video.k_2(
                                vm,
                                targetPlaylist!!,
                                currentProfileId,
                                9
                            )
                        )
                    }

                    // Fermeture de la boîte de dialogue
                    listener.dialogHolder[0]?.dismiss()
                }
            }
            5 -> {
                val fragment = this.target as ProgramGuideFragment<*>
                val clickedProgram = this.payload as ProgramEntry

                // Stored before onProgramClicked runs, so code reading DefaultClock.lastSchedule
                // during that call already sees this program.
                DefaultClock.lastSchedule = clickedProgram
                fragment.onProgramClicked(clickedProgram)
            }
            7 -> {

                val loader = this.target as PlaylistLoader
                val VideoPlayerActivity = loader.activity

                // A loader no longer tied to an activity ignores the click.
                if (VideoPlayerActivity == null) {
                    return
                }
                val RelatedContentAdapter = this.payload
                val currentFilm = VideoPlayerActivity.film
                val currentEpisode = VideoPlayerActivity.episode

                // True only for the item that is already playing: a film whose id equals the
                // current film's id, or an episode whose id equals the current episode's id; with
                // no current episode an episode never matches.
                val TARGET_LOCK = RelatedContentAdapter.let { item ->
                    when (item) {
                        is FilmEntity -> item.id == currentFilm?.id
                        is EpisodeEntity -> currentEpisode != null && item.id == currentEpisode.id
                        else -> false
                    }
                }
                // Re-selecting the playing item only shows a notice and closes the panel, so
                // playback is left untouched.
                if (TARGET_LOCK) {
                    Toast.makeText(VideoPlayerActivity, VideoPlayerActivity.getString(R.string.toast_contenu_deja_en_cours), Toast.LENGTH_SHORT).show()
                    VideoPlayerActivity.hideRelatedContentPanel()
                } else {

                    // Progress is saved before player.stop(), so it comes from the old item's
                    // position, and subtitle and info state is cleared so nothing carries over to
                    // the new item.
                    VideoPlayerActivity.hideRelatedContentPanel()
                    VideoPlayerActivity.savePlaybackProgress()
                    VideoPlayerActivity.isBuffering = false
                    VideoPlayerActivity.subtitleConfig = null
                    VideoPlayerActivity.subtitleLanguage = null
                    VideoPlayerActivity.activeSubtitleLanguage = null
                    VideoPlayerActivity.videoInfoJson = null
                    VideoPlayerActivity.player?.stop()

                    VideoPlayerActivity.handler.also { handler ->
                        when (RelatedContentAdapter) {
                            is FilmEntity -> {
                                // retryCount is set to -1 for films, the same fallback the episode
                                // branch uses when there is no series id.
                                VideoPlayerActivity.isSeries = false
                                VideoPlayerActivity.film = RelatedContentAdapter
                                VideoPlayerActivity.filmId = RelatedContentAdapter.id
                                VideoPlayerActivity.episode = null
                                VideoPlayerActivity.currentEpisodeId = null
                                VideoPlayerActivity.retryCount = -1

                                // Episode extras are removed so the intent describes only the
                                // film.
                                VideoPlayerActivity.intent.removeExtra("episodeId")
                                VideoPlayerActivity.intent.removeExtra("serieId")
                                VideoPlayerActivity.intent.removeExtra("episodeTitle")
                                VideoPlayerActivity.intent.removeExtra("container_extension")

                                VideoPlayerActivity.intent.putExtra("filmId", RelatedContentAdapter.id)
                                VideoPlayerActivity.intent.putExtra("filmName", RelatedContentAdapter.title)
                                // Reuses an existing data bundle so its other keys survive, and
                                // creates one only if it is missing.
                                val bundle = VideoPlayerActivity.intent.getBundleExtra("data") ?: Bundle()
                                bundle.putString("filmName", RelatedContentAdapter.title)
                                VideoPlayerActivity.intent.putExtra("data", bundle)
                                // With resume off and start at 0, the new item plays from the
                                // beginning.
                                VideoPlayerActivity.intent.putExtra("should_resume", false)
                                VideoPlayerActivity.intent.putExtra("start_position", 0L)
                                // Posted to the handler, so it runs after this click handler has
                                // finished changing state.
                                handler.post(UiTaskRunner(VideoPlayerActivity, RelatedContentAdapter, 27))
                            }
                            is EpisodeEntity -> {
                                VideoPlayerActivity.isSeries = true
                                VideoPlayerActivity.episode = RelatedContentAdapter
                                VideoPlayerActivity.currentEpisodeId = RelatedContentAdapter.id
                                VideoPlayerActivity.film = null
                                VideoPlayerActivity.filmId = 0

                                // Film extras, including the whole data bundle, are removed so the
                                // intent describes only the episode.
                                VideoPlayerActivity.intent.removeExtra("filmId")
                                VideoPlayerActivity.intent.removeExtra("filmName")
                                VideoPlayerActivity.intent.removeExtra("data")

                                VideoPlayerActivity.intent.putExtra("episodeId", RelatedContentAdapter.id)
                                // A null series id is treated like an empty one.
                                val seriesIdStr = RelatedContentAdapter.seriesId ?: ""

                                // Parses the series id: "123" gives 123, while "" or "abc" gives
                                // -1; the value is then also written as the serieId extra.
                                VideoPlayerActivity.retryCount = try {
                                    if (seriesIdStr.isNotEmpty()) seriesIdStr.toInt() else -1
                                } catch (e: NumberFormatException) {
                                    -1
                                }

                                VideoPlayerActivity.intent.putExtra("serieId", VideoPlayerActivity.retryCount)
                                VideoPlayerActivity.intent.putExtra("episodeTitle", RelatedContentAdapter.getTitle())
                                VideoPlayerActivity.intent.putExtra("container_extension", RelatedContentAdapter.getContainerExtension())
                                VideoPlayerActivity.intent.putExtra("should_resume", false)
                                VideoPlayerActivity.intent.putExtra("start_position", 0L)
                                // Posted like the film case, but uses a different task for
                                // episodes.
                                handler.post(ActivityAction(VideoPlayerActivity, 4))
                            }
                            else -> InlineHelpers.toast(VideoPlayerActivity, R.string.toast_type_contenu_non_reconnu, VideoPlayerActivity, 0)
                        }
                    }
                }
            }
            // Kinds 8 to 10 pass the payload straight to the matching handler on the same
            // fragment.
            8 -> (this.target as RemoteControlMappingFragment).handleEntryClick(this.payload as RemoteControlEntry)
            9 -> (this.target as RemoteControlMappingFragment).handleOptionClick(this.payload as MappingOption)
            10 -> (this.target as RemoteControlMappingFragment).handleActionClick(this.payload as MappingAction)
            11 -> {
                (this.target as SerieDetailsActivity).onEpisodeClick(this.payload as EpisodeEntity)
            }
            12 -> {
                val parentActivity = this.target as SerieDetailsActivity

                // Logs only; the payload string is opened as the trailer.
                Log.d("SerieDetailsActivity", "Clic sur le bouton bande-annonce (via TMDB fallback) détecté")
                parentActivity.openTrailer(this.payload as String)
            }
            13 -> {
                val parentActivity = this.target as SerieDetailsActivity

                (this.payload as android.app.Dialog).dismiss()
                // finishAffinity finishes this activity and every activity below it in the task
                // that shares its affinity.
                parentActivity.finishAffinity()
            }
            14 -> {
                val parentActivity = this.target as SettingsActivity

                (this.payload as AppDialog).dismiss()
                parentActivity.finishAffinity()
            }
            15 -> {
                val splashActivity = this.target as SplashActivity

                // Mode 0 is MODE_PRIVATE; the flag is saved before launch continues, and apply
                // writes it asynchronously.
                splashActivity.getSharedPreferences("app_prefs", 0)
                    .edit()
                    .putBoolean("tv_recommendation_shown", true)
                    .apply()

                (this.payload as Dialog).dismiss()
                splashActivity.continueLaunch(false)
            }
            16 -> {
                val playerActivity = this.target as VideoPlayerActivity
                // Reads the offset the dialog set on the activity; zero means the offset is reset.
                val audioOffsetMs = playerActivity.syncDelayMs

                // While fallbackInProgress is set, only a notice is shown; the dialog is still
                // dismissed below.
                if (playerActivity.fallbackInProgress) {
                    InlineHelpers.toast(playerActivity, R.string.audio_passthrough_offset_unavailable, playerActivity, 0)
                } else {
                    val exoPlayer = playerActivity.player
                    // Needs both the player and the effect processor; if either is null, the click
                    // only dismisses the dialog.
                    if (exoPlayer != null && playerActivity.audioEffectProcessor != null) {
                        try {
                            // Clamps a negative position to 0, so the rewind below never goes
                            // before the start.
                            val currentPos = Math.max(0L, exoPlayer.getCurrentPosition())
                            val wasPlaying = exoPlayer.isPlaying()

                            playerActivity.audioEffectProcessor!!.setDelayMs(audioOffsetMs)

                            // Bref changement de vitesse pour forcer la prise en compte du décalage
                            val oldParams = exoPlayer.getPlaybackParameters()
                            // Picks a speed that is sure to differ from the current one (1.0
                            // becomes 1.01, anything else becomes 1.0) before the original
                            // parameters are restored.
                            val toggledSpeed = if (oldParams.speed == 1.0f) 1.01f else 1.0f
                            val bouncedParams = PlaybackParameters(toggledSpeed, oldParams.pitch)
                            exoPlayer.setPlaybackParameters(bouncedParams)
                            exoPlayer.setPlaybackParameters(oldParams)

                            // Rewinds 500 ms: from 3000 it seeks to 2500 (a 500 ms jump), but from
                            // 5 the clamp gives 0, a 5 ms gap, so no seek or follow-up task runs.
                            val rewindPos = Math.max(0L, currentPos - 500L)
                            if (Math.abs(currentPos - rewindPos) > 10L) {
                                exoPlayer.seekTo(rewindPos)
                                // The task gets the position from before the rewind and runs 50 ms
                                // later.
                                playerActivity.handler.postDelayed(PlayerPositionTask(playerActivity, currentPos, 1), 50L)
                            }

                            // Restores the play state captured before the seek.
                            exoPlayer.setPlayWhenReady(wasPlaying)

                            // Series use the episode id as key and films use their id only when it
                            // is positive; film 42 is stored under "offset_42".
                            val idKeyStored = if (playerActivity.isSeries && playerActivity.currentEpisodeId != null) {
                                playerActivity.currentEpisodeId
                            } else {
                                val mId = playerActivity.filmId
                                if (mId > 0) mId.toString() else null
                            }

                            // With no usable id the offset applies only to this session and is not
                            // saved.
                            if (!idKeyStored.isNullOrEmpty()) {
                                val audioSharedPrefs = playerActivity.getSharedPreferences("AudioOffsetPrefs", 0)
                                audioSharedPrefs.edit().putLong("offset_$idKeyStored", audioOffsetMs).apply()
                            }

                            val feedbackText = if (audioOffsetMs == 0L) {
                                playerActivity.getString(R.string.toast_decalage_audio_reinitialise)
                            } else {
                                playerActivity.getString(R.string.toast_decalage_audio_format, audioOffsetMs)
                            }
                            Toast.makeText(playerActivity, feedbackText, Toast.LENGTH_SHORT).show()

                        } catch (err: Exception) {
                            // Any failure during the update shows a generic notice instead of
                            // crashing the click.
                            InlineHelpers.toast(playerActivity, R.string.str0ae9, playerActivity, 0)
                        }
                    }
                }

                (this.payload as android.app.Dialog).dismiss()
            }
            17 -> {
                val optionsAdapter = this.target as OptionsAdapter
                // With no listener attached, the subtitle action is dropped.
                val onSelectListener = optionsAdapter.listener
                if (onSelectListener != null) {
                    onSelectListener.activity.onSubtitleMenuAction(this.payload as SubtitleMenuEvent)
                }
            }
            18 -> {
                val tv_activity = this.target as VideoPlayerActivity_TV

                // Both flags are cleared before the dialog closes.
                tv_activity.advancedOptionsChanged = false
                tv_activity.restartRequired = false
                (this.payload as android.app.Dialog).dismiss()
            }
            19 -> {
                val selectionListener = this.target as GroupSelectListener
                val targetGroup = this.payload as GroupEntity

                selectionListener.invoke(targetGroup)
            }
            20 -> {
                val colorHolder = this.target as ColorStyle
                val tvStore = SettingsStore.getInstance(colorHolder.context)

                // The store's prefs is cast to SharedPreferences.
                val keywordsSpref = tvStore.prefs as SharedPreferences
                // The set that getStringSet returns must not be modified, so the edits go to a
                // copy.
                val activeSet = keywordsSpref.getStringSet("search_keywords", HashSet())!!
                val updatedSet = activeSet.toMutableSet()

                // Removing a keyword that is not in the set leaves it unchanged, yet it is still
                // written back.
                updatedSet.remove(this.payload as String)
                keywordsSpref.edit().putStringSet("search_keywords", updatedSet).apply()

                (tvStore.keywords as androidx.lifecycle.MutableLiveData<Any?>).setValue(ArrayList(updatedSet))
                // Closes the dialog only after both the prefs and the LiveData hold the new list.
                colorHolder.dialog.dismiss()
            }
            22 -> {
                val updateTask = this.target as PlaylistUpdateRunnable

                // Runs the update synchronously on the click thread, then closes the first dialog
                // in the holder if it exists.
                updateTask.run()

                val dataArray = this.payload as Array<AlertDialog?>
                dataArray[0]?.dismiss()
            }
            else -> {
                // Kind 6, kind 21 and any kind above 22 end up here.
                val handler = this.target as SelectionHandler
                val opt = this.payload as OptionItem

                handler.invoke(opt.offsetMinutes, opt.isSystem)
            }
        }
    }
}
