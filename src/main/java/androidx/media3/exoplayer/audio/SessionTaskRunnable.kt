/*
 * Bundles a type code, a target object and a long value into one Runnable for deferred work on
 * search screens, group lists, playlist editing, session state and program-guide cleanup. run()
 * switches on type, casts target to what that branch expects, and reads requestId as a search
 * request number, group id, playlist id or cutoff time. Search branches first check that requestId
 * is still the current request, so failures from an outdated search are dropped. Database branches
 * call DAOs directly. They hand results back through runOnUiThread, a handler post or
 * LiveData.postValue.
 */
package androidx.media3.exoplayer.audio

import android.text.TextUtils
import android.util.Log

import androidx.media3.exoplayer.source.preload.PreloadMediaSource
import androidx.recyclerview.widget.RecyclerView

import com.oscar.flix.R
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.GlobalSearchActivity
import com.albevo.wave_iptv.GroupListFragment
import com.albevo.wave_iptv.PlaylistManagementActivity
import com.albevo.wave_iptv.UpdateService
import com.albevo.wave_iptv.viewmodels.EditPlaylistViewModel

import app.ui.GroupItem
import app.ui.GroupListTask
import app.ui.UiTaskRunner
import app.ui.UiUpdateRunnable

import app.util.SearchOptimizer

import app.text.LogMessageBuilder
import app.session.SessionManager2

// Runs one of several deferred tasks keyed by a long id, selected by type.
class SessionTaskRunnable : Runnable {
    /**
     * Selects the branch in run(): types 2 and 4 to 9; any other value does nothing (callers
     * create types 5, 6, 7 and 9 only).
     */
    @JvmField val type: Int
    @JvmField val target: Any
    @JvmField val requestId: Long

    /**
     * The target must have the runtime type that the branch chosen by type casts it to.
     */
    constructor(target: Any, requestId: Long, type: Int) {
        this.type = type
        this.target = target
        this.requestId = requestId
    }

    /**
     * Builds the search-error case, with type fixed at 8.
     */
    constructor(target: SearchOptimizer, requestId: Long, exception: Exception) {
        this.type = 8
        this.target = target
        this.requestId = requestId
    }

    override fun run() {
        when (type) {
            2 -> {
                val target = target as GlobalSearchActivity
                val requestId = requestId

                // A request that is no longer current is ignored, so a late failure cannot reset
                // the state of a newer search.
                if (!target.isCurrentSearch(requestId)) return

                target.showToast(target.getString(R.string.text_erreur_lors_du_chargement_des_resultats))
                target.searchInProgress = false
                target.resultsAdapter.setLoading(false)
                target.hasMorePages = true
                target.resultsAdapter.isLoadingMore = false
            }

            
            4 -> {
                val targetFragment = this.target as GroupListFragment
                val groupId = this.requestId

                // A group id of -1 means no group to select, and then nothing is posted.
                if (groupId != -1L) {
                    val targetPosition = findGroupIndexById(groupId)

                    if (targetPosition == -1) {
                        return
                    }
                    // Posts GroupListTask kind 2 with the index found. For example, group id 57
                    // stored at items[3] posts position 3.
                    targetFragment.handler.post(GroupListTask(targetFragment, targetPosition, 2))
                }
            }
            
            5 -> {
                val targetActivity = this.target as PlaylistManagementActivity
                val playlistId = this.requestId

                // Looks the playlist up by id. Back on the UI thread it then runs UiTaskRunner
                // kind 8 with the playlist when one is found, and UiUpdateRunnable kind 2 when
                // none is.
                val playlist = targetActivity.userDao.findById(playlistId)

                if (playlist != null) {
                    targetActivity.runOnUiThread(UiTaskRunner(targetActivity, playlist, 8))
                } else {
                    targetActivity.runOnUiThread(UiUpdateRunnable(targetActivity, 2))
                }
            }
            
            6 -> {
                val targetService = this.target as UpdateService
                val cutoffTime = this.requestId

                try {
                    // Purges programs using cutoffTime and logs how many were deleted. A failure
                    // is logged and then rethrown, so it still reaches whoever runs this task.
                    val deleted = targetService.database!!.epgDao().purgePrograms(cutoffTime)
                    Log.d("UpdateService", "✅ Nettoyage EPG terminé : $deleted programmes supprimés (> 7 jours passés)")
                } catch (e: Exception) {
                    Log.e("UpdateService", "❌ Erreur lors du nettoyage EPG", e)
                    throw e
                }
            }

            7 -> {
                val p = target as SessionManager2
                // The ownership check applies only when both ids are set. If the playlist exists
                // but belongs to another user, an error is logged and the task returns with
                // nothing changed. A missing playlist passes this check and is handled further
                // down.
                val currentUserId = SessionManager2.readLongPref(p.prefs, "activeUserId")
                val playlistId = requestId
                val db1 = p.db

                // SÉCURITÉ: Verify Playlist Ownership
                if (currentUserId != -1L && playlistId != -1L) {
                    val playlist = db1.playlistDao().getPlaylistById(playlistId)
                    if (playlist != null && playlist.userOwnerId != currentUserId) {
                        Log.e("SessionManager", LogMessageBuilder.messageStart(playlistId, "ERREUR DE SÉCURITÉ: Tentative de définir la playlist ", " qui appartient à l'utilisateur ").append(playlist.userOwnerId).append(" alors que l'utilisateur actuel est ").append(currentUserId).toString())
                        return
                    }
                }

                // Mettre à jour en RAM et DB
                val userId1 = SessionManager2.readLongPref(p.prefs, "activeUserId")
                // The active user id is read again from prefs and copied into memory. When it is
                // set, it is also marked active in the user table.
                p.setActiveUserId(userId1)
                if (userId1 != -1L) db1.userDao().setActiveUser(userId1)

                // With no active user, the playlist is cleared. Otherwise the requested playlist
                // becomes active only if it exists and that user owns it; in every other case the
                // user's first playlist is selected. For example, user 5 with playlist 12 owned by
                // 5 makes 12 active, and playlist id -1 calls selectFirstPlaylist(5).
                if (userId1 == -1L) {
                    p.setActivePlaylistId(-1L)
                    Log.d("SessionManager", "UserID cible est NO_ID, donc pas de changement de playlist")
                } else if (playlistId != -1L) {
                    val playlist = db1.playlistDao().getPlaylistById(playlistId)
                    if (playlist != null && playlist.userOwnerId == userId1) {
                        db1.playlistDao().setActiveForUser(userId1, playlistId)
                        p.setActivePlaylistId(playlistId)
                    } else {
                        p.selectFirstPlaylist(userId1)
                    }
                } else {
                    p.selectFirstPlaylist(userId1)
                }

                // Both ids are read back from prefs, so the log shows the state that was actually
                // stored.
                Log.i("SessionManager", "setActivePlaylistId: Fin. Session -> User: " + SessionManager2.readLongPref(p.prefs, "activeUserId") + ", Playlist: " + SessionManager2.readLongPref(p.prefs, "activePlaylistId"))
            }

            8 -> {
                val optimizer = this.target as SearchOptimizer
                val requestId = this.requestId

                // Two staleness checks run in order: first the optimizer's generation, then the
                // activity's current search. A mismatch in either drops the error without updating
                // the UI.
                if (!optimizer.isGenerationCurrent(requestId)) return

                val listener = optimizer.listener
                val activity = listener.host as GlobalSearchActivity
                if (!activity.isCurrentSearch(requestId)) {
                    Log.d("GlobalSearchActivity", "Erreur ignorée car requête périmée (requestId=$requestId)")
                    return
                }

                activity.setLoadingVisible(false)
                activity.showToast(activity.getString(R.string.text_erreur_lors_de_la_recherche))
                activity.resultsAdapter.setLoading(false)
                activity.hasMorePages = true
                activity.searchInProgress = false
            }

            9 -> {
                val target = this.target as EditPlaylistViewModel
                val playlistId = this.requestId

                // These local references to the result, error and loading LiveData are used by the
                // error paths and the finally block.
                val playlist = target.playlistResult
                val error = target.errorMessage
                val loading = target.loading

                try {
                    var foundPlaylist = target.playlistDao.getPlaylistById(playlistId)
                    target.currentPlaylist = foundPlaylist

                    // When no playlist is found, a not-found message and a null result are posted.
                    // The finally block still posts loading as false.
                    if (foundPlaylist == null) {
                        error.postValue(target.appContext().getString(R.string.error_playlist_non_trouvee))
                        playlist.postValue(null)
                        return 
                    }

                    target.playlistLiveData.postValue(foundPlaylist)
                    target.nameLiveData.postValue(foundPlaylist.name)
                    // A null type is shown as "id".
                    target.typeLiveData.postValue(if (foundPlaylist.type == null) "id" else foundPlaylist.type)

                    var epgUrl = if (foundPlaylist.epgUrl == null) "" else foundPlaylist.epgUrl
                    // For an "id" playlist with no stored EPG URL, one is built from the server
                    // URL, username and password, but only when all three are non-empty. One
                    // trailing slash is removed from the server URL before "/xmltv.php" and the
                    // query are appended. Any exception here leaves epgUrl empty.
                    if (TextUtils.isEmpty(epgUrl) && "id".equals(foundPlaylist.type, ignoreCase = true)) {
                        try {
                            var serverUrl = foundPlaylist.serverUrl
                            val username = foundPlaylist.username
                            val pwd = foundPlaylist.password
                            if (!TextUtils.isEmpty(serverUrl) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(pwd)) {
                                if (serverUrl!!.endsWith("/")) {
                                    serverUrl = serverUrl.substring(0, serverUrl.length - 1)
                                }
                                epgUrl = "$serverUrl/xmltv.php?username=$username&password=$pwd"
                            }
                        } catch (ignored: Exception) {
                        }
                    }
                    target.epgUrlLiveData.postValue(epgUrl)

                    // Fields that the playlist's type does not use are posted as empty strings. An
                    // M3U playlist keeps its list URL in serverUrl, so that value fills the m3u
                    // field. A type that is neither "id" nor "M3U" leaves these fields unposted.
                    if ("id".equals(foundPlaylist.type, ignoreCase = true)) {
                        target.serverUrlLiveData.postValue(foundPlaylist.serverUrl)
                        target.usernameLiveData.postValue(foundPlaylist.username)
                        target.passwordLiveData.postValue(foundPlaylist.password)
                        target.m3uUrlLiveData.postValue("") 
                    } else if ("M3U".equals(foundPlaylist.type, ignoreCase = true)) {
                        target.m3uUrlLiveData.postValue(foundPlaylist.serverUrl)
                        
                        val m3uEpgUrl = if (foundPlaylist.epgUrl == null) "" else foundPlaylist.epgUrl
                        target.epgUrlLiveData.postValue(m3uEpgUrl)
                        
                        target.serverUrlLiveData.postValue("") 
                        target.usernameLiveData.postValue("") 
                        target.passwordLiveData.postValue("") 
                    }
                } catch (e: Exception) {
                    // Any exception during the load posts a generic loading error and a null
                    // result.
                    error.postValue(target.appContext().getString(R.string.error_chargement))
                    playlist.postValue(null)
                } finally {
                    // loading is cleared on every path, including the early return for a missing
                    // playlist.
                    loading.postValue(false)
                }
            }
            
        }
    }
    
    /**
     * Scans items in order and returns the index of the first GroupItem whose id matches. It
     * returns -1 when there is no match or the list is empty.
     */
    private fun findGroupIndexById(groupId: Long): Int {
        val groupListFragment = this.target as GroupListFragment
        for (i in groupListFragment.items.indices) {
            if ((groupListFragment.items[i] as GroupItem).id == groupId) {
                return i
            }
        }
        return -1
    }
    
}
