/*
 * Runs one small job picked by an integer code. Each branch of run() casts target and payload to
 * the types that branch expects, so a caller must pair each code with matching objects or the cast
 * throws ClassCastException. Some branches queue another runner of this class as a follow-up: the
 * series-details merge (18) sends entity writes to code 20 through the activity's executor, the
 * season enrichment (21) sends episode writes to 22, and the first-row focus request (28) reposts
 * itself as 29 when that row is not laid out yet. Branches that produce a result off the view they
 * change hand it back through runOnUiThread, a Handler or View.post.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import app.customgroups.DismissClickListener
import androidx.appcompat.app.AlertDialog.Builder as AlertDialogBuilder
import app.model.PlaylistEntry
import app.net.ApiResponse
import app.net.SerieDetailsStatus
import app.parental.ParentalCodeRepository
import app.playlist.PlaylistDeleteGuardian
import app.ui.parsing.ParseResult
import app.ui.FilmsAdapter as GroupListAdapter
import app.util.AppUtils
import com.oscar.flix.R
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.EpisodeEntity
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.GroupListFragment
import com.albevo.wave_iptv.GroupVisibilityListFragment
import com.albevo.wave_iptv.LoadingActivity
import com.albevo.wave_iptv.M3ULoadingActivity
import com.albevo.wave_iptv.PlaylistGeneralFragment
import com.albevo.wave_iptv.PlaylistManagementActivity
import com.albevo.wave_iptv.PlaylistSettingsFragment
import com.albevo.wave_iptv.PreferencesFragment
import com.albevo.wave_iptv.ProfileSelectionActivity
import com.albevo.wave_iptv.ProgramGuideFragment
import com.albevo.wave_iptv.SerieDetailsActivity
import com.albevo.wave_iptv.SerieEntity
import com.albevo.wave_iptv.SeriesSummaryScrollView
import com.albevo.wave_iptv.SplashActivity
import com.albevo.wave_iptv.UpdateService
import com.albevo.wave_iptv.VideoPlayerActivity
import com.albevo.wave_iptv.dao.ParentalCodeDao
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.entity.UserEntity
import com.albevo.wave_iptv.viewmodels.ProfileSelectionViewModel
import java.util.ArrayList
import java.util.Locale
import java.util.Objects
import java.util.concurrent.CountDownLatch

/**
 * Runnable that performs one of several UI or background tasks, selected by [taskType],
 * on the given [target] with the given [payload].
 */
class UiTaskRunner(val target: Any?, val payload: Any?, val taskType: Int) : Runnable {

    /**
     * Looks up the series of the player's current media and shows its age rating on the payload
     * label. The label is hidden when there is no matching row, the rating is null or empty, or
     * the lookup throws. All view changes go through the activity's main handler, while the
     * database query itself runs on whatever thread calls run().
     */
    private fun fetchSerieForPlayer() {
        val label = payload as TextView
        val activity = target as VideoPlayerActivity
        val handler = activity.mainHandler
        try {
            val entity = AppDatabase.getInstance(activity.applicationContext).serieDao()
                .findSeriesById(activity.currentMedia.getSerieId().toInt())
            // A missing row leaves certification null. The posted block then treats it the same as
            // an empty rating and hides the label.
            val certification = entity?.ageRating
            handler.post {
                if (certification.isNullOrEmpty()) {
                    label.visibility = View.GONE
                } else {
                    label.text = certification
                    label.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            // A failed lookup hides the label, so no rating from earlier media stays on screen.
            // The casts above sit outside the try and are not caught here.
            handler.post { label.visibility = View.GONE }
        }
    }

    /**
     * Chooses the branch by taskType. Code 29 and any code without its own branch fall through to
     * the final else, which treats target as a LayoutManager.
     */
    override fun run() {
        when (taskType) {
            // Code 0 refreshes only the group rows whose ids appear in the payload set, with one
            // notifyItemChanged call per match. An id that is not in the adapter's list gets
            // NO_POSITION (-1) from findPositionById and is skipped.
            0 -> {
                val adapter = target as GroupListAdapter
                val changedIds = payload as HashSet<Long?>
                for (groupId in changedIds) {
                    // The set is typed to allow nulls, and null entries are skipped before the
                    // Long id is compared.
                    if (groupId == null) continue
                    val positionToUpdate = Companion.findPositionById(adapter.groups, groupId.toLong())
                    // Example: with the set {7} and groups [id 3, id 7], the lookup returns 1 and
                    // only row 1 is redrawn.
                    if (positionToUpdate >= 0) {
                        adapter.notifyItemChanged(positionToUpdate)
                    }
                }
            }

            // Code 1 saves the order left by a drag. Each group's zero-based index in the payload
            // list becomes its display order, one DAO call per item. For example, [group 12, group
            // 5] writes order 0 for id 12 and order 1 for id 5.
            1 -> {
                val target_ = target as GroupListFragment
                val reorderedGroups = payload as ArrayList<GroupItem>
                for (currentIterPosition in reorderedGroups.indices) {
                    val uiItem = reorderedGroups[currentIterPosition]
                    target_.database.groupDao().updateDisplayOrder(currentIterPosition, uiItem.groupId)
                    Log.v(
                        "GroupListFragment",
                        "  -> (BG Save) Groupe ID: " + uiItem.groupId + " (" + uiItem.name + ") nouvel ordre: " + currentIterPosition
                    )
                }
            }

            // Code 2 checks whether the user has an active, non-blank parental PIN. It then gives
            // the boolean and the repository to PinCheckResultTask on the UI thread. The key it
            // looks up is the fragment's lastRequestTime value, used exactly as it stands.
            2 -> {
                val fragment = target as GroupVisibilityListFragment
                val usernameToCheck = fragment.lastRequestTime
                val updateTask = payload as ParentalCodeRepository
                var pinExists = false
                try {
                    // The cast of dao sits inside the try, so a cast failure or a query failure
                    // both end with pinExists false.
                    val parentalCodeEntity =
                        (updateTask.dao as ParentalCodeDao).getByUserId(usernameToCheck)
                    // A PIN counts only when the row exists, its code is non-null, the code is not
                    // blank after trimming every char up to space, and isActive is true. A stored
                    // code of "   " is treated as no PIN.
                    pinExists = (parentalCodeEntity != null
                            && parentalCodeEntity.getPinCode() != null && !parentalCodeEntity.getPinCode()
                        .trim { it <= ' ' }.isEmpty() && parentalCodeEntity.isActive)
                } catch (e: Exception) {
                    pinExists = false
                }
                // If the fragment is no longer added, the result is dropped. requireActivity()
                // would throw in that state.
                if (fragment.isAdded) {
                    fragment.requireActivity().runOnUiThread(PinCheckResultTask(fragment, pinExists, updateTask))
                }
            }

            // Code 3 shows the payload as a long toast, using the activity as context, and then
            // finishes the activity. The toast is created before finish(), while the activity is
            // still a valid context.
            3 -> {
                Companion.showToast(target as LoadingActivity, payload as String)
                (target as LoadingActivity).finish()
            }

            // Code 4 shows the loading modal and stop button, wires the button, and builds a new
            // PlaylistPresenter with the activity's database, user id, progress views and
            // importMode. It then starts the import with the payload, which may be a null
            // ImportRequest.
            4 -> {
                val m3UImportScenario = target as M3ULoadingActivity
                val loadingModal = m3UImportScenario.findViewById<View>(R.id.loadingModal)
                val progressBar = m3UImportScenario.findViewById<ProgressBar>(R.id.progressBar)
                val loadingMessage = m3UImportScenario.findViewById<TextView>(R.id.loadingMessage)
                // The stop button is saved on the activity so other code can reach it.
                // findViewById returns null when the layout has no such id, which is why the
                // visibility calls are guarded.
                m3UImportScenario.stopButton = m3UImportScenario.findViewById<Button>(R.id.btnStopLoading)
                if (loadingModal != null) {
                    loadingModal.visibility = View.VISIBLE
                }
                if (m3UImportScenario.stopButton != null) {
                    m3UImportScenario.stopButton.setVisibility(View.VISIBLE)
                    // LoadingUiTask is queued on the button's message queue, so it runs after this
                    // branch returns rather than inline.
                    m3UImportScenario.stopButton.post(LoadingUiTask(m3UImportScenario, 5))
                    m3UImportScenario.stopButton.setOnClickListener(LoadingClickListener(m3UImportScenario, 0))
                }
                // Each run of code 4 replaces importTask with a fresh presenter. Any earlier
                // presenter is no longer referenced from this field.
                m3UImportScenario.importTask = PlaylistPresenter(
                    m3UImportScenario, m3UImportScenario.database, m3UImportScenario.userId,
                    progressBar, loadingMessage, m3UImportScenario, m3UImportScenario.importMode
                )
                m3UImportScenario.importTask.execute(payload as ImportRequest?)
            }

            // Code 5 reports a failed parse as a toast: a fixed resource string followed directly
            // by the ParseResult's errorMessage, with no separator added.
            5 -> {
                val parseResult = target as M3ULoadingActivity
                Companion.showToast(
                    parseResult,
                    parseResult.getString(R.string.toast_error_qr) + (payload as ParseResult).errorMessage
                )
            }

            // Code 6 builds a custom authentication-error dialog on the presenter's activity. It
            // puts the payload text in it, makes the window background transparent, wires retry
            // and cancel, and shows it.
            6 -> {
                val thisPlaylistPresenter = target as PlaylistPresenter
                val activity = thisPlaylistPresenter.activity

                val builder = AlertDialogBuilder(activity)
                val inflater = activity.getLayoutInflater()
                // The layout is inflated with a null parent and then handed to setView, so the
                // dialog becomes its container.
                val dialogView =
                    inflater.inflate(R.layout.dialog_authentication_error, null as ViewGroup?)
                builder.setView(dialogView)

                val messageTextView =
                    dialogView.findViewById<TextView>(R.id.tvAuthErrorMessage)
                val retryButton = dialogView.findViewById<Button>(R.id.btnRetryAuth)
                val cancelButton = dialogView.findViewById<Button>(R.id.btnCancelAuth)

                messageTextView.text = payload as String

                val dialog = builder.create()
                // getWindow() is nullable, so the background change is applied only when a window
                // exists.
                if (dialog.getWindow() != null) {
                    dialog.getWindow()!!
                        .setBackgroundDrawableResource(android.R.color.transparent)
                }

                retryButton.setOnClickListener(AuthDialogClickListener(activity, dialog, 1))

                cancelButton.setOnClickListener(DismissClickListener(dialog, 5))

                // The show listener is attached before show(), so it is in place for the dialog's
                // first display. It receives the retry button.
                dialog.setOnShowListener(FocusShowListener(retryButton, 4))
                // Back or outside-tap cancellation is allowed, and those go to EmptyCancelListener
                // rather than the cancel button's listener.
                dialog.setCancelable(true)
                dialog.setOnCancelListener(EmptyCancelListener())
                dialog.show()
            }

            // Code 7 writes "<label> <relative date>" into the last-update view and makes it
            // visible. This happens only while the fragment is added and the view reference is
            // non-null; otherwise the payload is ignored.
            7 -> {
                val generalFragment = target as PlaylistGeneralFragment
                if (generalFragment.isAdded) {
                    if (generalFragment.lastUpdateView != null) {
                        val relativeDate = payload as String
                        generalFragment.lastUpdateView.setText(
                            generalFragment.getString(R.string.str0c8a) + " " + relativeDate
                        )
                        generalFragment.lastUpdateView.setVisibility(View.VISIBLE)
                    }
                }
            }

            // Code 8 fills the title from a format resource with the user's name as its argument.
            8 -> {
                val activity = target as PlaylistManagementActivity
                val user = payload as UserEntity
                activity.titleView.setText(
                    activity.getString(
                        R.string.manage_playlists_for_user,
                        user.name
                    )
                )
            }

            // Code 9 deletes a playlist optimistically. It ignores a repeat request for the same
            // id, refuses to delete the last playlist, marks the id as pending, and removes it
            // from the in-memory map. It then posts the shortened list and queues the real
            // deletion on the view model's background runner.
            9 -> {
                val activityRef = target as PlaylistManagementActivity
                val vm = activityRef.viewModel
                val entry = payload as PlaylistEntry?
                val playlist = entry!!.playlist
                val playlistIdToDelete = playlist.playlistId

                // While a deletion of this id is still pending, a second request returns with no
                // effect.
                if (PlaylistDeleteGuardian.isDeletionPending(playlistIdToDelete)) {
                    return
                }

                val currentMutableList = vm.playlistsById
                // With one entry, or none, the user gets the error event and nothing is removed.
                // With two entries the branch goes on and leaves one.
                if (currentMutableList.size <= 1) {
                    val errorMsg = vm.getStringResource(R.string.playlist_management_error_delete_last)
                    vm.errorEvent.postValue(errorMsg)
                } else {
                    val idToDelete = playlistIdToDelete
                    // A timestamp is recorded only for positive ids. An id of 0 or below is still
                    // removed from the map and passed to the background work.
                    if (idToDelete > 0) {
                        PlaylistDeleteGuardian.deletionTimestamps[idToDelete] = SystemClock.elapsedRealtime()
                    }
                    // remove() returns null when the id is absent, and in that case the list is
                    // not re-posted.
                    val removedValue = currentMutableList.remove(idToDelete)
                    if (removedValue != null) {
                        // A new ArrayList is built from the map's values, so observers get a list
                        // separate from the map's live values view. postValue lets this be called
                        // from any thread.
                        vm.playlistsLiveData.postValue(ArrayList(currentMutableList.values))
                    }
                    // The background deletion is queued whether or not the id was found in the
                    // map.
                    vm.runInBackground(androidx.media3.exoplayer.video.k_2(vm, playlist, idToDelete, 8))
                }
            }

            // Code 10 moves focus to the payload view, but only while the fragment is added and
            // not detached.
            10 -> {
                val fragment = target as PlaylistSettingsFragment
                if (fragment.isAdded && !fragment.isDetached) {
                    (payload as View).requestFocus()
                }
            }

            // Code 11 shows a "scheduled update" dialog whose message ends with the payload time
            // text. Its OK button has no listener, so it only dismisses. The dialog needs an
            // activity and an attached fragment.
            11 -> {
                val playlistSettingsFragment = target as PlaylistSettingsFragment
                if (playlistSettingsFragment.activity != null && playlistSettingsFragment.isAdded && !playlistSettingsFragment.isDetached) {
                    val builder = AlertDialogBuilder(
                        playlistSettingsFragment.requireContext(),
                        R.style.AlertDialogTheme
                    )
                    val dialog = builder.setTitle(
                        playlistSettingsFragment.getString(R.string.dialog_mise_a_jour_programmee)
                    )
                        .setMessage(
                            playlistSettingsFragment.getString(R.string.dialog_mise_a_jour_programmee_pour) + " " + (payload as String)
                        )
                        .setPositiveButton(
                            playlistSettingsFragment.getString(R.string.btn_ok),
                            null as DialogInterface.OnClickListener?
                        )
                        .create()
                    // The dialog goes to prepareDialog before show(), with a null second argument.
                    com.bumptech.glide.RemoteFocus.prepareDialog(dialog, null)
                    dialog.show()
                    // The pending flag is cleared only in the path that actually shows the dialog.
                    // If the fragment was gone, the flag keeps its value.
                    playlistSettingsFragment.scheduleDialogPending = false
                }
            }

            // Code 12 restores a backup from the payload URI. On success or failure it sends
            // PreferenceUpdateTask with code 1 or 2 to the UI thread.
            12 -> {
                val uri = payload as Uri?
                val `object` = target as PreferencesFragment
                try {
                    // requireContext() is inside the try. If the fragment is detached it throws,
                    // the failure path runs, and the isAdded check below then suppresses the
                    // report.
                    AppUtils.restoreBackup(`object`.requireContext().getApplicationContext(), uri)
                    if (`object`.isAdded) {
                        `object`.requireActivity()
                            .runOnUiThread(PreferenceUpdateTask(`object`, 1))
                    }
                } catch (ex: Exception) {
                    Log.e("PreferencesFragment", "Manual restore failed", ex)
                    if (`object`.isAdded) {
                        `object`.requireActivity()
                            .runOnUiThread(PreferenceUpdateTask(`object`, 2))
                    }
                }
            }

            // Code 13 scrolls the profile list to the last used profile. Position stays 0 when no
            // profile was saved (-1) or the saved id is not in the payload list. For example,
            // saved id 42 in [id 10, id 42, id 7] gives position 1.
            13 -> {
                val activity = target as ProfileSelectionActivity
                val lastProfileId = activity.profilePrefs.getLastProfileId()
                var position = 0
                if (lastProfileId != -1L) {
                    val sortedUsersList = payload as List<UserEntity>
                    for (i in sortedUsersList.indices) {
                        if (sortedUsersList[i].userId == lastProfileId) {
                            position = i
                            break
                        }
                    }
                }
                // The scroll is applied first. Then, after 200 ms on the main looper,
                // DispatchRunnable runs with the same position.
                activity.profileList.scrollToPosition(position)
                Handler(Looper.getMainLooper())
                    .postDelayed(
                        androidx.media3.exoplayer.audio.DispatchRunnable(activity, position, 10),
                        200
                    )
            }

            // Code 14 deletes a profile optimistically. deletingUserIds.add returns false when the
            // id is already being deleted, so a repeat request does nothing.
            14 -> {
                val profileSelectActivity = target as ProfileSelectionActivity
                val viewModel = profileSelectActivity.viewModel
                val user = payload as UserEntity?
                val userId = user!!.getUserId()

                if (ProfileSelectionViewModel.deletingUserIds.add(userId)) {
                    // A LiveData holding no value yet is treated as an empty list.
                    var immediateList: List<UserEntity?>? = viewModel.users
                        .getValue() as List<UserEntity?>?
                    if (immediateList == null) immediateList = ArrayList<UserEntity?>()

                    // Two copies are taken before anything changes. revertList keeps the
                    // pre-removal state and is handed to ProfileTask, while updatedList is the one
                    // edited.
                    val revertList = ArrayList<UserEntity?>(immediateList)
                    val updatedList = ArrayList<UserEntity?>(immediateList)
                    val iterator = updatedList.iterator()
                    while (iterator.hasNext()) {
                        // Only the first user with a matching id is removed, and the loop stops
                        // there.
                        if (iterator.next()!!.getUserId() == userId) {
                            iterator.remove()
                            break
                        }
                    }
                    // LiveData.setValue must be called on the main thread, so this branch has to
                    // run there. The list shrinks on screen before the background task starts.
                    viewModel.users.setValue(updatedList as List<UserEntity>)

                    val task = ProfileTask(viewModel, userId, user, revertList)
                    // The actual deletion runs on the view model's executor after the UI list has
                    // already changed.
                    viewModel.executor.execute(task)
                }
            }

            // Code 15 ends a grid transition. It resets the switcher to offset 0 and full opacity,
            // and it clears the running flag before calling onGridTransitionEnd, so that callback
            // already sees the flag as false.
            15 -> {
                val viewSwitcher = target as ViewSwitcher
                val guideFragment = payload as ProgramGuideFragment<*>
                viewSwitcher.setTranslationY(0f)
                viewSwitcher.setAlpha(1f)
                guideFragment.gridTransitionRunning = false
                guideFragment.onGridTransitionEnd()
            }

            // Code 16 focuses the channel row at the payload adapter position.
            // findViewHolderForAdapterPosition returns null when that row is not currently bound,
            // for example when it is off-screen.
            16 -> {
                val fragment = target as ProgramGuideFragment<*>
                val channelViewHolder =
                    fragment.getProgramGrid().findViewHolderForAdapterPosition((payload as Int).toInt())
                if (channelViewHolder != null && channelViewHolder.itemView != null) {
                    channelViewHolder.itemView!!.requestFocus()
                }
                // This check runs after the focus attempt, so it also covers a row that exists but
                // did not take focus. In all of these cases focus falls back to the whole grid and
                // a warning is logged.
                if (channelViewHolder == null || channelViewHolder.itemView == null
                    || !channelViewHolder.itemView!!.hasFocus()
                ) {
                    Log.w(
                        ProgramGuideFragment.TAG,
                        "JumpToLive: Impossible de donner le focus au ViewHolder à l'index " + payload + ", focus sur la grille."
                    )
                    fragment.getProgramGrid().requestFocus()
                }
            }

            // Code 17 redraws one episode row after playback, identified by the payload episode
            // id. It passes the "PROGRESS_ONLY" payload so the adapter's bind can tell this
            // partial update apart. The id search is linear and leaves position at -1 when there
            // is no match or the id is null.
            17 -> {
                val serieDetailsActivity = target as SerieDetailsActivity
                val episodesRecyclerView =
                    serieDetailsActivity.findViewById<RecyclerView>(R.id.rvEpisodes)
                if (episodesRecyclerView != null
                    && episodesRecyclerView.getAdapter() is EpisodeAdapter
                ) {
                    val adapter = episodesRecyclerView.getAdapter() as EpisodeAdapter
                    val episodeId = payload as String?
                    var position = -1
                    if (adapter.episodes != null && episodeId != null) {
                        for (i in adapter.episodes.indices) {
                            // Kotlin == on the ids compares string contents, not references.
                            if ((adapter.episodes[i] as EpisodeEntity).id == episodeId) {
                                position = i
                                break
                            }
                        }
                    }
                    if (position != -1) {
                        adapter.notifyItemChanged(position, "PROGRESS_ONLY")
                        Log.d(
                            "SerieDetailsActivity",
                            "onActivityResult (Handler) - notifyItemChanged appelé pour EpID=$episodeId à pos=$position"
                        )
                    } else {
                        Log.w(
                            "SerieDetailsActivity",
                            "onActivityResult (Handler): Position non trouvée pour épisode $episodeId"
                        )
                    }
                } else {
                    Log.w(
                        "SerieDetailsActivity",
                        "onActivityResult (Handler): RecyclerView ou Adapter non trouvé/prêt pour notifier."
                    )
                }
            }

            // Code 18 merges a fetched details status into the series screen. It returns early
            // when there is no series or the activity is finishing or destroyed, because the code
            // below touches views and Glide with this activity.
            18 -> {
                val activity = target as SerieDetailsActivity
                if (activity.serie == null || activity.isFinishing() || activity.isDestroyed()) {
                    return
                }

                val status = payload as SerieDetailsStatus
                var needUiRebind = false

                // The backdrop is set only once: when the status brings a non-empty URL and the
                // activity has none yet. A later status cannot replace it.
                if (!TextUtils.isEmpty(status.backdropUrl) && TextUtils.isEmpty(activity.backdropUrl)) {
                    val backdropCandidate = status.backdropUrl
                    activity.backdropUrl =
                        backdropCandidate
                    if (activity.backdropView != null) {
                        activity.backdropView.setContentDescription(activity.serie.name)
                        // The old image is cleared and the view hidden, with the name shown at
                        // full opacity, while Glide loads. Glide then cross-fades over 150 ms and
                        // caches with DiskCacheStrategy.ALL.
                        activity.backdropView.setImageDrawable(null)
                        activity.backdropView.setVisibility(View.INVISIBLE)
                        if (activity.nameView != null) {
                            activity.nameView.setVisibility(View.VISIBLE)
                            activity.nameView.setAlpha(1.0f)
                        }
                        activity.backdropView.post(SerieDetailsTask(activity, 5))
                        com.bumptech.glide.Glide.with(activity)
                            .load(backdropCandidate)
                            .fitCenter()
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                            .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(150))
                            .listener(ui.ImageLoadListener(activity, 1))
                            .into(activity.backdropView)
                    }
                }

                // The rating is shown only when it is positive. It is formatted with Locale.US to
                // one decimal, so 7.456 becomes "7.5" with a dot on every device. ratingChanged is
                // set only when that string differs from what is shown.
                var ratingChanged = false
                val tmdbRating = status.rating
                if (tmdbRating != null && tmdbRating > 0) {
                    val formatted = String.format(Locale.US, "%.1f", tmdbRating)
                    if (!TextUtils.equals(formatted, activity.ratingText)) {
                        activity.ratingText = formatted
                        ratingChanged = true
                    }
                }

                var descriptionChanged = false
                val descriptionValue = status.overview
                // A summary is taken only when it is non-empty and different. Instead of a full
                // rebind it sets descriptionChanged, which later writes summaryView directly.
                if (!TextUtils.isEmpty(descriptionValue) && !TextUtils.equals(
                        descriptionValue,
                        activity.summaryText
                    )
                ) {
                    activity.summaryText = descriptionValue
                    descriptionChanged = true
                }

                // Release date, director, cast, genres and logo URL all follow this pattern: a
                // non-empty value that differs is stored on the activity and requests a rebind
                // through needUiRebind.
                val releaseCandidate = status.releaseDate
                if (!TextUtils.isEmpty(releaseCandidate) && !TextUtils.equals(
                        releaseCandidate,
                        activity.releaseDateText
                    )
                ) {
                    activity.releaseDateText = releaseCandidate
                    needUiRebind = true
                }

                // certCandidate holds status.director, and countryCandidate below holds
                // status.cast; the variable names are used as they stand.
                val certCandidate = status.director
                if (!TextUtils.isEmpty(certCandidate) && !TextUtils.equals(
                        certCandidate,
                        activity.directorText
                    )
                ) {
                    activity.directorText = certCandidate
                    needUiRebind = true
                }

                val countryCandidate = status.cast
                if (!TextUtils.isEmpty(countryCandidate) && !TextUtils.equals(
                        countryCandidate,
                        activity.castText
                    )
                ) {
                    activity.castText = countryCandidate
                    needUiRebind = true
                }

                val genresCandidate = status.genres
                if (!TextUtils.isEmpty(genresCandidate) && !TextUtils.equals(
                        genresCandidate,
                        activity.genresText
                    )
                ) {
                    activity.genresText = genresCandidate
                    needUiRebind = true
                }

                val productionCandidate = status.logoUrl
                if (!TextUtils.isEmpty(productionCandidate) && !TextUtils.equals(
                        productionCandidate,
                        activity.logoUrl
                    )
                ) {
                    activity.logoUrl = productionCandidate
                    needUiRebind = true
                }

                // A trailer is added only when the series has no trailer URL yet. The key is
                // appended to a watch URL, the button is shown and wired, and the series is queued
                // for saving through code 20.
                val trailerKey = status.trailerKey
                if (!TextUtils.isEmpty(trailerKey)) {
                    val existingTrailer: String? = activity.serie.trailerUrl
                    if (existingTrailer == null || existingTrailer.isEmpty()) {
                        val fullTrailerUrl =
                            androidx.media3.exoplayer.analytics.InlineHelpers.concat("https://www.youtube.com/watch?v=", trailerKey)
                        activity.serie.trailerUrl = fullTrailerUrl
                        if (activity.watchTrailerButton != null) {
                            activity.watchTrailerButton.setVisibility(View.VISIBLE)
                            activity.watchTrailerButton.setOnClickListener(
                                DispatchClickListener(
                                    activity,
                                    fullTrailerUrl,
                                    12
                                )
                            )
                        }
                        val trailerSerie = activity.serie
                        if (activity.database != null) {
                            // If other fields are also backfilled below, a second code 20 write of
                            // the same entity is queued at the end of this branch.
                            activity.executor.execute(UiTaskRunner(activity, trailerSerie, 20))
                        }
                    }
                }

                // Each stored field is filled only when the entity's value is empty and the
                // fetched one is not, so existing data is never overwritten. The rating differs
                // from the display check above: it only needs to be non-null, so a rating of 0 is
                // stored as "0.0".
                var entityUpdated = false
                val serieEntity = activity.serie
                if (TextUtils.isEmpty(serieEntity.plot)
                    && !TextUtils.isEmpty(descriptionValue)
                ) {
                    serieEntity.plot = descriptionValue
                    entityUpdated = true
                }
                if (TextUtils.isEmpty(serieEntity.releaseDate)
                    && !TextUtils.isEmpty(releaseCandidate)
                ) {
                    serieEntity.releaseDate = releaseCandidate
                    entityUpdated = true
                }
                if (TextUtils.isEmpty(serieEntity.director)
                    && !TextUtils.isEmpty(certCandidate)
                ) {
                    serieEntity.director = certCandidate
                    entityUpdated = true
                }
                if (TextUtils.isEmpty(serieEntity.rating)
                    && tmdbRating != null
                ) {
                    serieEntity.rating = String.format(Locale.US, "%.1f", tmdbRating)
                    entityUpdated = true
                }
                if (TextUtils.isEmpty(serieEntity.cast)
                    && !TextUtils.isEmpty(countryCandidate)
                ) {
                    serieEntity.cast = countryCandidate
                    entityUpdated = true
                }
                if (TextUtils.isEmpty(serieEntity.genre)
                    && !TextUtils.isEmpty(genresCandidate)
                ) {
                    serieEntity.genre = genresCandidate
                    entityUpdated = true
                }

                // The entity's production field takes the logo URL value.
                if (TextUtils.isEmpty(serieEntity.production)
                    && !TextUtils.isEmpty(productionCandidate)
                ) {
                    serieEntity.production = productionCandidate
                    entityUpdated = true
                }

                // One code 20 write covers all backfilled fields, and it runs on the activity's
                // executor rather than here.
                if (entityUpdated && activity.database != null) {
                    activity.executor.execute(UiTaskRunner(activity, activity.serie, 20))
                }
                // displaySerieInfo() runs at most once, however many fields changed.
                if (entityUpdated || ratingChanged || needUiRebind) {
                    activity.displaySerieInfo()
                }

                // A TMDB logo replaces the text title once loaded.
                if (!TextUtils.isEmpty(activity.logoUrl) && activity.logoView != null && activity.logoView.drawable == null) {
                    // The logo is loaded only while logoView has no drawable, so later status
                    // updates do not reload it. crossfadeViews is then called with true.
                    com.bumptech.glide.Glide.with(activity).load(activity.logoUrl).fitCenter().into(activity.logoView)
                    SerieDetailsActivity.crossfadeViews(activity, true)
                }

                // The summary text goes straight into its view, whether or not displaySerieInfo()
                // ran above.
                if (descriptionChanged && !TextUtils.isEmpty(activity.summaryText) && activity.summaryView != null) {
                    activity.summaryView.setText(activity.summaryText)
                }

                // A negative lastSelectedSeason means no season is selected, and then no season
                // data is requested.
                if (activity.lastSelectedSeason >= 0) {
                    activity.loadTmdbSeasonData(activity.lastSelectedSeason)
                }
            }

            // Code 19 puts the play button into an error state: resource error text, disabled, and
            // with both click and long-click listeners removed so it cannot start anything.
            19 -> {
                val activity = target as SerieDetailsActivity
                Log.e(
                    "SerieDetailsActivity",
                    "setupStartResumeButton (runOnUiThread Fallback) - Erreur, bouton désactivé."
                )
                val errorText = activity.getString(R.string.text_erreur)
                val playButton = payload as Button
                playButton.text = errorText
                playButton.setEnabled(false)
                playButton.setOnClickListener(null)
                playButton.setOnLongClickListener(null)
            }

            // Code 20 saves a series entity. A playlistId or userId of -1 is replaced with the
            // activity's value before update(). A failure is logged and not rethrown.
            20 -> {
                val updateTask = payload as SerieEntity?
                val task = target as SerieDetailsActivity
                try {
                    if (updateTask!!.playlistId == -1L) {
                        updateTask.playlistId = task.playlistId
                    }
                    if (updateTask.userId == -1L) {
                        updateTask.userId = task.userId
                    }
                    task.database.serieDao().update(updateTask)
                } catch (dbEx: Exception) {
                    Log.w("SerieDetailsActivity", "persistSerieUpdate: erreur update DB", dbEx)
                }
            }

            // Code 21 applies season enrichment to the episodes shown for one season. The local
            // named episodeId actually holds the season number, which is used as the key into
            // episodesMap, seasonLoadStates and the season image map.
            21 -> {
                val serieDetailsActivity = target as SerieDetailsActivity
                if (serieDetailsActivity.serie == null || serieDetailsActivity.isFinishing() || serieDetailsActivity.isDestroyed()) {
                    return
                }

                val refreshTask = payload as ApiResponse?
                val episodeId = refreshTask!!.seasonNumber
                // A negative season number, a missing map, or a season with no episodes ends the
                // branch with no change.
                if (episodeId < 0 || serieDetailsActivity.episodesMap == null) {
                    return
                }

                val episodesList = serieDetailsActivity.episodesMap.get(episodeId) as List<EpisodeEntity?>?
                if (episodesList == null || episodesList.isEmpty()) {
                    return
                }

                val enrichmentData = refreshTask.episodes
                val episodeImageDetail = refreshTask.seasonPoster
                val episodeOverview = refreshTask.seasonName
                // The response counts as useful when it has episode details, a season poster, or a
                // season name. If it has none of these, nothing is cached in seasonLoadStates and
                // nothing is redrawn.
                val hasOverview =
                    !enrichmentData.isEmpty() || !TextUtils.isEmpty(episodeImageDetail) || !TextUtils.isEmpty(
                        episodeOverview
                    )

                if (hasOverview) {
                    serieDetailsActivity.seasonLoadStates.put(episodeId, refreshTask)

                    if (serieDetailsActivity.seasonAdapter != null
                        && !TextUtils.isEmpty(episodeImageDetail)
                    ) {
                        serieDetailsActivity.seasonAdapter.seasonImages.put(episodeId, episodeImageDetail)
                    }

                    val updatedEpisodes: MutableList<EpisodeEntity?> =
                        ArrayList<EpisodeEntity?>()
                    val updatedEpisodeIndexes: MutableList<Int?> =
                        ArrayList<Int?>()

                    // Each episode is matched to its details by episodeNumber. A poster or
                    // subtitle is replaced only when the new value is non-empty and different. The
                    // list index of every changed episode is recorded so the adapter can be told
                    // exactly which rows changed.
                    for (i in episodesList.indices) {
                        val episodeEntity = episodesList.get(i)
                        if (episodeEntity == null) {
                            continue
                        }

                        val episodeKey = episodeEntity.episodeNumber
                        val episodeDetails = enrichmentData.get(episodeKey)
                        if (episodeDetails == null) {
                            continue
                        }

                        var episodeChanged = false
                        val posterUrlCandidate = episodeDetails.posterUrl
                        if (!TextUtils.isEmpty(posterUrlCandidate) && !TextUtils.equals(
                                posterUrlCandidate,
                                episodeEntity.getPosterUrl()
                            )
                        ) {
                            episodeEntity.setPosterUrl(posterUrlCandidate)
                            episodeChanged = true
                        }
                        val subtitleCandidate = episodeDetails.subtitle
                        if (!TextUtils.isEmpty(subtitleCandidate) && !TextUtils.equals(
                                subtitleCandidate,
                                episodeEntity.getSubtitle()
                            )
                        ) {
                            episodeEntity.setSubtitle(subtitleCandidate)
                            episodeChanged = true
                        }

                        if (episodeChanged) {
                            updatedEpisodes.add(episodeEntity)
                            updatedEpisodeIndexes.add(i)
                        }
                    }

                    // Changed episodes are saved together through code 22 on the activity's
                    // executor, so the database write stays off this path.
                    if (!updatedEpisodes.isEmpty() && serieDetailsActivity.database != null) {
                        serieDetailsActivity.executor.execute(
                            UiTaskRunner(serieDetailsActivity, updatedEpisodes, 22)
                        )
                    }

                    // Rows are redrawn only when the enriched season is the one on screen. Data
                    // for other seasons is only cached and saved.
                    if (serieDetailsActivity.lastSelectedSeason == episodeId) {
                        val episodesRecyclerView =
                            serieDetailsActivity.findViewById<RecyclerView>(R.id.rvEpisodes)
                        if (episodesRecyclerView != null
                            && episodesRecyclerView.getAdapter() is EpisodeAdapter
                        ) {
                            // The focused row is captured before any notify call, because
                            // notifying can rebind rows and move focus.
                            var focusedPosition = RecyclerView.NO_POSITION
                            if (serieDetailsActivity.getCurrentFocus() != null) {
                                val focusedView =
                                    episodesRecyclerView.findContainingItemView(serieDetailsActivity.getCurrentFocus()!!)
                                if (focusedView != null) {
                                    focusedPosition =
                                        episodesRecyclerView.getChildAdapterPosition(focusedView)
                                }
                            }

                            // The season poster falls back to the series cover when the response
                            // has none. An empty string is then turned into null, so the adapter
                            // comparison treats "" and null as the same value.
                            var finalSeasonTitle: String? =
                                if (TextUtils.isEmpty(episodeImageDetail)) serieDetailsActivity.serie?.cover else episodeImageDetail

                            val episodeAdapter =
                                episodesRecyclerView.getAdapter() as EpisodeAdapter
                            if (finalSeasonTitle != null && finalSeasonTitle.isEmpty()) {
                                finalSeasonTitle = null
                            }
                            var seasonTitleChanged = false
                            if (!Objects.equals(episodeAdapter.seasonPosterUrl, finalSeasonTitle)) {
                                episodeAdapter.seasonPosterUrl = finalSeasonTitle
                                seasonTitleChanged = true
                            }

                            // A changed season poster redraws every row, as many as episodesList
                            // holds. Otherwise only the recorded changed indexes are redrawn.
                            if (seasonTitleChanged) {
                                for (i in episodesList.indices) {
                                    episodeAdapter.notifyItemChanged(i)
                                }
                            } else {
                                for (updatedIndex in updatedEpisodeIndexes) {
                                    episodeAdapter.notifyItemChanged(updatedIndex!!)
                                }
                            }

                            val adapter = episodesRecyclerView.getAdapter()
                            // Focus is restored through a post, so it happens after the notifies
                            // are processed. A focused position past the end is clamped to 0:
                            // focus at 12 with 10 items goes back to row 0.
                            if (focusedPosition != RecyclerView.NO_POSITION && adapter != null) {
                                val itemCount = adapter.getItemCount()
                                if (itemCount != 0) {
                                    val position =
                                        if (focusedPosition < itemCount) focusedPosition else 0
                                    episodesRecyclerView.post(
                                        androidx.activity.o_2(
                                            serieDetailsActivity,
                                            episodesRecyclerView, position, 13
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Code 22 fills in a playlist or user id that is null or -1 from the activity, for
            // every episode. It then saves them all with one updateAll call; a failure anywhere is
            // logged and nothing is rethrown.
            22 -> {
                val episodesToUpdate = payload as MutableList<EpisodeEntity?>?
                val serieDetailsActivity = target as SerieDetailsActivity
                try {
                    for (episode in episodesToUpdate!!) {
                        val episodePlaylistId = episode!!.playlistId
                        if (episodePlaylistId == null || episodePlaylistId == -1L) {
                            episode.playlistId = serieDetailsActivity.playlistId
                        }
                        val episodeUserId = episode.userId
                        if (episodeUserId == null || episodeUserId == -1L) {
                            episode.userId = serieDetailsActivity.userId
                        }
                    }
                    serieDetailsActivity.database.episodeDao().updateAll(episodesToUpdate)
                } catch (dbEx: Exception) {
                    Log.w(
                        "SerieDetailsActivity",
                        "persistEpisodeTmdbEnrichment: erreur update DB",
                        dbEx
                    )
                }
            }

            // Code 23 passes the summary view and the buffer type to
            // SeriesSummaryScrollView.applySummaryText; both casts allow null.
            23 -> {
                SeriesSummaryScrollView.applySummaryText(
                    target as SeriesSummaryScrollView?,
                    payload as TextView.BufferType?
                )
            }

            // Code 24 reports a startup result with a null first argument and the payload string
            // as the second.
            24 -> {
                val activity = target as SplashActivity
                activity.handleStartupResult(null, payload as String?)
            }

            // Code 25 refreshes the service's database reference and commits the
            // database_initialized flag. The latch is counted down in finally, so a thread waiting
            // on it is released even when this work throws.
            25 -> {
                val instance2 = target as UpdateService
                val updateCompletionLatch = payload as CountDownLatch
                try {
                    // The service shares the app's single database instance, so the old
                    // reference is simply replaced and never closed here.
                    instance2.database = AppDatabase.getInstance(instance2.applicationContext)
                    val updateSharedPreferences =
                        instance2.getSharedPreferences(
                            "IPTVPrefs",
                            Context.MODE_PRIVATE
                        ).edit()
                    updateSharedPreferences.putBoolean("database_initialized", true)
                    UpdateService.commitPreferences(updateSharedPreferences)
                } catch (e: Exception) {
                } finally {
                    updateCompletionLatch.countDown()
                }
            }

            // Code 26 runs the age-rating lookup for the current media.
            26 -> {
                fetchSerieForPlayer()
            }

            // Code 27 starts playback of the payload film's streamId.
            27 -> {
                val activity = target as VideoPlayerActivity
                activity.startPlayback((payload as FilmEntity).streamId)
            }

            // Code 28 moves focus to the list's first row. Without a layout manager the list
            // itself takes focus. When row 0 is not laid out yet, one retry is posted as code 29
            // on the list's queue, with the layout manager as target.
            28 -> {
                val recyclerView = payload as RecyclerView
                val layoutManager = recyclerView.layoutManager
                if (layoutManager == null) {
                    recyclerView.requestFocus()
                } else {
                    val firstChild = layoutManager.findViewByPosition(0)
                    if (firstChild != null) {
                        firstChild.requestFocus()
                    } else {
                        recyclerView.post(UiTaskRunner(layoutManager, recyclerView, 29))
                    }
                }
            }

            else -> {
                // Code 29, and any other code without its own branch, is the single retry: it
                // focuses row 0 if it now exists, or otherwise the RecyclerView itself, with no
                // further reposting.
                val layoutManager = target as RecyclerView.LayoutManager
                val firstChild = layoutManager.findViewByPosition(0)
                if (firstChild != null) {
                    firstChild.requestFocus()
                } else {
                    (payload as RecyclerView).requestFocus()
                }
            }
        }
    }

    companion object {
        /**
         * Scans the list in order and returns the index of the first GroupEntity whose id matches.
         * Items of any other type are skipped, and a null list, an empty list or no match gives
         * NO_POSITION (-1).
         */
        private fun findPositionById(list: List<*>?, targetId: Long): Int {
            if (list == null || list.isEmpty()) return RecyclerView.NO_POSITION
            for (i in list.indices) {
                val item = list[i]
                if (item is GroupEntity && item.getId() == targetId) return i
            }
            return RecyclerView.NO_POSITION
        }

        /**
         * Always uses the long toast duration.
         */
        private fun showToast(context: Context, message: String) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
