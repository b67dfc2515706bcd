package app.ui

import android.content.Context
import android.util.Log
import app.net.ApiCredentials
import app.session.SessionManager2
import com.albevo.wave_iptv.UpdateService

/**
 * The service's own tasks, by kind: 0 automatic update and 1 manual update (load the active
 * playlist, then start), 2 stop the service, 5 load the id sets, 6 mark the database as used by
 * the service, 7 the update run itself.
 */
class ServiceStopTask(private val service: UpdateService, private val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0, 1 -> {
                loadActivePlaylist()
                service.startUpdate()
            }
            2 -> service.stopSelf()
            5 -> {
                val db = service.database ?: return
                val session = SessionManager2.getInstance(service.applicationContext)
                val userId = session.getUserId()
                val playlistId = session.getPlaylistId()
                try {
                    service.activeIds.addAll(db.filmDao().getStreamIds(userId, playlistId))
                    service.processedIds.addAll(db.filmDao().getStreamIdsWithoutTmdb(userId, playlistId))
                    service.loadedSerieIds.addAll(db.serieDao().getIds(userId, playlistId))
                } catch (e: Exception) {
                    Log.w("UpdateService", "Chargement des identifiants impossible", e)
                }
            }
            6 -> {
                val editor = service.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit()
                editor.putBoolean("db_in_use_by_service", true)
                UpdateService.commitPreferences(editor)
            }
            else -> {
                // An M3U playlist goes through the M3U import, an Xtream one through the API.
                val success = if (service.isM3uPlaylist) service.importPlaylist() else service.performUpdate()
                service.finishUpdate(success)
            }
        }
    }

    /**
     * Reads the session's playlist and gives the service what the update needs: Xtream
     * credentials for an "id" playlist, the M3U flag otherwise.
     */
    private fun loadActivePlaylist() {
        try {
            service.recoverDatabase()
            val db = service.database ?: return
            val playlistId = SessionManager2.getInstance(service.applicationContext).getPlaylistId()
            val playlist = db.playlistDao().getPlaylistById(playlistId) ?: return
            if ("id" == playlist.getType()) {
                service.isM3uPlaylist = false
                service.apiClient = ApiCredentials(playlist.getServerUrl(), playlist.getUsername(), playlist.getPassword())
            } else {
                service.isM3uPlaylist = true
                service.apiClient = null
            }
        } catch (e: Exception) {
            Log.e("UpdateService", "Chargement de la playlist active impossible", e)
        }
    }
}
