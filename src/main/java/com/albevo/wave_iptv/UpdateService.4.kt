package com.albevo.wave_iptv

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import androidx.media3.exoplayer.audio.i_2
import broadcast.BroadcastSender
import com.oscar.flix.R
import com.albevo.wave_iptv.dao.PlaylistDao
import com.albevo.wave_iptv.entity.PlaylistEntity
import app.net.ApiCredentials
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import app.session.SessionManager2
import app.ui.CallbackHelper
import app.ui.DataHolder
import ui.EpgFinalizeCallback
import app.util.AppUtils
import util.EpgStats
import util.RunLock
import util.RunMode
import app.util.ThreadUtils
import app.util.XmltvDateUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Downloads XMLTV guide data and streams it into the database in batches. Insert batches run on
 * insertExecutor while parsing continues on the calling thread.
 */
class UpdateService : Service() {

    val binder = CallbackHelper(this)
    @Volatile
    var database: AppDatabase? = null
    var userId: Long = 0
    var playlistId: Long = 0
    var lastRunAt: Long = 0
    var apiClient: ApiCredentials? = null

    var isInitialized = false
    lateinit var epgCache: HashMap<String, String>

    val workerPool: ExecutorService = Executors.newFixedThreadPool(3)
    val insertExecutor: ExecutorService = Executors.newFixedThreadPool(2)

    val loadedSerieIds = HashSet<Int>()
    val loadedIds = HashSet<Any>()

    var stopRequested = false

    @Volatile
    var epgReady = false

    fun updateEPGOptimized(): Boolean {
        val stats = EpgStats()
        EpgStats.setCurrent(stats)
        val sharedPrefs = getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
        val isAutoRun = sharedPrefs.getBoolean("is_auto_update_in_progress", false)
        val entryMode = if (isAutoRun) RunMode.AUTO else RunMode.MANUAL
        var acquiredMode: RunMode? = null
        val currentHolder = RunLock.owner.get()
        // If the caller already holds the lock in this run's mode, it is reused without acquiring,
        // so lockHeld stays false and the finally block leaves the release to that holder.
        if (currentHolder == entryMode) {
            Log.d("UpdateService", "updateEPGOptimized: run lock already held by $entryMode")
        } else when (currentHolder) {
            RunMode.NONE -> {
                if (!RunLock.tryAcquire(entryMode)) {
                    Log.w("UpdateService", "updateEPGOptimized: unable to acquire run lock despite NONE owner.")
                    broadcastStatus(80, getString(R.string.update_already_running))
                    return false
                }
                acquiredMode = entryMode
                Log.d("UpdateService", "updateEPGOptimized: acquired $entryMode run lock for legacy pipeline.")
            }
            else -> {
                when {
                    // A manual run preempts an auto run: it asks the auto work to cancel, then
                    // polls the lock every 100 ms for up to 15 s. Any other owner makes this run
                    // give up with the "already running" status.
                    entryMode == RunMode.MANUAL && currentHolder == RunMode.AUTO -> {
                        Log.w("UpdateService", "updateEPGOptimized: auto worker active, requesting cancellation before manual EPG.")
                        cancelAutoUpdateWork()
                        val deadline = SystemClock.elapsedRealtime() + 15_000
                        var acquired = false
                        while (SystemClock.elapsedRealtime() < deadline) {
                            if (RunLock.tryAcquire(RunMode.MANUAL)) {
                                acquired = true
                                break
                            }
                            SystemClock.sleep(100)
                        }
                        if (!acquired) {
                            Log.e("UpdateService", "updateEPGOptimized: timeout waiting for auto run to release the lock.")
                            broadcastStatus(80, getString(R.string.update_already_running))
                            return false
                        } else {
                            Log.d("UpdateService", "updateEPGOptimized: manual lock acquired after forcing auto stop.")
                            acquiredMode = entryMode
                        }
                    }
                    else -> {
                        Log.w("UpdateService", "updateEPGOptimized: another update owns the run lock ($currentHolder), aborting.")
                        broadcastStatus(80, getString(R.string.update_already_running))
                        return false
                    }
                }
            }
        }
        val lockHeld = acquiredMode != null
        // Only read when lockHeld is true, in which case it equals the mode this call acquired.
        val modeForRelease: RunMode = acquiredMode ?: entryMode

        var epgCleared = false
        var epgBroadcastSent = false
        var finalized = false
        var validId = -1L
        var tempFile: File? = null
        return try {
            // With a database and a playlistId above -1, the playlist-content check decides;
            // otherwise epgReady is true. The rebuild below still starts only when both are
            // present.
            epgReady = if (database != null && playlistId > -1) hasPlaylistContent2(playlistId) else true
            if (epgReady && database != null && playlistId > -1) {
                AppUtils.beginEpgRebuild(database)
                epgCleared = true
            }
            broadcastStatus(80, getString(R.string.update_epg_preparation))
            Log.d("UpdateService", "⏳ Début de la mise à jour ULTRA-OPTIMISÉE du guide TV")
            var batchSize = AppUtils.getEpgBatchSize(this)
            val lowMemory: AtomicBoolean = ThreadUtils.lowMemoryMode
            // Smaller batches while memory is low, but never below 1800
            if (lowMemory.get() && batchSize > 0) {
                // Example: 3000 drops to 2250, while 2000 would drop to 1500 and is raised to
                // 1800. A batch size of 0 or less is left unchanged.
                batchSize = (batchSize * 0.75f).toInt()
                if (batchSize < 1800) {
                    batchSize = 1800
                }
            }
            lowMemory.get()
            // Define cutoff dates (7 days history, 7 days future)
            val now = System.currentTimeMillis()
            val sevenDaysAgo = now - TimeUnit.DAYS.toMillis(7)
            val sevenDaysAhead = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7)
            // STAGE 0: cleanup old EPG
            broadcastStatus(80, getString(R.string.update_epg_cleanup))
            cleanOldEpg()
            // Use provided playlistId or fallback to current session's ID
            validId = try {
                if (playlistId > 0) playlistId else SessionManager2.getInstance(this).getActivePlaylistId()
            } catch (e: Exception) {
                -1L
            }
            // Paired with broadcastEpgUpdate(validId, false) in finally, so listeners always see
            // the end of a started update.
            if (validId > -1) {
                broadcastEpgUpdate(validId, true)
                epgBroadcastSent = true
            }

            // STAGE 1: download XMLTV
            broadcastStatus(81, getString(R.string.update_epg_downloading))
            Log.d("UpdateService", "📥 Début du téléchargement EPG (API ou URL custom)...")

            // Check for custom EPG URL in playlist
            val playlistDao: PlaylistDao = database!!.playlistDao()
            val playlist: PlaylistEntity? = playlistDao.getById(playlistId)
            // A blank URL counts as no custom source. Without a custom URL or an apiClient there
            // is nothing to download.
            val customEpgUrl = playlist?.epgUrl?.trim()?.takeIf { it.isNotEmpty() }

            if (customEpgUrl != null) {
                Log.d("UpdateService", "📥 EPG custom détectée: $customEpgUrl")
            } else if (apiClient == null) {
                Log.e("UpdateService", "❌ Aucune source EPG disponible (pas d'URL custom et API null)")
                return false
            } else {
                Log.d("UpdateService", "📥 Pas d'EPG custom - utilisation API optimisée")
            }

            // The temp file lives in cacheDir and is deleted in finally, whether or not parsing
            // succeeds.
            val epgFile = try {
                File.createTempFile("epg_", ".xml", this.cacheDir)
            } catch (e: IOException) {
                Log.e("UpdateService", "❌ Impossible de créer le fichier temporaire EPG", e)
                return false
            }
            tempFile = epgFile
            val downloadStartTs = SystemClock.elapsedRealtime()
            downloadEpg(epgFile, this, customEpgUrl != null, customEpgUrl)
            val downloadDuration = SystemClock.elapsedRealtime() - downloadStartTs
            // STAGE 2: parsing & insertion
            broadcastStatus(85, getString(R.string.update_epg_processing))
            val totalTimeStart = SystemClock.elapsedRealtime()

            FileInputStream(epgFile).use { tempInput ->
            BufferedInputStream(tempInput, 32768).use { bufferedInput ->
                // Skip UTF-8 BOM (Byte Order Mark: 0xEF, 0xBB, 0xBF) if present
                bufferedInput.mark(3)
                val bom = ByteArray(3)
                val read = bufferedInput.read(bom, 0, 3)
                if (read != 3 || bom[0] != 0xEF.toByte() || bom[1] != 0xBB.toByte() || bom[2] != 0xBF.toByte()) {
                    bufferedInput.reset() // Pas de BOM, reset
                }

                val factory = XmlPullParserFactory.newInstance()
                factory.isNamespaceAware = true
                val xmlPullParser = factory.newPullParser()
                try {
                    // Relaxed parsing is optional; parsers that reject the feature run in strict
                    // mode.
                    xmlPullParser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true)
                } catch (ignored: XmlPullParserException) {}

                // Use Reader for robust character decoding
                val reader = java.io.InputStreamReader(bufferedInput, "UTF-8")
                xmlPullParser.setInput(reader)
                val epgEntries = ArrayList<EPGEntity>(batchSize)
                var currentEpgEntity: EPGEntity? = null
                val dataHolder = DataHolder.fromDatabase(this.database, this.playlistId)

                var eventType = xmlPullParser.eventType
                // A one-element array so the insert task can add to the same count this thread
                // reads.
                val insertedRows = intArrayOf(0)
                val invalidCharCount = AtomicInteger(0)

                var lastMemoryCheckAt = System.currentTimeMillis()
                var lastProgressBroadcastTime = System.currentTimeMillis()
                val pendingBatches = AtomicInteger(0)
                var lastChannelProgressTime = System.currentTimeMillis()
                val progressUpdateInterval = 1000L // 1 seconde en millisecondes

                var seenProgramme = false
                var insideTv = false
                var channelCount = 0
                var pendingCount = 0
                var processedCount = 0
                var skippedInvalidChannel = 0
                var skippedTooOld = 0
                var skippedTooFuture = 0
                parse@ while (eventType != XmlPullParser.END_DOCUMENT && shouldContinueUpdate2()) {
                    try {
                        val tagName = xmlPullParser.name
                        when (eventType) {
                            XmlPullParser.START_TAG -> {
                                if (tagName == "tv") {
                                    insideTv = true
                                } else if (tagName == "channel" && !seenProgramme) {
                                    channelCount++
                                    val timestamp = System.currentTimeMillis()
                                    // Channel progress goes out for the first channel, every
                                    // 250th, or after 1.5 s of silence. Channels are only counted
                                    // before the first programme.
                                    if (channelCount == 1 || channelCount % 250 == 0 || timestamp - lastChannelProgressTime > 1500L) {
                                        lastChannelProgressTime = timestamp
                                        broadcastProgress("epg", 84, channelCount,
                                            getString(R.string.update_epg_channel_scan_progress, channelCount), -1)
                                    }
                                } else if (insideTv && tagName == "programme") {
                                    seenProgramme = true
                                    val channelIdStr = xmlPullParser.getAttributeValue(null, "channel")
                                    val normalizedChannelId = dataHolder.resolveName(channelIdStr)
                                    if (normalizedChannelId == null) {
                                        skippedInvalidChannel++
                                        // Skip the whole <programme> subtree
                                        var depth = 1
                                        // Counts nested tags so the parser stops exactly on this
                                        // programme's END_TAG.
                                        while (depth > 0) {
                                            eventType = xmlPullParser.next()
                                            if (eventType == XmlPullParser.START_TAG) {
                                                depth++
                                            } else if (eventType == XmlPullParser.END_TAG) {
                                                depth--
                                            }
                                        }
                                        // The skip loop stops on this programme's END_TAG, so
                                        // next() at the bottom is bypassed. That END_TAG is
                                        // handled again with currentEpgEntity null, which only
                                        // runs the periodic checks.
                                        continue@parse
                                    }

                                    val startStr = xmlPullParser.getAttributeValue(null, "start")
                                    val stopStr = xmlPullParser.getAttributeValue(null, "stop")
                                    val progStart = parseXmltvTimestamp(startStr)
                                    val progStop = parseXmltvTimestamp(stopStr)

                                    // A programme is kept if any part of it overlaps the window
                                    // from 7 days ago to 7 days ahead. One that ended 8 days ago
                                    // counts as too old, and one starting in 8 days counts as too
                                    // future.
                                    if (progStop < sevenDaysAgo || progStart > sevenDaysAhead) {
                                        if (progStop < sevenDaysAgo) skippedTooOld++ else skippedTooFuture++
                                        var depth = 1
                                        while (depth > 0) {
                                            eventType = xmlPullParser.next()
                                            if (eventType == XmlPullParser.START_TAG) {
                                                depth++
                                            } else if (eventType == XmlPullParser.END_TAG) {
                                                depth--
                                            }
                                        }
                                        continue@parse
                                    }

                                    val programme = EPGEntity()
                                    currentEpgEntity = programme
                                    programme.apply {
                                        setChannelKey(normalizedChannelId)
                                        this.startTime = XmltvDateUtils.normalize(startStr)
                                        this.stopTime = XmltvDateUtils.normalize(stopStr)
                                        this.channelId = this@UpdateService.playlistId
                                        this.hasArchive = false
                                        // Stores the programme length in whole minutes. For
                                        // example, 20:00 to 21:30 is 5,400,000 ms, which gives 90.
                                        this.progressPercent = ((progStop - progStart) / 60000).toInt()
                                    }
                                } else {
                                    // Title and desc are only taken while a programme is open. A
                                    // missing description becomes an empty string.
                                    val entity = currentEpgEntity
                                    if (entity != null) {
                                        if (tagName == "title") {
                                            entity.setTitle(readTagText(xmlPullParser, "title", invalidCharCount))
                                        } else if (tagName == "desc") {
                                            entity.description = readTagText(xmlPullParser, "desc", invalidCharCount) ?: ""
                                        }
                                    }
                                }
                            }
                            XmlPullParser.END_TAG -> {
                                val entity = currentEpgEntity
                                if (tagName == "programme" && entity != null) {
                                    // Verify complete data before inserting
                                    if (entity.isComplete()) {
                                        if (isEpgEntityAllowed(entity)) {
                                            epgEntries.add(entity)
                                            pendingCount++
                                            processedCount++
                                        }
                                    }
                                    currentEpgEntity = null
                                    val timestamp = System.currentTimeMillis()

                                    // Memory is checked on every 5000th accepted programme or
                                    // after 30 s. Above 80 % of the max heap it only pauses 50 ms.
                                    if ((processedCount > 0 && processedCount % 5000 == 0) || timestamp - lastMemoryCheckAt > 30000L) {
                                        lastMemoryCheckAt = timestamp
                                        val runtime = Runtime.getRuntime()
                                        val usedMemory = (runtime.totalMemory() - runtime.freeMemory()).toDouble()
                                        val maxMemory = runtime.maxMemory().toDouble()
                                        Log.d("UpdateService", String.format("Mémoire utilisée: %.2f MB / %.2f MB (%.1f%%)",
                                            usedMemory / 1048576.0, maxMemory / 1048576.0, 100.0 * usedMemory / maxMemory))
                                        if (usedMemory > maxMemory * 0.8) {
                                            Log.d("UpdateService", "🧹 Nettoyage mémoire préventif EPG...")
                                            try {
                                                Thread.sleep(50L)
                                            } catch (e: InterruptedException) {
                                                // Restores the interrupt flag so later sleeps still
                                                // see the interruption.
                                                Thread.currentThread().interrupt()
                                            }
                                        }
                                    }

                                    if (timestamp - lastProgressBroadcastTime > progressUpdateInterval) {
                                        lastProgressBroadcastTime = timestamp
                                        // Maps the accepted count onto 85–100: 80,000 programmes
                                        // give 80,000 / 16,000 + 85 = 90, and 240,000 or more
                                        // reach 100.
                                        val percent = Math.min(processedCount, 240000) / 16000 + 85
                                        if (processedCount <= 0) {
                                            broadcastProgress("epg", percent, -1, getString(R.string.update_epg_processing), -1)
                                        } else {
                                            broadcastProgress("epg", percent, processedCount,
                                                getString(R.string.update_epg_processing_progress, processedCount), -1)
                                        }
                                    }

                                    if (pendingCount >= batchSize) {
                                        // The batch is copied before clearing because the insert
                                        // task keeps the list while parsing goes on filling
                                        // epgEntries.
                                        val batch = ArrayList(epgEntries)
                                        epgEntries.clear()
                                        pendingCount = 0
                                        // Only one batch is handed to the insert executor at a time
                                        while (pendingBatches.get() >= 1 && shouldContinueUpdate2()) {
                                            Thread.sleep(20L)
                                            ThreadUtils.throttle()
                                        }
                                        if (!shouldContinueUpdate2()) {
                                            break@parse
                                        }
                                        // The counter is raised before submit so the wait loops
                                        // never see zero while this batch is queued.
                                        pendingBatches.incrementAndGet()
                                        insertExecutor.submit(i_2(18, this, batch, insertedRows, pendingBatches))
                                    }
                                }
                            }
                        }
                        eventType = xmlPullParser.next()
                    } catch (e: Exception) {
                        // Resynchronise the parser after a malformed element
                        if (xmlPullParser.eventType == XmlPullParser.START_TAG) {
                            xmlPullParser.nextTag()
                        } else {
                            xmlPullParser.next()
                        }
                        eventType = xmlPullParser.eventType
                    }
                }
                // Insert final entries
                if (epgEntries.isNotEmpty()) {
                    val entriesCopy = java.util.ArrayList(epgEntries)
                    try {
                        // The last partial batch is inserted on this thread. A failure here is
                        // logged only and does not make the run return false.
                        val insertedCount = importEpgEntries(entriesCopy)
                        if (insertedCount > 0) {
                            insertedRows[0] += insertedCount
                        }
                        Log.d("UpdateService", "[EPG] Lot final inséré avec succès: ${entriesCopy.size} programmes")
                    } catch (e: Exception) {
                        Log.e("UpdateService", "[EPG] ❌ ERREUR CRITIQUE lors de l'insertion du lot final (${entriesCopy.size} programmes)", e)
                    }
                }

                broadcastProgress("epg", 95, insertedRows[0], getString(R.string.update_epg_finalizing),
                    if (processedCount > 0) processedCount else -1)
                // Wait for the batches still running on the insert executor
                var lastCommitProgressAt = 0L
                // Waits for outstanding insert batches; a stop request ends the wait early.
                while (pendingBatches.get() > 0 && shouldContinueUpdate2()) {
                    Thread.sleep(100L)
                    ThreadUtils.throttle()
                    val timestamp = SystemClock.elapsedRealtime()
                    if (timestamp - lastCommitProgressAt <= 750L) {
                        continue
                    }
                    val remaining = Math.max(0, pendingBatches.get())
                    val inserted = insertedRows[0]
                    val expected = if (processedCount > 0) processedCount else inserted
                    broadcastProgress("epg", 96, inserted,
                        getString(R.string.update_epg_committing_batches, inserted, remaining), expected)
                    lastCommitProgressAt = timestamp
                }

                Log.i("UpdateService", String.format("📊 EPG mis à jour : %d programmes insérés, %d ignorés (chaîne inconnue), %d ignorés (trop anciens), %d ignorés (trop futurs)",
                    insertedRows[0], skippedInvalidChannel, skippedTooOld, skippedTooFuture))
                val invalidCharTotal = invalidCharCount.get()

                if (invalidCharTotal > 0) {
                    Log.w("UpdateService", "⚠️ EPG: $invalidCharTotal éléments possédaient un texte invalide et ont été nettoyés.")
                }

                val insertedTotal = insertedRows[0]
                // With nothing accepted, the inserted total stands in as the expected count.
                if (processedCount <= 0) {
                    processedCount = insertedTotal
                }
                // When a rebuild was begun, finishing runs asynchronously and its callback reports
                // completion. Otherwise 99 and 100 are broadcast here directly.
                if (epgReady && epgCleared && database != null && playlistId > -1) {
                    val expected = if (processedCount > 0) processedCount else insertedTotal
                    AppUtils.finishEpgRebuildAsync(database, playlistId,
                        EpgFinalizeCallback(expected, insertedTotal, 1, this, this))
                    finalized = true
                } else {
                    broadcastProgress("epg", 99, insertedTotal, getString(R.string.update_epg_finalizing), processedCount)
                    broadcastProgress("epg", 100, insertedTotal,
                        getString(R.string.update_epg_completed, insertedTotal), processedCount)
                    finalized = false
                }
            }
            }
            val totalDuration = SystemClock.elapsedRealtime() - totalTimeStart
            logEpgDurations(downloadDuration, totalDuration, stats.insertMillis(), stats.commitMillis())
            Log.d("UpdateService", "✅ updateEPGOptimized() terminé avec succès - retour TRUE")

            // Failing to announce ACTION_EPG_UPDATED is logged but does not fail the update. A
            // playlistId of 0 or less falls back to the session's active playlist.
            try {
                var broadcastId = playlistId
                if (broadcastId <= 0L) {
                    broadcastId = SessionManager2.getInstance(this).getActivePlaylistId()
                }
                val intent = Intent("com.albevo.wave_iptv.ACTION_EPG_UPDATED")
                intent.putExtra("extra_epg_playlist_id", broadcastId)
                try {
                    intent.putExtra("extra_epg_date", SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
                } catch (ignored: Exception) {
                    // The date extra is optional
                }
                BroadcastSender.getInstance(this).sendBroadcast(intent)
                Log.d("UpdateService", "📢 ACTION_EPG_UPDATED émis depuis updateEPGOptimized()")
            } catch (e: Exception) {
                Log.w("UpdateService", "Impossible d'émettre ACTION_EPG_UPDATED (updateEPGOptimized)", e)
            }

            // Finishes a begun rebuild synchronously if it was not already handed off. This keeps
            // finally from cancelling it.
            if (epgReady && epgCleared && !finalized) {
                if (database != null && playlistId > -1) {
                    AppUtils.finishEpgRebuild(database, playlistId)
                    finalized = true
                }
            }
            true
        } catch (e: Exception) {
            Log.e("UpdateService", "❌ updateEPGOptimized() ÉCHEC - Exception capturée", e)
            broadcastStatus(80, getString(R.string.update_error_epg_failed, e.message))
            false
        } finally {
            // Cleared EPG data that was never finished is rolled back here. This covers exceptions
            // and the early return false paths after beginEpgRebuild.
            if (epgReady && epgCleared && !finalized && database != null && playlistId > -1) {
                AppUtils.cancelEpgRebuild(database)
            }
            tempFile?.let { file ->
                if (file.exists() && !file.delete()) {
                    Log.w("UpdateService", "⚠️ Impossible de supprimer le fichier temporaire EPG: ${file.absolutePath}")
                }
            }
            if (epgBroadcastSent && validId > -1) {
                broadcastEpgUpdate(validId, false)
            }
            // Clears the per-run stats set at entry so they do not leak into a later run.
            EpgStats.current.set(null)
            // Only a lock this call acquired is released; a lock held by the caller is left
            // untouched.
            if (lockHeld) {
                RunLock.release(modeForRelease)
            }
        }
    }
}
