package com.albevo.wave_iptv

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import androidx.core.app.u_2
import app.broadcast.BroadcastSender
import app.listener.ProgressListener
import app.net.ApiCredentials
import app.session.SessionManager2
import app.ui.CallbackHelper
import app.util.AppUtils
import app.util.DateUtils
import app.util.HttpFetch
import app.util.ThreadUtils
import com.oscar.flix.R
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CompletionException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipException

class UpdateService : Service() {
    @Volatile var database: AppDatabase? = null
    var apiClient: ApiCredentials? = null
    val binder = CallbackHelper(this)

    var updating: Boolean = false
    var cancelled2: Boolean = false
    val workerPool: ExecutorService = Executors.newFixedThreadPool(3)
    var scheduler2: ExecutorService = Executors.newSingleThreadExecutor()
    val activeIds = HashSet<Any>()
    val processedIds = HashSet<Any>()
    val loadedSerieIds = HashSet<Any>()
    val entryMap = ConcurrentHashMap<Any, Any>()
    @Volatile var stopRequested: Boolean = false
    val cache: ConcurrentHashMap<Any, Any>
    val seriesCache: HashMap<Any, Any>
    val epgCache: HashMap<Any, Any>
    val cache2: HashMap<Any, Any>
    var count: Int = 0
    var time: Long = 0L
    val listeners: ArrayList<ProgressListener>

        /**
         * Empties all in-memory id sets and caches, then blocks the calling thread for 500 ms. Any
         * exception is swallowed.
         */
        fun clearCaches(): Unit {
        try {
            cache.clear()
            activeIds.clear()
            processedIds.clear()
            loadedSerieIds.clear()
            seriesCache.clear()
            epgCache.clear()
            cache2.clear()

            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                // Keep the interrupt status so the caller can still see it.
                Thread.currentThread().interrupt()
            }
        } catch (e: Exception) {
        }
    }

        fun cleanOldEpg(): Unit {
        try {
            Log.d("UpdateService", "🧹 Début du nettoyage EPG - suppression des programmes > 7 jours passés")

            recoverDatabase()

            // Obtenir la playlist active
            val sessionManager = SessionManager2.getInstance(this)
            val currentPlaylistId = sessionManager.getActivePlaylistId()

            // -1 means no active playlist, so no cleanup is done.
            if (currentPlaylistId == -1L) {
                Log.w("UpdateService", "Pas de playlist active pour le nettoyage EPG")
                return
            }

            // Does nothing when database is null.
            database?.execute(androidx.media3.exoplayer.audio.c_2(this, currentPlaylistId, 6))
        } catch (e: Exception) {
            Log.e("UpdateService", "❌ Erreur lors du nettoyage EPG (non critique)", e)
            // L'erreur n'est pas critique, on continue
        }
    }

        /**
         * Always reports success=false, in both the broadcast and the listener callbacks.
         */
        fun completeUpdate(message: String?): Unit {
        try {
            // Flags are cleared first, so the service is no longer marked as updating even if a
            // later step throws.
            updating = false
            stopRequested = false

            val prefs =
                getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            commitPreferences(
                prefs.edit()
                    .putBoolean("is_updating", false)
                    .putString("last_update_status", message)
                    .putInt("last_update_progress", 0)
            )

            val completeIntent = Intent("com.albevo.wave_iptv.UPDATE_COMPLETE")
            completeIntent.putExtra("success", false)
            completeIntent.putExtra("message", message)
            BroadcastSender.getInstance(this).sendBroadcast(completeIntent)

            // Iterate over a copy so a listener that adds or removes listeners during its callback
            // cannot disturb the loop.
            val listenersCopy: MutableList<ProgressListener> =
                ArrayList<ProgressListener>(listeners)
            for (listener in listenersCopy) {
                if (listener != null) {
                    // A failing listener is logged and the remaining listeners are still notified.
                    try {
                        listener.onComplete(message, false)
                    } catch (e: Exception) {
                        Log.w("UpdateService", "Erreur lors de la notification du callback", e)
                    }
                }
            }

            Log.d("UpdateService", "Mise à jour terminée - Succès: false, Message: " + message)
        } catch (e: Exception) {
            Log.e("UpdateService", "❌ Erreur dans completeUpdate", e)
            // Fallback if anything above threw: clear the updating flag and persisted state again,
            // then broadcast an error status.
            try {
                updating = false
                val prefs =
                    getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
                commitPreferences(
                    prefs.edit().putBoolean("is_updating", false)
                )
                broadcastStatus(0, getString(R.string.update_error_finalization))
            } catch (e2: Exception) {
                Log.e("UpdateService", "❌ Erreur critique dans completeUpdate", e2)
            }
        }
    }

        /**
         * obj must be non-null and contain stream_id and name; otherwise this throws. Optional
         * fields default to empty strings or 0.
         */
        fun parseChannel(
        obj: JSONObject?,
        userId: Long,
        playlistId: Long,
        groupId: Long?,
        index: Int
    ): ChaineTVEntity {
        val channel = ChaineTVEntity()
        channel.channelId = obj!!.getInt("stream_id").toLong()
        channel.startTime = userId
        channel.endTime = playlistId
        channel.setName(obj.getString("name"))

        // A failed lookup leaves an empty program title instead of failing the whole channel.
        try {
            channel.programTitle = apiClient!!.getLiveStreamUrl(obj.getInt("stream_id"))
        } catch (e: Exception) {
            channel.programTitle = ""
        }

        channel.setStreamUrl(obj.optString("stream_icon", ""))
        channel.setTvgId(obj.optString("epg_channel_id", ""))
        channel.setLogo(obj.optString("category_id", ""))
        channel.playlistId = groupId
        channel.mediaType = obj.optInt("tv_archive", 0)
        channel.number = obj.optInt("tv_archive_duration", 0)

        // When added parses to 0, last_modified is used instead.
        val added = DateUtils.parseTimestamp(obj.optString("added", ""))
        channel.position = if (added == 0) DateUtils.parseTimestamp(obj.optString("last_modified", "")) else added
        channel.setTvgId(obj.optString("epg_channel_id", ""))

        channel.playlistId = groupId
        channel.sortKey = index
        channel.groupId = null

        Log.v(
            "UpdateService", "Chaine créée (UpdateService): id=" + channel.channelId +
                    ", nom=" + channel.name +
                    ", userId=" + channel.startTime +
                    ", playlistId=" + channel.endTime +
                    ", groupId=" + channel.playlistId +
                    ", originalOrder=" + channel.sortKey
        )
        return channel
    }

        @Throws(JSONException::class)
        fun parseFilm(
        obj: JSONObject?,
        userId: Long,
        playlistId: Long,
        groupId: Long?
    ): FilmEntity {
        val film: FilmEntity = FilmEntity()
        film.streamId = obj!!.getInt("stream_id")
        film.userId = userId
        film.playlistId = playlistId
        film.title = obj.getString("name")
        film.plot = obj.optString("description", "")
        try {
            film.streamHash = apiClient!!.getVodStreamUrl(obj.getInt("stream_id"))
        } catch (e: Exception) {
            film.streamHash = ""
        }
        film.logo = obj.optString("stream_icon", "")
        film.rating = obj.optString("rating", "0")
        film.categoryId = obj.optString("category_id", "")

        // Order comes from the group. 9999 is used when no group is found for groupId.
        val group = database!!.groupDao().findGroupById(groupId)
        if (group != null) {
            film.order = group.getOrder()
        } else {
            film.order = 9999
        }
        val added = DateUtils.parseTimestamp(obj.optString("added", ""))
        film.addedTime = if (added == 0) DateUtils.parseTimestamp(obj.optString("last_modified", "")) else added
        film.containerExtension = obj.optString("container_extension", "")
        // The TMDB id is set only when one is found and non-empty.
        val tmdbId = AppUtils.extractTmdbId(obj)
        if (!TextUtils.isEmpty(tmdbId)) {
            film.setTmdbId(tmdbId)
        }

        film.groupId = groupId
        return film
    }

        @Throws(JSONException::class)
        fun parseSeries(
        obj: JSONObject?,
        userId: Long,
        playlistId: Long,
        groupId: Long?
    ): SerieEntity {
        val series = SerieEntity()
        series.seriesId = obj!!.getInt("series_id").toLong()
        series.userId = userId
        series.playlistId = playlistId
        series.title = obj.getString("name")
        series.originalName = obj.getString("name")
        series.plot = obj.optString("plot", "")
        series.cover = obj.optString("cover", "")
        // Built from the client's baseUrl, username, password and series_id. Any failure,
        // including a null apiClient, yields an empty string.
        series.streamUrl =
            if (obj.has("series_id")) try {
                val client = apiClient!!
                val seriesNum = obj.getInt("series_id")
                "${client.baseUrl}/series/${client.username}/${client.password}/${seriesNum}.mp4"
            } catch (e: Exception) {
                ""
            } else ""
        series.categoryId = obj.optString("category_id", "")
        val group = database!!.groupDao().findGroupById(groupId)
        if (group != null) {
            series.groupOrder = group.getOrder()
        } else {
            series.groupOrder = 9999
        }
        series.rating = obj.optString("rating", "0")
        series.releaseDate = obj.optString("releaseDate", "")
        series.cast = obj.optString("cast", "")
        series.director = obj.optString("director", "")
        series.genre = obj.optString("genre", "")

        // Reverse priority from films: last_modified first, and added only when last_modified
        // parses to 0.
        val lastModified = DateUtils.parseTimestamp(obj.optString("last_modified", ""))
        series.lastModified = if (lastModified == 0) DateUtils.parseTimestamp(obj.optString("added", "")) else lastModified
        series.trailerUrl = obj.optString("youtube_trailer", "")
        val tmdbId = AppUtils.extractTmdbId(obj)
        if (!TextUtils.isEmpty(tmdbId)) {
            series.setTmdbId(tmdbId)
        }
        // Only the first backdrop path is kept.
        val backdropPaths = obj.optJSONArray("backdrop_path")
        if (backdropPaths != null && backdropPaths.length() > 0) {
            series.backdropPath = backdropPaths.getString(0)
        }
        series.groupId = groupId
        // Null fields become empty strings, so the entity never carries null in these fields. That
        // includes network, status and language, which are never read from the JSON here.
        if (series.title == null) series.title = ""
        if (series.originalName == null) series.originalName = series.title
        if (series.plot == null) series.plot = ""
        if (series.cover == null) series.cover = ""
        if (series.streamUrl == null) series.streamUrl = ""
        if (series.rating == null) series.rating = ""
        if (series.network == null) series.network = ""
        if (series.status == null) series.status = ""
        if (series.backdropPath == null) series.backdropPath = ""
        if (series.trailerUrl == null) series.trailerUrl = ""
        if (series.tmdbId == null) series.tmdbId = ""


        if (series.categoryId == null) series.categoryId = ""

        if (series.genre == null) series.genre = ""
        if (series.releaseDate == null) series.releaseDate = ""
        if (series.cast == null) series.cast = ""
        if (series.director == null) series.director = ""
        if (series.language == null) series.language = ""
        val cat = series.resolveCategory()
        // "Outros" is the fallback when no category can be resolved.
        series.category = if (cat != null) cat else "Outros"
        return series
    }

        fun buildNotification(message: String): Notification {
        val notifIntent: Intent? = Intent(this, MainActivity::class.java)
        val pendingIntent =
            PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_IMMUTABLE)

        val builder = u_2(this, "update_service_channel")
        builder.e = u_2.c(getString(R.string.update_service_title))
        builder.f = u_2.c(message)
        builder.C.icon = R.drawable.ic_sync
        builder.g = pendingIntent
        return builder.b()
    }



        fun downloadEpg(
        outputFile: File,
        context: UpdateService,
        isCustomEpg: Boolean,
        epgUrl: String
    ) {
        val maxAttempts = 3
        var lastError: IOException? = null
        var enableContentCompression = true

        // At most three attempts, each starting from an empty output file.
        for (attempt in 1..maxAttempts) {
            // A stop request before an attempt starts aborts instead of opening a new stream.
            if (!shouldContinueUpdate2()) {
                throw InterruptedIOException("EPG download cancelled")
            }

            // Reset per attempt and used only for progress and log messages.
            var totalRead = 0L
            try {
                val rawStream = openEpgStream(epgUrl, isCustomEpg, enableContentCompression)
                    ?: throw IOException("Flux EPG null")
                // Each stream is closed by use, even on cancellation or error. The file is opened
                // with append=false, so every retry overwrites any partial output from an earlier
                // attempt.
                rawStream.use { openedRawStream ->
                    HttpFetch.unwrapGzipLayers(openedRawStream, "UpdateService").use { source ->
                        BufferedInputStream(source, 64 * 1024).use { input ->
                            FileOutputStream(outputFile, false).use { fileOutput ->
                                BufferedOutputStream(fileOutput, 64 * 1024).use { output ->
                                    val buffer2 = ByteArray(16 * 1024)
                                    var bytesRead: Int
                                    var lastUiUpdateTs = SystemClock.elapsedRealtime()

                                    // Cancellation is checked after every read of up to 16 KiB, so
                                    // a stop request ends the download with an
                                    // InterruptedIOException.
                                    while (input.read(buffer2).also { bytesRead = it } != -1) {
                                        if (!shouldContinueUpdate2()) {
                                            throw InterruptedIOException("EPG download cancelled")
                                        }

                                        output.write(buffer2, 0, bytesRead)
                                        totalRead += bytesRead

                                        val nowTs = SystemClock.elapsedRealtime()
                                        // Progress is broadcast at most about every 500 ms.
                                        // Integer division truncates, so 5,500,000 bytes reports 5
                                        // MB.
                                        if (nowTs - lastUiUpdateTs > 500) {
                                            val downloadedMb = (totalRead / (1024 * 1024)).toInt()
                                            broadcastStatus(
                                                82,
                                                context.getString(
                                                    R.string.update_epg_download_progress,
                                                    downloadedMb
                                                )
                                            )
                                            ThreadUtils.checkpoint()
                                            lastUiUpdateTs = nowTs
                                        }
                                    }
                                    output.flush()
                                }
                            }
                        }
                    }
                }

                // Math.max makes a file under 1 MB log as 1 MB rather than 0.
                Log.d(
                    "UpdateService",
                    "📥 Téléchargement EPG complet en ${Math.max(1L, totalRead / (1024 * 1024))} MB"
                )
                return
            } catch (e: Exception) {
                // Strip ExecutionException and CompletionException wrappers to classify the real
                // failure. The walk stops at a wrapper whose cause is null.
                var rootCause: Throwable = e
                while (rootCause is ExecutionException || rootCause is CompletionException) {
                    val nested = rootCause.cause ?: break
                    rootCause = nested
                }
                // Causes that are not IOExceptions are wrapped, so lastError and everything thrown
                // from this method is always an IOException.
                val currentError = (rootCause as? IOException) ?: IOException(rootCause)
                lastError = currentError
                // A read timeout is retried below; any other interruption means cancellation.
                if (currentError is InterruptedIOException && currentError !is SocketTimeoutException) {
                    throw currentError
                }

                // On gzip/chunk failures, retry without content compression.
                if (!isCustomEpg && enableContentCompression) {
                    // Walk the whole cause chain looking for a compression or chunking failure.
                    // This check applies only to the non-custom EPG and only while compression is
                    // still on.
                    val isGzipChunkFailure = generateSequence<Throwable>(currentError) { th: Throwable -> th.cause }
                        .any {
                            it is ZipException ||
                            it is ProtocolException ||
                            it.message?.lowercase()?.let { msg ->
                                msg.contains("gzip") ||
                                msg.contains("chunk") ||
                                msg.contains("unexpected end") ||
                                msg.contains("expected leading")
                            } == true
                        }
                    if (isGzipChunkFailure) {
                        // Compression stays off for every remaining attempt. The continue skips
                        // the retry delay but still uses up an attempt.
                        enableContentCompression = false
                        Log.w(
                            "UpdateService",
                            "⚠️ EPG download failed in gzip/chunk mode after ${totalRead / (1024 * 1024)} MB, retrying without compression..."
                        )
                        continue
                    }
                }

                // Unlike the fallback check above, this looks only at currentError itself, not its
                // causes. Any message containing one of these words counts as transient.
                val isTransient = currentError is ProtocolException ||
                    currentError is ZipException ||
                    currentError is SocketException ||
                    currentError is SocketTimeoutException ||
                    currentError is EOFException ||
                    (currentError.message?.lowercase()?.contains("reset") == true) ||
                    (currentError.message?.lowercase()?.contains("closed") == true) ||
                    (currentError.message?.lowercase()?.contains("timeout") == true) ||
                    (currentError.message?.lowercase()?.contains("connection") == true) ||
                    (currentError.message?.lowercase()?.contains("unexpected end") == true) ||
                    (currentError.message?.lowercase()?.contains("expected leading") == true) ||
                    (currentError.message?.lowercase()?.contains("chunk") == true) ||
                    (currentError.message?.lowercase()?.contains("gzip") == true)

                // Give up on a non-transient error, after the last attempt, or once the update
                // should stop. Otherwise sleep and try again.
                if (!isTransient || attempt >= maxAttempts || !shouldContinueUpdate2()) {
                    throw currentError
                }

                Log.w(
                    "UpdateService",
                    "⚠️ EPG download attempt $attempt/$maxAttempts failed (${currentError.javaClass.simpleName}): ${currentError.message} | downloaded=${totalRead / (1024 * 1024)}MB | allowGzip=$enableContentCompression | customEpg=$isCustomEpg"
                )

                // Linear backoff, for example 400 ms after attempt 1 and 800 ms after attempt 2.
                // Attempt 3 never sleeps because the check above throws first.
                val retryDelayMs = 400L * attempt
                try {
                    Thread.sleep(retryDelayMs)
                } catch (e2: InterruptedException) {
                    // Restore the interrupt flag before converting it to an IOException, so
                    // callers can still see the thread was interrupted.
                    Thread.currentThread().interrupt()
                    throw IOException("Download retry interrupted", e2)
                }
            }
        }

        // Only reached when the last attempt ends with the compression fallback continue. In that
        // case lastError holds that attempt's error.
        throw lastError ?: IOException("EPG download failed unexpectedly")
    }

}
