package update;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.i0_2;

import com.google.firebase.firestore.core.c_2;
import com.oscar.flix.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import app.ui.DataHolder;
import app.ui.EpgCommitTask;

import app.net.ApiCredentials;

import app.util.AppUtils;
import app.util.HttpFetch;
import app.util.ThreadUtils;
import app.util.XmltvDateUtils;

import resume.ResumeState;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class UpdateServiceLogic {
    public final Context context;
    public final AppDatabase database;
    public final ApiCredentials apiClient;
    public final ExecutorService executor;
    public final long playlistId;
    public final long userId;

    public volatile boolean enabled = true;

    /**
     * Imports the EPG in resumable steps: callId is the number of programmes a previous run
     * already counted, and those are skipped again here. Interrupted runs return through the
     * five-argument i0_2 constructor with the counts so far, and the downloaded file is kept for
     * the next call.
     */
    public final i0_2 updateEPGOptimizedWithChunking(int callId, ResumeState resumeState, ProgressListener progress) {
        long startTime = System.currentTimeMillis();
        // A one-element array gives the insert tasks built below a shared, mutable cell for the
        // inserted count.
        final int[] totalInserted = new int[1];

        boolean stagingStarted = false;
        boolean epgCommittedInBackground = false;
        boolean interrupted = false;
        boolean epgCacheSuccessful = false;
        // Stays true on interruption returns, so the finally block keeps the downloaded file for a
        // resume. Only terminal errors and full completion set it to false.
        boolean keepCache = true;
        File epgFile = null;
        File tempFile = null;
        try {
            // With no database or playlist, enabled is forced to true, but staging still needs
            // both.
            if (database != null && playlistId > -1) {
                enabled = AppUtils.hasLiveEpgRows(database, playlistId);
            } else {
                enabled = true;
            }

            if (enabled && database != null && playlistId > -1) {
                // The staging table is reset at the start of every call, including resumes.
                AppUtils.resetEpgStagingTable(database);
                stagingStarted = true;
            }
            progress.update(80, context.getString(R.string.update_epg_preparation));
            Log.d("UpdateServiceLogic", "⏳ [Logic] Début EPG avec chunking - reprise depuis: " + callId + " programmes");
            int cs = AppUtils.getCacheSizeForMemory(context);
            AtomicBoolean leanMode = ThreadUtils.leanMode;
            // Lean mode shrinks the batch size to 75%, with a floor of 1800. For example, 4000
            // becomes 3000, 2000 becomes 1800, and 1000 also becomes 1800.
            if (leanMode.get() && cs > 0) {
                cs = Math.max(1800, (int) (cs * 0.75f));
            }
            // Caps how many insert batches may be pending at once: cs / 3000, clamped to 2..4. For
            // example, 6000 gives 2, 12000 gives 4, and 1000 gives 0, raised to 2.
            int premiumEpgMaxSegmentItems = Math.max(2, Math.min(4, cs / 3000));
            // The value is already at least 2, so lean mode always ends with 2 here.
            if (leanMode.get() && premiumEpgMaxSegmentItems > 1) {
                premiumEpgMaxSegmentItems = Math.max(1, Math.min(2, premiumEpgMaxSegmentItems));
            }

            // Programmes are kept only within ±7 days of now. One ending before minStart or
            // starting after maxStart is skipped.
            long oneWeek = 7 * 24 * 60 * 60 * 1000L;
            long minStart = System.currentTimeMillis() - oneWeek;
            long maxStart = System.currentTimeMillis() + oneWeek;

            // 1. Nettoyage EPG
            progress.update(80, context.getString(R.string.update_epg_cleanup));
            refresh();

            // 2. Task: Download EPG
            progress.update(81, context.getString(R.string.update_epg_downloading));
            Log.d("UpdateServiceLogic", "📥 Début du téléchargement EPG depuis l'API...");
            File cacheFile = getEpgCacheFile();

            // A fresh run (callId <= 0) drops any cached file so the feed is downloaded again.
            // Only a resume may reuse the cache.
            if (callId <= 0) clearEpgCache();
            long lastNotifTime = 0;

            if (callId > 0) {
                if (isEpgCacheValid(cacheFile)) {
                    Log.d("UpdateServiceLogic", "♻️ Réutilisation du cache EPG existant (" + (cacheFile.length() / 1024 / 1024) + "MB)");
                    epgFile = cacheFile;
                    epgCacheSuccessful = true;
                }
            }

            if (!epgCacheSuccessful) {
                boolean epgCheckedAllowGzip = false;
                InputStream epg = null;
                Log.d("UpdateServiceLogic", "📥 Détermination de la source EPG (Logic)...");
                // Runs at most twice. The first pass allows gzip or uses the optimized API call. A
                // ZipException switches to the plain variant, and a second ZipException gives up.
                while (true) {
                    try {
                        PlaylistEntity playlist = database.playlistDao().getById(playlistId);

                        if (playlist != null && playlist.getEpgUrl() != null && !playlist.getEpgUrl().trim().isEmpty()) {
                            String customEpgUrl = playlist.getEpgUrl().trim();
                            // Gzip is allowed only before a corrupt-gzip failure has been seen.
                            boolean allowGzip = !epgCheckedAllowGzip;
                            Log.d("UpdateServiceLogic", "📥 EPG custom détectée (Logic) | allowGzip=" + allowGzip);
                            epg = openEpgStream(customEpgUrl, allowGzip);
                        } else if (apiClient != null) {
                            if (!epgCheckedAllowGzip) {
                                Log.d("UpdateServiceLogic", "📥 Pas d'EPG custom - utilisation API optimisée (Logic)");
                                epg = (InputStream) apiClient.fetchEpgOptimized().get();
                            } else {
                                Log.d("UpdateServiceLogic", "📥 Pas d'EPG custom - fallback API non-gzip (Logic)");
                                epg = (InputStream) apiClient.fetchEpgPlain().get();
                            }
                        } else {
                            Log.e("UpdateServiceLogic", "❌ Aucune source EPG disponible (Logic)");
                            clearEpgCache();
                            return i0_2.d("Aucune source EPG disponible");
                        }
                    } catch (Exception e) {
                        Log.e("UpdateServiceLogic", "❌ Erreur lors de l'ouverture du flux EPG (Logic)", e);
                        clearEpgCache();
                        return i0_2.d("Erreur flux EPG: " + e.getMessage());
                    }

                    Log.d("UpdateServiceLogic", "📥 Source EPG (Logic): " + (epg != null ? "OK" : "NULL"));
                    if (epg == null) {
                        Log.e("UpdateServiceLogic", "❌ Flux EPG null (Logic)");
                        clearEpgCache();
                        return i0_2.d("Flux EPG null");
                    }

                    try {
                        // TÉLÉCHARGER DANS UN FICHIER TEMPORAIRE AU LIEU DE TOUT EN MÉMOIRE
                        tempFile = File.createTempFile("epg_download_", ".xml", getEpgCacheDir());
                        try (FileOutputStream fos = new FileOutputStream(tempFile);
                                InputStream decompressedEpg = HttpFetch.unwrapGzipLayers(epg, "UpdateServiceLogic")) {
                            byte[] buffer = new byte[16384];
                            int bytesRead;
                            long totalBytesRead = 0;
                            long downloadStartTime = System.currentTimeMillis();

                            while ((bytesRead = decompressedEpg.read(buffer)) != -1) {
                                // Checked once per 16 KB chunk. tempFile is still set on this
                                // return, so the finally block deletes the partial download and
                                // the cache file is never written.
                                if (!progress.isActive() || !resumeState.hasTimeLeft(startTime)) {
                                    Log.d("UpdateServiceLogic", "📊 EPG download interrupted - will resume");
                                    try {
                                        decompressedEpg.close();
                                    } catch (Exception ignored) {
                                    }
                                    interrupted = true;
                                    return new i0_2(0, totalInserted[0], "Download interrupted", true, true);
                                }

                                fos.write(buffer, 0, bytesRead);
                                totalBytesRead += bytesRead;

                                long now2 = System.currentTimeMillis();
                                // Download progress is reported at most every 500 ms.
                                if (now2 - downloadStartTime > 500) {
                                    progress.update(82, context.getString(R.string.update_epg_download_progress, (int) (totalBytesRead / 1024 / 1024)));
                                    downloadStartTime = now2;
                                }
                            }
                            try {
                                decompressedEpg.close();
                            } catch (Exception ignored) {
                            }
                        }
                        try {
                            epg.close();
                        } catch (Exception ignored) {
                        }

                        // Déplacer le fichier temporaire vers le cache, copie si le renommage échoue
                        boolean persisted = tempFile.renameTo(cacheFile);
                        if (!persisted) {
                            try {
                                copyFile(tempFile, cacheFile);
                            } finally {
                                if (tempFile.exists() && !tempFile.delete()) {
                                    tempFile.deleteOnExit();
                                }
                            }
                            persisted = true;
                        }
                        if (!persisted) {
                            Log.e("UpdateServiceLogic", "❌ Impossible de persister le téléchargement EPG sur disque");
                            clearEpgCache();
                            return i0_2.d("Erreur de persistance EPG");
                        }
                        // Cleared so the finally block does not try to delete a file that now
                        // lives at cacheFile.
                        tempFile = null;
                        onEpgDownloaded();
                        Log.d("UpdateServiceLogic", "✅ EPG download completed: " + (cacheFile.length() / 1024 / 1024) + "MB");
                        break;
                    } catch (ZipException ze) {
                        Log.w("UpdateServiceLogic", "❌ Flux EPG GZIP corrompu, nouvelle tentative sans compression", ze);
                        if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                            tempFile.deleteOnExit();
                        }
                        if (epg != null) {
                            try {
                                epg.close();
                            } catch (Exception ignored) {
                            }
                        }
                        if (epgCheckedAllowGzip) {
                            clearEpgCache();
                            return i0_2.d("Corrupt GZIP stream even after plain retry: " + ze.getMessage());
                        }
                        epgCheckedAllowGzip = true;
                    }
                }
                epgFile = cacheFile;
            }

            // An empty or missing file is treated as terminal, and the cache is dropped rather
            // than kept for a resume.
            if (!cacheFile.exists() || cacheFile.length() == 0) {
                Log.e("UpdateServiceLogic", "❌ Fichier EPG introuvable après téléchargement");
                keepCache = false;
                clearEpgCache();
                return i0_2.d("Fichier EPG introuvable");
            }

            // 3. Task: Purge old EPG — only on fresh download, not resume
            if (callId <= 0) {
                purgeOldEpg(playlistId);
            }

            // 3. Task: Parse EPG
            progress.update(83, context.getString(R.string.update_epg_analysis));
            progress.update(85, context.getString(R.string.update_epg_processing));

            int parsedCount = 0;
            try (FileInputStream fis = new FileInputStream(cacheFile);
                    BufferedInputStream bis = new BufferedInputStream(fis)) {

                // Détection spécifique de BOM UTF-8 (Byte Order Mark)
                // Le BOM UTF-8 correspond aux octets: EF BB BF
                bis.mark(3);
                byte[] bom = new byte[3];
                if (bis.read(bom, 0, 3) == 3) {
                    // Si ce ne sont pas des octets du BOM, on réinitialise au début du flux
                    if (!(bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF)) {
                        bis.reset();
                    }
                } else {
                    // Si on n'a pas pu lire 3 octets, on réinitialise simplement
                    bis.reset();
                }

                // Parsing XML blindé anti-DOS / Anti-Entity-Bomb
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setValidating(false);
                XmlPullParser parser = factory.newPullParser();
                try {
                    // If the feature cannot be disabled, parsing continues with the parser's
                    // default DOCTYPE handling.
                    parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
                } catch (Exception e) {
                    Log.w("UpdateServiceLogic", "Could not disable DOCTYPE processing (not critical): " + e.getMessage());
                }

                parser.setInput(new InputStreamReader(bis, "UTF-8"));

                DataHolder h = DataHolder.fromDatabase(database, playlistId);
                // Sized to cs because the buffer is flushed as soon as it holds cs entries.
                ArrayList<EPGEntity> buffer = new ArrayList<>(cs);
                int eventType = parser.getEventType();
                final AtomicInteger insertFailures = new AtomicInteger(0);

                int skippedUnknownCount = 0;
                int skippedDateCount = 0;
                int skippedResumeCount = 0;
                int skippedFutureCount = 0;
                int currentEpgEntriesInBuffer = 0;
                int channelCount = 0;
                boolean tvSeen = false;
                boolean programmesStarted = false;
                EPGEntity item = null;

                long lastMemoryCheck = System.currentTimeMillis();
                long lastProgressUpdate = System.currentTimeMillis();
                long lastResumeSave = System.currentTimeMillis();
                long lastChannelNotification = System.currentTimeMillis();

                long MEMORY_CHECK_INTERVAL = 30000;
                long PROGRESS_UPDATE_INTERVAL = 1000;
                long RESUME_SAVE_INTERVAL = 5000;
                long CHANNEL_NOTIF_INTERVAL = 1500;

                final AtomicInteger pendingInsertFutures = new AtomicInteger(0);

                Log.i("UpdateServiceLogic", "📊 EPG processing started - resume from: " + callId + " programs");

                // Boucle de parsing complète
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Vérification periodique d'interruption
                    if (!progress.isActive() || !resumeState.hasTimeLeft(startTime)) {
                        break;
                    }

                    try {
                        String tagName = parser.getName();

                        if (eventType == XmlPullParser.START_TAG) {
                            if ("tv".equals(tagName)) {
                                tvSeen = true;
                            } else if ("channel".equals(tagName) && !programmesStarted) {
                                channelCount++;
                                long currentTime = System.currentTimeMillis();
                                if (channelCount == 1 || channelCount % 250 == 0
                                        || currentTime - lastChannelNotification > CHANNEL_NOTIF_INTERVAL) {
                                    progress.update(84, context.getString(R.string.update_epg_channel_scan_progress, channelCount));
                                    lastChannelNotification = currentTime;
                                }
                            } else if (tvSeen && "programme".equals(tagName)) {
                                programmesStarted = true;
                                String channelId = h.resolveName(parser.getAttributeValue(null, "channel"));
                                // Programmes on unknown channels, and those outside the date
                                // window, do not advance parsedCount. The resume offset therefore
                                // counts only programmes that pass these filters.
                                if (channelId == null) {
                                    skippedUnknownCount++;
                                    // Ignorer tout le sous-arbre du programme
                                    int depth = 1;
                                    while (depth > 0) {
                                        eventType = parser.next();
                                        if (eventType == XmlPullParser.START_TAG) {
                                            depth++;
                                        } else if (eventType == XmlPullParser.END_TAG) {
                                            depth--;
                                        }
                                    }
                                    continue;
                                }

                                String start = parser.getAttributeValue(null, "start");
                                String stop = parser.getAttributeValue(null, "stop");
                                long startMs = parseEpgDate(start);
                                long stopMs = parseEpgDate(stop);

                                // Filtre dates
                                if (stopMs < minStart || startMs > maxStart) {
                                    if (stopMs < minStart) skippedDateCount++;
                                    else skippedFutureCount++;

                                    int depth = 1;
                                    while (depth > 0) {
                                        eventType = parser.next();
                                        if (eventType == XmlPullParser.START_TAG) {
                                            depth++;
                                        } else if (eventType == XmlPullParser.END_TAG) {
                                            depth--;
                                        }
                                    }
                                    continue;
                                }
                                // Programmes déjà traités lors d'une exécution précédente
                                if (parsedCount < callId) {
                                    skippedResumeCount++;
                                    parsedCount++;
                                    int depth = 1;
                                    while (depth > 0) {
                                        eventType = parser.next();
                                        if (eventType == XmlPullParser.START_TAG) {
                                            depth++;
                                        } else if (eventType == XmlPullParser.END_TAG) {
                                            depth--;
                                        }
                                    }
                                    continue;
                                }

                                item = new EPGEntity();
                                item.setChannelKey(channelId);
                                item.start = XmltvDateUtils.format(start);
                                item.stop = XmltvDateUtils.format(stop);
                                item.playlistId = playlistId;
                                item.flagged = false;
                                // Whole minutes, truncated. For example, 5 400 000 ms gives 90.
                                item.durationMinutes = (int) ((stopMs - startMs) / (60 * 1000L));
                            } else if (item != null) {
                                if ("title".equals(tagName)) {
                                    item.setTitle(readTextOrEmpty(parser, "title", insertFailures));
                                } else if ("desc".equals(tagName)) {
                                    String desc = readTextOrEmpty(parser, "desc", insertFailures);
                                    if (desc == null) {
                                        desc = "";
                                    }
                                    item.description = desc;
                                }
                            }
                        } else if (eventType == XmlPullParser.END_TAG && "programme".equals(tagName) && item != null) {
                            // Only entries that are valid and match a channel enter the buffer and
                            // advance parsedCount.
                            if (item.isValid() && matchesChannelTvgId(item)) {
                                buffer.add(item);
                                currentEpgEntriesInBuffer++;
                                parsedCount++;
                            }
                            long now3 = System.currentTimeMillis();

                            // Contrôle mémoire toutes les 5000 entrées ou à intervalle régulier
                            if ((parsedCount > 0 && parsedCount % 5000 == 0) || now3 - lastMemoryCheck > MEMORY_CHECK_INTERVAL) {
                                Runtime runtime = Runtime.getRuntime();
                                double usedMemory = runtime.totalMemory() - runtime.freeMemory();
                                double maxMemory = runtime.maxMemory();
                                Log.d("UpdateServiceLogic", String.format("Mémoire utilisée: %.2f MB / %.2f MB (%.1f%%)",
                                        usedMemory / 1.048576E06, maxMemory / 1.048576E06, 100.0 * usedMemory / maxMemory));
                                if (usedMemory > maxMemory * 0.8) {
                                    Log.d("UpdateServiceLogic", "🧹 Nettoyage mémoire préventif EPG...");
                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException ex) {
                                        Thread.currentThread().interrupt();
                                    }
                                }
                                lastMemoryCheck = now3;
                            }

                            if (now3 - lastProgressUpdate > PROGRESS_UPDATE_INTERVAL) {
                                String progressText = context.getString(R.string.update_epg_processing_progress, parsedCount);
                                // Maps the count to 85..100. For example, 80 000 programmes gives
                                // 90, and 240 000 or more gives 100.
                                int progressPct = 85 + (int) (Math.min((long) parsedCount, 240000L) / 16000);
                                progress.update(progressPct, progressText);
                                lastProgressUpdate = now3;
                            }

                            // The resume point is saved at most every 5 s, so a crash repeats at
                            // most about 5 s of parsing.
                            if (now3 - lastResumeSave > RESUME_SAVE_INTERVAL) {
                                resumeState.save(parsedCount, totalInserted[0]);
                                lastResumeSave = now3;
                            }

                            // Check if buffer is full and needs flush
                            if (currentEpgEntriesInBuffer >= cs) {
                                final ArrayList<EPGEntity> batchCopy = new ArrayList<>(buffer);
                                buffer.clear();
                                // Attendre qu'une insertion en cours se termine
                                while (pendingInsertFutures.get() >= premiumEpgMaxSegmentItems) {
                                    if (!progress.isActive() || !resumeState.hasTimeLeft(startTime)) {
                                        break;
                                    }
                                    try {
                                        Thread.sleep(20L);
                                    } catch (InterruptedException ex) {
                                        Thread.currentThread().interrupt();
                                        // A thread interrupt while waiting is terminal: the cache
                                        // is dropped instead of kept for a resume.
                                        keepCache = false;
                                        clearEpgCache();
                                        return i0_2.d("Interrupted");
                                    }
                                    ThreadUtils.idle();
                                }
                                if (progress.isActive() && resumeState.hasTimeLeft(startTime)) {
                                    // Counted before submission, so the wait loops above and below
                                    // see the batch even before it starts.
                                    pendingInsertFutures.incrementAndGet();
                                    c_2 insertTask = new c_2(this, progress, batchCopy, totalInserted, pendingInsertFutures, 5);
                                    try {
                                        executor.submit(insertTask);
                                    } catch (RejectedExecutionException rejected) {
                                        Log.w("UpdateServiceLogic", "⚠️ DB executor indisponible, insertion de secours sur le thread courant", rejected);
                                        // When the executor refuses work, the batch is inserted on
                                        // the parsing thread, which also stalls parsing until it
                                        // finishes.
                                        insertTask.run();
                                    }
                                    // Reset only after the batch has been handed off.
                                    currentEpgEntriesInBuffer = 0;
                                } else {
                                    Log.i("UpdateServiceLogic", "⏰ EPG interrompu de manière contrôlée - sauvegarde finale");
                                    resumeState.save(parsedCount, totalInserted[0]);
                                    interrupted = true;
                                    return new i0_2(parsedCount, totalInserted[0], "Controlled interruption at " + parsedCount + " programs", true, true);
                                }
                            }
                            item = null;
                        }
                        eventType = parser.next();
                    } catch (Exception e) {
                        Log.e("UpdateServiceLogic", "❌ Error processing EPG element", e);
                        eventType = parser.next();
                    }
                }

                // Fin du parsing ou interruption
                if (progress.isActive() && resumeState.hasTimeLeft(startTime)) {
                    if (!buffer.isEmpty()) {
                        try {
                            Log.v("UpdateServiceLogic", "💾 Insertion batch final EPG: " + buffer.size() + " programmes");
                            // The last partial batch is inserted synchronously on this thread
                            // instead of going through the executor.
                            int finalInserted = saveEpgEntries(new ArrayList<>(buffer));
                            if (finalInserted > 0) {
                                totalInserted[0] += finalInserted;
                                Log.d("UpdateServiceLogic", "[EPG] Final batch inserted successfully: " + finalInserted + " programs");
                            } else {
                                Log.d("UpdateServiceLogic", "[EPG] Final batch skipped (aucun programme valide)");
                            }
                        } catch (Exception e) {
                            Log.e("UpdateServiceLogic", "[EPG] ❌ CRITICAL ERROR inserting final batch (" + buffer.size() + " programs)", e);
                        }
                    }
                    progress.update(95, context.getString(R.string.update_epg_finalizing));
                    // Waits for submitted batches to drain. Only an inactive listener or a thread
                    // interrupt ends the wait early, not the time budget.
                    while (pendingInsertFutures.get() > 0 && progress.isActive()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        ThreadUtils.idle();
                        long now4 = System.currentTimeMillis();
                        // lastNotifTime starts at 0, so the first pass reports at once. After
                        // that, reports come at most every 750 ms.
                        if (now4 - lastNotifTime > 750L) {
                            progress.update(96, context.getString(R.string.update_epg_committing_batches, totalInserted[0], Math.max(0, pendingInsertFutures.get())));
                            lastNotifTime = now4;
                        }
                    }
                    // Checked again because draining may have used up the remaining time.
                    if (progress.isActive() && resumeState.hasTimeLeft(startTime)) {
                        Log.i("UpdateServiceLogic", String.format("📊 EPG updated: %d programs inserted, %d skipped (unknown channel), %d skipped (old), %d skipped (future), %d skipped (resume)",
                                totalInserted[0], skippedUnknownCount, skippedDateCount, skippedFutureCount, skippedResumeCount));
                    } else {
                        resumeState.save(parsedCount, totalInserted[0]);
                        interrupted = true;
                        return new i0_2(parsedCount, totalInserted[0], "Interrupted during finalization", true, true);
                    }
                    if (insertFailures.get() > 0) {
                        Log.w("UpdateServiceLogic", "⚠️ EPG Logic: " + insertFailures.get() + " programme textes invalides ignorés.");
                    }
                } else {
                    resumeState.save(parsedCount, totalInserted[0]);
                    interrupted = true;
                    return new i0_2(parsedCount, totalInserted[0], "Interrupted during parsing at " + parsedCount + " programs", true, true);
                }
            } catch (Exception e) {
                Log.e("UpdateServiceLogic", "❌ Error parsing EPG XML", e);
                keepCache = false;
                clearEpgCache();
                return i0_2.d("XML parsing error: " + e.getMessage());
            }

            // After a full parse the downloaded file is no longer needed, so the finally block
            // deletes it.
            keepCache = false;
            Log.d("UpdateServiceLogic", "✅ [Logic] updateEPGOptimizedWithChunking() terminé avec succès");

            // 4. Finalisation et succès
            clearEpgCache();
            int totalItems = totalInserted[0];
            // parsedCount takes precedence over the inserted count whenever it is positive.
            if (parsedCount > 0) totalItems = parsedCount;

            // The commit is handed to EpgCommitTask. Setting epgCommittedInBackground stops the
            // finally block from discarding the staging table underneath it.
            if (enabled && stagingStarted && database != null && playlistId > -1) {
                int finalTotal = totalItems > 0 ? totalItems : totalInserted[0];
                AppUtils.commitStagedEpg(database, playlistId, new EpgCommitTask(finalTotal, totalInserted[0], 2, this, progress));
                epgCommittedInBackground = true;
            } else {
                progress.update(100, context.getString(R.string.update_epg_completed, totalInserted[0]));
            }

            return i0_2.f(parsedCount, totalInserted[0]);

        } catch (Exception e) {
            Log.e("UpdateServiceLogic", "❌ [Logic] updateEPGOptimizedWithChunking() ÉCHEC", e);
            progress.update(80, context.getString(R.string.update_error_epg_failed, e.getMessage()));
            clearEpgCache();
            return i0_2.d("Exception: " + e.getMessage());
        } finally {
            // Removes the downloaded file unless it was kept for a resume. deleteOnExit covers
            // files that cannot be deleted now.
            if (!keepCache && epgFile != null && epgFile.exists() && !epgFile.delete()) {
                epgFile.deleteOnExit();
            }
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                tempFile.deleteOnExit();
            }
            // Staged rows are dropped only when staging was started, the commit was not handed
            // off, and the run was not interrupted. Interrupted runs leave the staged rows in
            // place.
            if (enabled && stagingStarted && !epgCommittedInBackground && !interrupted) {
                if (database != null && playlistId > -1) {
                    AppUtils.discardEpgStaging(database);
                }
            }
        }
    }

}
