package app.ui

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.customgroups.MultiClickListener
import app.customgroups.ViewActionRunnable
import org.threeten.bp.LocalDate
import app.listener.ListenerAdapter
import app.net.FilmDetailsData
import app.session.SessionManager2
import app.util.TaggedDelegate
import com.google.android.material.textfield.TextInputEditText
import com.oscar.flix.R
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.ConnectionTestFragment
import com.albevo.wave_iptv.EditPlaylistActivity
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.FavoriteChannelsFragment
import com.albevo.wave_iptv.FilmDetailsActivity
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.GlobalSearchActivity
import com.albevo.wave_iptv.SerieEntity
import com.albevo.wave_iptv.entity.UserEntity
import java.util.Locale

/**
 * Runs one of several UI, cache or database actions chosen by kind. Each branch casts target and
 * payload to the types it expects, so a kind paired with the wrong objects throws
 * ClassCastException when run. A kind outside 0 to 26 does nothing. The class never switches
 * threads itself; whoever posts or executes it decides the thread, as branch 16 does when it hands
 * kind 18 to target.executor.
 */
class UiTask(val target: Any, val payload: Any?, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            // The payload runs only while the fragment is attached and still has a view. A
            // callback that arrives after the view is torn down is dropped instead of reaching a
            // missing view hierarchy.
            0 -> {
                val fragment = target as ConnectionTestFragment
                if (fragment.isAdded && fragment.view != null) {
                    (payload as Runnable).run()
                }
            }
            1 -> {
                target as EditPlaylistActivity
                payload as View
                (payload as? TextInputEditText)?.apply {
                    // Only a TextInputEditText gets a visible cursor and selected text. Any other
                    // View in the payload still receives the keyboard request below.
                    isCursorVisible = true
                    selectAll()
                }
                val imm = target.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imm?.let {
                    // showSoftInput returns false when the input method does not accept the
                    // request, for example when the view is not focused. In that case
                    // toggleSoftInput is used as a second attempt.
                    if (!it.showSoftInput(payload, 0)) {
                        it.toggleSoftInput(0, 0)
                    }
                }
                // The flag is set to true even if both keyboard calls had no effect, so it records
                // that a request was made rather than confirming the keyboard is on screen.
                target.keyboardVisible = true
            }
            2 -> {
                // The payload is an adapter position. findViewHolderForAdapterPosition returns
                // null when that row is not laid out yet, and then no view requests focus.
                payload as Int
                (target as RecyclerView).findViewHolderForAdapterPosition(payload)?.itemView?.requestFocus()
            }
            3 -> {
                target as EpgFragment
                payload as TextView
                // Requires currentChannel to be non-null, because both time reads use !!. The
                // channel name, by contrast, is read with safe casts and may be null when it
                // reaches EpgDetailUpdater.
                val timeText = target.formatTimeRange(target.currentChannel!!.startTime, target.currentChannel!!.endTime)
                val channelName = (target.currentChannel?.channel as Channel?)?.name
                // When the fragment has no activity, activity is null and the detail update is
                // skipped. runOnUiThread runs the updater at once if this is already the main
                // thread and queues it otherwise.
                target.activity?.runOnUiThread(
                    EpgDetailUpdater(
                        payload,
                        timeText,
                        target,
                        channelName,
                        2
                    )
                )
            }
            4 -> {
                target as EpgFragment
                payload as String
                // The extension at the bottom of the file accepts a null gridAdapter and then does
                // nothing.
                target.gridAdapter.setSelectedChannel(payload)
            }
            5 -> {
                val frag = target as EpgFragment
                val selectedDate = payload as LocalDate
                // The playing channel is synced from the cache first, so the grid refresh and
                // focus steps below read current state.
                frag.syncPlayingChannelFromCache()
                if (frag.viewMode == EpgAdapter2.GRID) {
                    val todayDate = LocalDate.now()
                    // Grid mode only. If the selected date is today, the grid is refreshed in
                    // place. For example, with the date set to yesterday, gridSynced is cleared,
                    // the current date moves to today and today's programs are loaded, so the grid
                    // snaps back to today.
                    if (selectedDate == todayDate) {
                        frag.updateGridView(false)
                    } else {
                        frag.gridSynced = false
                        frag.setCurrentDate(todayDate)
                        frag.loadProgramsForDate(todayDate)
                    }
                }

                // A retryCount of -1 means nothing is pending. Any other value is used once: it is
                // reset to -1 before setNowPlaying, so a later run of this branch does not repeat
                // the call.
                if (frag.retryCount != -1 && frag.currentProgram == null) {
                    // The pending count is passed as text in the channel-name argument, together
                    // with the "updateData" source tag and the current group and playlist ids.
                    val channelName = frag.retryCount.toString()
                    frag.retryCount = -1
                    val playlistId = frag.sessionManager.getPlaylistId()
                    frag.setNowPlaying(
                        channelName,
                        "updateData",
                        frag.selectedGroupId,
                        playlistId
                    )
                }

                frag.focusChannel("updateData")
                // With no current program, focus is restored from the cache unless a restore is
                // already pending with no channel change. In that one case the branch returns
                // early and the debug log below is not written.
                if (frag.currentProgram == null) {
                    if (!frag.focusRestorePending || frag.channelChangePending) {
                        frag.restoreFocusBasedOnCache()
                    } else {
                        return
                    }
                }

                // pendingFocus is logged as true whenever currentProgram is non-null at this
                // point.
                frag.logEpgDebug(
                    "updateEpgDataAndFocus:postUpdate",
                    "pendingFocus=" + (frag.currentProgram != null)
                )
            }
            // The payload must be a ProgramEntry; it is handed straight to onProgramSelected.
            6 -> {
                (target as EpgFragment).onProgramSelected(payload as ProgramEntry)
            }
            // A null payload is allowed. RecyclerView treats a null item animator as "no item
            // animations".
            7 -> {
                (target as RecyclerView).setItemAnimator(payload as RecyclerView.ItemAnimator?)
            }
            8 -> {
                val frag = target as FavoriteChannelsFragment
                // Clears and refills the existing channels list instead of assigning a new one, so
                // every holder of that list reference sees the new contents.
                val list = payload as MutableList<ChaineTVEntity>
                frag.channels.clear()
                frag.channels.addAll(list)
                // Focus position and edit mode are reset because the rows they referred to may no
                // longer exist.
                frag.focusedPosition = -1
                frag.editMode = false
                // refreshChannelIds runs before the adapter is notified, so whatever it derives
                // from channels is current when rows rebind.
                frag.refreshChannelIds()
                frag.channelAdapter.notifyDataSetChanged()
                // The follow-up task is queued on the list only when at least one channel is
                // present.
                if (frag.channels.isNotEmpty()) {
                    frag.channelList.post(androidx.activity.m_2(frag, 26))
                }
            }
            9 -> {
                payload as LoadCallback
                val channelManager = target as FavoriteRepository
                // This branch loads the favorite-channel cache for the current session. The
                // payload callback runs on every path: a cache hit, missing session ids, a
                // completed load, or a logged failure.
                val appContext = channelManager.context
                try {
                    val db = AppDatabase.getInstance(appContext)
                    val sessionManager = SessionManager2.getInstance(appContext)
                    val userId = sessionManager.getUserId()
                    val playlistId = sessionManager.getPlaylistId()
                    // This is a cache hit only when the channel flag is set and both ids match.
                    // For example, with user 5 and playlist 2 cached and the session now at user 5
                    // and playlist 3, the flag is true but the playlist differs, so the list is
                    // reloaded.
                    if (channelManager.channelsCacheLoaded && channelManager.cachedUserId == userId && channelManager.cachedPlaylistId == playlistId) {
                        payload.run()
                        return
                    }
                    channelManager.dropCachesOfOtherSession(userId, playlistId)
                    val favoriteChannels = channelManager.favoriteChannels
                    // -1 marks a missing user or playlist id. In that case the cache is left empty
                    // but still marked loaded for ids -1/-1, so a repeat call with the same
                    // missing ids is a cache hit.
                    if (userId != -1L && playlistId != -1L) {
                        favoriteChannels.clear()
                        // If the DAO throws here, the list has already been cleared, the flag
                        // keeps its old value, and the callback still runs after the error is
                        // logged.
                        val entities = db.chaineFavoriteDao().getFavoriteChannels(userId, playlistId)
                        favoriteChannels.addAll(entities)
                        channelManager.channelsCacheLoaded = true
                        channelManager.cachedUserId = userId
                        channelManager.cachedPlaylistId = playlistId
                        Log.d(
                            "FavoritesManager",
                            "[CACHE] Chaînes favorites chargées pour User=" + userId + ", Playlist=" + playlistId + ": " + favoriteChannels.size
                        )
                    } else {
                        favoriteChannels.clear()
                        channelManager.channelsCacheLoaded = true
                        channelManager.cachedUserId = -1L
                        channelManager.cachedPlaylistId = -1L
                        payload.run()
                        return
                    }
                } catch (e: Exception) {
                    Log.e("FavoritesManager", "Erreur lors du chargement du cache chaînes favorites", e)
                }
                payload.run()
            }
            10 -> {
                payload as LoadCallback
                // Same flow as kind 9, applied to favorite films. cachedUserId and
                // cachedPlaylistId are shared with the channel and series caches, so whichever
                // branch loads last sets the pair that the other two compare against.
                val channelManager = target as FavoriteRepository
                val appContext = channelManager.context
                try {
                    val db = AppDatabase.getInstance(appContext)
                    val sessionManager = SessionManager2.getInstance(appContext)
                    val userId = sessionManager.getUserId()
                    val playlistId = sessionManager.getPlaylistId()
                    // filmsCacheLoaded is tracked on its own, so a loaded channel cache does not
                    // count as a film-cache hit.
                    if (channelManager.filmsCacheLoaded && channelManager.cachedUserId == userId && channelManager.cachedPlaylistId == playlistId) {
                        payload.run()
                        return
                    }
                    channelManager.dropCachesOfOtherSession(userId, playlistId)
                    val favoriteFilms = channelManager.favoriteFilms
                    if (userId != -1L && playlistId != -1L) {
                        favoriteFilms.clear()
                        val entities = db.movieFavoriteDao().getFavoriteFilms(userId, playlistId)
                        favoriteFilms.addAll(entities)
                        channelManager.filmsCacheLoaded = true
                        channelManager.cachedUserId = userId
                        channelManager.cachedPlaylistId = playlistId
                        Log.d(
                            "FavoritesManager",
                            "[CACHE] Films favoris chargés pour User=" + userId + ", Playlist=" + playlistId + ": " + favoriteFilms.size
                        )
                    } else {
                        favoriteFilms.clear()
                        channelManager.filmsCacheLoaded = true
                        channelManager.cachedUserId = -1L
                        channelManager.cachedPlaylistId = -1L
                        payload.run()
                        return
                    }
                } catch (e: Exception) {
                    Log.e("FavoritesManager", "Erreur lors du chargement du cache films favoris", e)
                }
                payload.run()
            }
            11 -> {
                payload as LoadCallback
                // Same flow as kind 9, applied to favorite series, using seriesCacheLoaded and the
                // same shared user and playlist ids.
                val channelManager = target as FavoriteRepository
                val appContext = channelManager.context
                try {
                    val db = AppDatabase.getInstance(appContext)
                    val sessionManager = SessionManager2.getInstance(appContext)
                    val userId = sessionManager.getUserId()
                    val playlistId = sessionManager.getPlaylistId()
                    if (channelManager.seriesCacheLoaded && channelManager.cachedUserId == userId && channelManager.cachedPlaylistId == playlistId) {
                        payload.run()
                        return
                    }
                    channelManager.dropCachesOfOtherSession(userId, playlistId)
                    val favoriteSeries = channelManager.favoriteSeries
                    if (userId != -1L && playlistId != -1L) {
                        favoriteSeries.clear()
                        val entities = db.serieFavoriteDao().getFavoriteSeries(userId, playlistId)
                        favoriteSeries.addAll(entities)
                        channelManager.seriesCacheLoaded = true
                        channelManager.cachedUserId = userId
                        channelManager.cachedPlaylistId = playlistId
                        Log.d(
                            "FavoritesManager",
                            "[CACHE] Séries favorites chargées pour User=" + userId + ", Playlist=" + playlistId + ": " + favoriteSeries.size
                        )
                    } else {
                        favoriteSeries.clear()
                        channelManager.seriesCacheLoaded = true
                        channelManager.cachedUserId = -1L
                        channelManager.cachedPlaylistId = -1L
                        payload.run()
                        return
                    }
                } catch (e: Exception) {
                    Log.e("FavoritesManager", "Erreur lors du chargement du cache séries favorites", e)
                }
                payload.run()
            }
            12 -> {
                target as FilmDetailsActivity
                // The payload array must hold at least three slots. It is filled in place, so the
                // caller sees the three buttons afterwards. Any button missing from the layout
                // stays null and is skipped by the safe calls below.
                val focusables = payload as Array<View?>
                val btnWatch: View? = target.findViewById(R.id.btnWatchMovie)
                focusables[0] = btnWatch
                val btnTrailer: View? = target.findViewById(R.id.btnWatchTrailer)
                focusables[1] = btnTrailer
                val btnFavorite: View? = target.findViewById(R.id.btnFavorite)
                focusables[2] = btnFavorite
                // Every button found gets its own FocusStyler(4) listener. Only the watch button,
                // slot 0, also gets a long-click listener.
                for (index in 0 until 3) {
                    focusables[index]?.setOnFocusChangeListener(FocusStyler(4))
                }
                val primaryButton: View? = focusables[0]
                primaryButton?.setOnLongClickListener(FilmLongClickListener(target, 1))
            }
            13 -> {
                payload as View
                target as FilmDetailsActivity
                try {
                    // The rating text is parsed as a float. For "7.4", the value is above 0, so
                    // RatingBarAnimator receives 3.7 and 7.4. For "0" or a negative value,
                    // ViewActionRunnable(payload, 1) is posted. Text that does not parse, such as
                    // "N/A", posts ViewActionRunnable(payload, 2).
                    val rating = target.rating.toFloat()
                    if (rating <= 0.0f) {
                        target.mainHandler.post(ViewActionRunnable(payload, 1))
                    } else {
                        target.mainHandler.post(RatingBarAnimator(target, (rating / 2.0f).toFloat(), rating, payload))
                    }
                } catch (e: NumberFormatException) {
                    target.mainHandler.post(ViewActionRunnable(payload, 2))
                }
            }
            14 -> {
                target as FilmDetailsActivity
                // No toast is shown once the activity is finishing. The throwable's message may be
                // null and is passed to the string format as it is.
                if (!target.isFinishing) {
                    Toast.makeText(target, target.getString(R.string.toast_error_loading_state, (payload as Throwable).message), Toast.LENGTH_LONG).show()
                }
            }
            15 -> {
                target as FilmDetailsActivity
                val releaseDate = payload as String
                Log.d("FilmDetailsActivity", "displayFilmDetails - Affichage Date: '$releaseDate' -> Visibilité: VISIBLE")
                // The date text is shown exactly as received, with no reformatting, and the view
                // is made visible.
                target.releaseDateView.setText(releaseDate)
                target.releaseDateView.setVisibility(View.VISIBLE)
            }
            16 -> {
                target as FilmDetailsActivity
                // Nothing is applied without a film, or once the activity is finishing or
                // destroyed. This matters because the details may arrive after the screen has
                // closed.
                if (target.film != null && !target.isFinishing && !target.isDestroyed) {
                    val data = payload as FilmDetailsData

                    // Extract logo data
                    if (!TextUtils.isEmpty(data.logoUrl) && TextUtils.isEmpty(target.tmdbLogoUrl)) {
                        val logoUrl = data.logoUrl
                        target.tmdbLogoUrl = logoUrl
                        // The first logo wins, because a logo already held in tmdbLogoUrl blocks
                        // this block. While Glide loads, the logo view is cleared and set
                        // INVISIBLE, which keeps its layout space, and the text title is shown
                        // fully opaque so a title is on screen in the meantime.
                        if (target.titleLogoImage != null) {
                            target.titleLogoImage.setContentDescription(target.filmTitle)
                            target.titleLogoImage.setImageDrawable(null)
                            target.titleLogoImage.setVisibility(View.INVISIBLE)
                            if (target.titleView != null) {
                                target.titleView.setVisibility(View.VISIBLE)
                                target.titleView.setAlpha(1.0f)
                            }
                            target.titleLogoImage.post(FilmDetailsTask(target, 10))
                            // The full disk-cache strategy is used with a 150 ms cross-fade.
                            // LogoLoadListener is given the same URL so it can tell which request
                            // finished.
                            com.bumptech.glide.Glide.with(target).load(logoUrl)
                                .fitCenter()
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(150))
                                .listener(LogoLoadListener(target, logoUrl))
                                .into(target.titleLogoImage)
                        }
                    }

                    val filmEntity = target.film
                    var fieldsUpdated = false

                    // The merge fills only blank entity fields and never overwrites an existing
                    // value. For example, an empty plot together with a non-empty overview sets
                    // plot and marks fieldsUpdated.
                    if (FilmDetailsActivity.isBlankText(filmEntity.backdropUrl) && !TextUtils.isEmpty(data.backdropUrl)) {
                        filmEntity.backdropUrl = data.backdropUrl
                        fieldsUpdated = true
                    }
                    if (FilmDetailsActivity.isBlankText(filmEntity.plot) && !TextUtils.isEmpty(data.overview)) {
                        filmEntity.plot = data.overview
                        fieldsUpdated = true
                    }
                    if (FilmDetailsActivity.isBlankText(filmEntity.releaseDate) && !TextUtils.isEmpty(data.releaseDate)) {
                        filmEntity.releaseDate = data.releaseDate
                        fieldsUpdated = true
                    }
                    if (FilmDetailsActivity.isBlankText(filmEntity.rating) && data.rating != null) {
                        // Any non-null rating, including 0.0, fills a blank entity rating.
                        // Locale.US keeps a dot as the decimal separator on every device, so 7.456
                        // becomes "7.5", which the toFloat parse in kind 13 can read.
                        filmEntity.rating = String.format(Locale.US, "%.1f", data.rating)
                        fieldsUpdated = true
                    }
                    if (FilmDetailsActivity.isBlankText(filmEntity.genre) && !TextUtils.isEmpty(data.genres)) {
                        filmEntity.genre = data.genres
                        fieldsUpdated = true
                    }
                    if (FilmDetailsActivity.isBlankText(filmEntity.director) && !TextUtils.isEmpty(data.director)) {
                        filmEntity.director = data.director
                        fieldsUpdated = true
                    }
                    if (FilmDetailsActivity.isBlankText(filmEntity.cast) && !TextUtils.isEmpty(data.cast)) {
                        filmEntity.cast = data.cast
                        fieldsUpdated = true
                    }
                    // Any non-null runtime fills a blank duration. The tmdbDuration step below
                    // additionally requires a runtime above 0.
                    if (FilmDetailsActivity.isBlankText(filmEntity.duration) && data.runtime != null) {
                        filmEntity.duration = FilmDetailsActivity.formatMinutes(data.runtime)
                        fieldsUpdated = true
                    }

                    // The film is saved only when a field was filled and the activity has a
                    // database. persist is the same object that was just modified, and kind 18
                    // writes it on the executor, off this thread.
                    if (fieldsUpdated) {
                        val persist = target.film
                        if (target.database != null) {
                            target.executor.execute(UiTask(target, persist, 18))
                        }
                    }

                    var ratingChanged = false

                    // A rating counts as changed only if it is above 0 and its one-decimal text
                    // differs from the stored tmdbRating. For example, 8.0 against a stored "8.0"
                    // is not a change.
                    val tmdbRatingVal = if (data.rating != null && data.rating > 0.0) String.format(Locale.US, "%.1f", data.rating) else null
                    if (tmdbRatingVal != null && !TextUtils.equals(tmdbRatingVal, target.tmdbRating)) {
                        target.tmdbRating = tmdbRatingVal
                        ratingChanged = true
                    }

                    var backdropChanged = false
                    // For the backdrop and each detail below, only a non-empty value that differs
                    // from the stored copy counts as a change, so repeated identical responses
                    // cause no redraw.
                    if (!TextUtils.isEmpty(data.backdropUrl) && !TextUtils.equals(data.backdropUrl, target.tmdbBackdropUrl)) {
                        target.tmdbBackdropUrl = data.backdropUrl
                        backdropChanged = true
                    }

                    var detailsChanged = false
                    if (!TextUtils.isEmpty(data.overview) && !TextUtils.equals(data.overview, target.tmdbSummary)) {
                        target.tmdbSummary = data.overview
                        detailsChanged = true
                    }
                    if (!TextUtils.isEmpty(data.releaseDate) && !TextUtils.equals(data.releaseDate, target.tmdbReleaseDate)) {
                        target.tmdbReleaseDate = data.releaseDate
                        detailsChanged = true
                    }
                    if (!TextUtils.isEmpty(data.genres) && !TextUtils.equals(data.genres, target.tmdbGenres)) {
                        target.tmdbGenres = data.genres
                        detailsChanged = true
                    }
                    if (!TextUtils.isEmpty(data.director) && !TextUtils.equals(data.director, target.tmdbDirector)) {
                        target.tmdbDirector = data.director
                        detailsChanged = true
                    }
                    if (!TextUtils.isEmpty(data.cast) && !TextUtils.equals(data.cast, target.tmdbCast)) {
                        target.tmdbCast = data.cast
                        detailsChanged = true
                    }
                    if (data.runtime != null && data.runtime > 0) {
                        val formatDuration = FilmDetailsActivity.formatMinutes(data.runtime)
                        if (!TextUtils.equals(formatDuration, target.tmdbDuration)) {
                            target.tmdbDuration = formatDuration
                            detailsChanged = true
                        }
                    }

                    // A trailer key is used only when the activity has no source yet, so an
                    // existing source is never replaced. The key is turned into a video-page URL,
                    // and the trailer button is shown and wired only if it exists.
                    if (!TextUtils.isEmpty(data.trailerKey)) {
                        val currentSourceId = target.sourceId
                        if (currentSourceId == null || currentSourceId.isEmpty()) {
                            val sourceId = "https://www.youtube.com/watch?v=" + data.trailerKey
                            target.sourceId = sourceId
                            if (target.trailerButton != null) {
                                target.trailerButton.setVisibility(View.VISIBLE)
                                target.trailerButton.setOnClickListener(MultiClickListener(target, sourceId, 16))
                            }
                        }
                    }

                    // Only the second value of the returned pair is read. It is one of the two
                    // triggers for reloading the backdrop below.
                    val reloadMetadata = target.applyFilmEntity(target.film)

                    // The details are redrawn on any change, or when a refresh was flagged as
                    // pending, even if nothing changed.
                    if (fieldsUpdated || ratingChanged || detailsChanged || target.pendingTmdbRefresh) {
                        target.displayFilmDetails()
                    }

                    // The backdrop is reloaded when it changed or when applyFilmEntity reported
                    // it. Otherwise, during a pending refresh with no backdrop from the details
                    // service but a non-empty backdropUrl, that URL goes through loadPosterImage
                    // instead.
                    if ((reloadMetadata.second || backdropChanged) && !TextUtils.isEmpty(target.backdropUrl)) {
                        target.loadBackdrop(target.backdropUrl)
                    } else if (target.pendingTmdbRefresh && TextUtils.isEmpty(target.tmdbBackdropUrl) && !TextUtils.isEmpty(target.backdropUrl)) {
                        target.loadPosterImage(target.backdropUrl)
                    }

                    // The pending flag is cleared last, so the forced redraw and the poster
                    // fallback happen only once per request.
                    if (target.pendingTmdbRefresh) {
                        target.pendingTmdbRefresh = false
                    }
                }
            }
            17 -> {
                target as FilmDetailsActivity
                Toast.makeText(target, target.getString(R.string.toast_error_updating_favorites), Toast.LENGTH_SHORT).show()
                // The payload may be null; Log.e then writes the message without a stack trace.
                Log.e("FilmDetailsActivity", "Erreur lors de la mise à jour des favoris", payload as Exception?)
            }
            18 -> {
                payload as FilmEntity
                target as FilmDetailsActivity
                try {
                    // A failed update is logged as a warning and not rethrown, so the in-memory
                    // film keeps its merged values even when the row is not saved.
                    target.database.filmDao().update(payload)
                } catch (e: Exception) {
                    Log.w("FilmDetailsActivity", "persistFilmUpdate: échec de la mise à jour du film", e)
                }
            }
            19 -> {
                val frag = target as FilmsActivity
                val result = payload as PagedListState
                // Reports the loaded category to the adapter using the activity's selectedIndex2
                // together with the id of the result.
                frag.categoryAdapter.onCategoryLoaded(frag.selectedIndex2, result.id)
            }
            20 -> {
                target as FilmsActivity
                // Finishing and destroyed are checked again after the null check, and missing
                // profile views also end the branch, so a late user lookup does not touch released
                // views.
                if (!target.isFinishing && !target.isDestroyed) {
                    val user = payload as UserEntity?
                    if (user != null) {
                        if (target.isFinishing || target.isDestroyed) return
                        if (target.profileNameText == null || target.posterImage == null) return
                        target.profileNameText.text = user.getName()
                        // Every path below uses the same options: the placeholder while loading
                        // and on error, plus a circular crop.
                        val options = com.bumptech.glide.request.RequestOptions()
                            .placeholder(R.drawable.ic_profile_placeholder)
                            .error(R.drawable.ic_profile_placeholder)
                            .circleCrop()

                        val avatarName = user.getAvatar()
                        if (avatarName != null && !avatarName.isEmpty()) {
                            try {
                                // The avatar is stored as a drawable resource name and resolved
                                // with getIdentifier. A name with no matching drawable gives 0,
                                // and a lookup exception is caught; both show the placeholder.
                                val resId = target.getResources().getIdentifier(avatarName, "drawable", target.getPackageName())
                                if (resId != 0) {
                                    com.bumptech.glide.Glide.with(target).load(resId)
                                        .apply(options)
                                        .into(target.posterImage)
                                } else {
                                    com.bumptech.glide.Glide.with(target).load(R.drawable.ic_profile_placeholder)
                                        .apply(options)
                                        .into(target.posterImage)
                                }
                            } catch (e: Exception) {
                                com.bumptech.glide.Glide.with(target).load(R.drawable.ic_profile_placeholder)
                                    .apply(options)
                                    .into(target.posterImage)
                            }
                        } else {
                            com.bumptech.glide.Glide.with(target).load(R.drawable.ic_profile_placeholder)
                                .apply(options)
                                .into(target.posterImage)
                        }
                    } else {
                        // A null user resets the profile area to the placeholder state.
                        target.resetProfilePlaceholder()
                    }
                }
            }
            21 -> {
                (target as AppDatabase).filmDao().update(payload as FilmEntity)
            }
            22 -> {
                (target as AppDatabase).serieDao().update(payload as SerieEntity)
            }
            23 -> {
                val f = target as TaggedDelegate
                // The activity is reached through the delegate's target. This branch only logs
                // whether the current focus is exactly the payload view, compared by reference; it
                // changes nothing.
                val filmsActivity = f.target as FilmsActivity
                val currentFocus = filmsActivity.getCurrentFocus()
                if (currentFocus != null) {
                    val isTarget = currentFocus === payload
                    val tag = "FilmsActivity"
                    Log.d(
                        tag,
                        "🎯 VÉRIFICATION FOCUS 100ms après - Focus actuel: " + currentFocus.javaClass.simpleName + ", ID: " + currentFocus.getId() + ", Est la cible?: " + (isTarget)
                    )
                    currentFocus.getId()
                }
            }
            24 -> {
                val gsa = target as GlobalSearchActivity
                // Nothing happens once the activity is finishing. The button is clicked before
                // voice search is considered, so the click's effects come first.
                if (!gsa.isFinishing) {
                    val btn = payload as View
                    btn.performClick()
                    gsa.maybeStartVoiceSearch()
                }
            }
            25 -> {
                // A negative search-mode code is clamped to 0, so -1 focuses the first row. When
                // that row has no view holder yet, the list itself takes focus.
                val targetPosition = Math.max(0, (target as GlobalSearchActivity).getSearchModeCode())
                val sList = payload as RecyclerView
                val vh = sList.findViewHolderForAdapterPosition(targetPosition)
                if (vh != null) {
                    vh.itemView.requestFocus()
                } else {
                    sList.requestFocus()
                }
            }
            26 -> {
                val gsa = (target as ListenerAdapter).target as GlobalSearchActivity
                val q = payload as String
                // A new search starts unless the same query is already running. For example, when
                // q equals lastQuery and searchInProgress is true, nothing is started.
                if (q != gsa.lastQuery || !gsa.searchInProgress) {
                    gsa.startSearch(q)
                }
                // The pending focus task is cleared on both paths, whether or not a search was
                // started.
                gsa.pendingFocusTask = null
            }
        }
    }
}

/** Marks the channel with this key as the playing one and repaints the guide's channel rows; no adapter, nothing. */
private fun GridAdapter?.setSelectedChannel(channelKey: String) {
    val adapter = this ?: return
    (adapter.programGuideHolder as? EpgFragment)?.channelId = channelKey
    adapter.updateChannelBackgrounds()
}
