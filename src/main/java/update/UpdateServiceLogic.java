/*
 * Keeps one user's playlist in the local database in step with the provider: films, series and
 * live channels are imported by comparing a content hash per item with the stored hash, and an
 * XMLTV guide is downloaded, parsed and staged. Each catalogue update maps category IDs to names,
 * streams items through a ChannelBatchProcessor that fills shared lists and one-element int[]
 * counters, saves the last partial batch, then deletes rows whose IDs were not received. Films and
 * series switch to a whole-array fallback when streaming fails or yields nothing. The guide import
 * is resumable and inserts batches on the executor.
 */
package update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import androidx.recyclerview.widget.EpgStepResult;
import app.net.ApiCredentials;
import app.text.LogMessageBuilder;
import app.ui.BatchSaveTask;
import app.ui.ContentHashCache;
import app.ui.DataHolder;
import app.ui.EpgCommitTask;
import app.util.AppUtils;
import app.util.DateUtils;
import app.util.HttpFetch;
import app.util.HttpsFallback;
import app.util.ThreadUtils;
import app.util.XmltvDateUtils;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieDao;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.dao.ContentHashDao;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.entity.ContentHashEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.oscar.flix.R;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import resume.ResumeState;

public final class UpdateServiceLogic {
    private static final String TAG = "UpdateServiceLogic";

    // === État interne ===
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final ConcurrentHashMap stateMap = new ConcurrentHashMap<>();
    public volatile boolean active = true;
    /**
     * Allowed tvg-ids per EPG channelId, filled lazily by matchesChannelTvgId: each set is built
     * once per key from channelDao().getTvgIds, trimmed, lower-cased and stripped of dummy names,
     * then stored unmodifiable or as the empty set. A ConcurrentHashMap is needed because insert
     * tasks on the executor reach it through saveEpgEntries while the parsing thread also calls
     * matchesChannelTvgId.
     */
    public final ConcurrentHashMap<Long, Set<String>> cache = new ConcurrentHashMap<>();

    /**
     * Set at the start of each guide import from AppUtils.hasLiveEpgRows, and true when there is
     * no database or valid playlist; it gates the staging reset, commit and discard, and is passed
     * to AppUtils.importEpgEntries for every saved batch. Volatile because insert tasks read it on
     * executor threads.
     */
    public volatile boolean enabled = true;

    // === Contexte & dépendances ===
    public final Context context;
    public final AppDatabase database;
    public final ApiCredentials apiClient;
    public final long userId;
    public final long playlistId;
    /**
     * Runs guide batch inserts off the parsing thread; when the constructor receives null, a fixed
     * pool of two threads is created here. A rejected submit falls back to running the insert
     * inline, so a shut-down executor slows the import rather than stopping it.
     */
    public final ExecutorService executor;

    /**
     * Only stores its arguments and logs whether the executor was injected; no network or database
     * work happens until an update method runs. userId and playlistId scope every DAO query, hash
     * row and cache key the other methods build.
     */
    public UpdateServiceLogic(Context context, AppDatabase database, ApiCredentials apiClient, long userId, long playlistId, ExecutorService dbExecutor) {
        this.context = context;
        this.database = database;
        this.apiClient = apiClient;
        this.userId = userId;
        this.playlistId = playlistId;
        // Utiliser l'executor fourni, sinon en créer un nouveau
        this.executor = dbExecutor != null ? dbExecutor : Executors.newFixedThreadPool(2);
        LogMessageBuilder.appendAndLog(LogMessageBuilder.build(userId, "✅ UpdateServiceLogic créé - userId=", ", playlistId=")
                .append(playlistId)
                .append(", dbExecutor="), dbExecutor != null ? "injected" : "default", TAG);
    }

    /**
     * Byte copy used when File.renameTo cannot move the downloaded guide into the cache path.
     * FileOutputStream truncates an existing target, and any IOException propagates after
     * try-with-resources closes both streams, leaving the caller to deal with a partial target.
     */
    public static void copyFile(File source, File target) throws IOException {
        try (FileInputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[16384];
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                output.write(buffer, 0, read);
            }
        }
    }

    // Supprime les hash des IDs supprimés, par lots de 900 IDs
    public static void purgeObsoleteHashes(ContentHashDao dao, String type, long userId, long playlistId, ArrayList obsoleteIds) {
        // An empty list means every hash of this type for the user and playlist is removed in one
        // call; the update methods only call this after checking their obsolete set is non-empty,
        // which keeps them off this branch.
        if (obsoleteIds.isEmpty()) {
            dao.deleteAllForType(userId, playlistId, type);
            return;
        }
        int next;
        // IDs go to the DAO in slices of at most 900. With 2000 IDs the slices are [0,900),
        // [900,1800) and [1800,2000), and the log shows chunk 1/3, 2/3 and 3/3 because (2000 +
        // 899) / 900 is 3. subList is a view, so obsoleteIds must not change while the loop runs.
        for (int start = 0; start < obsoleteIds.size(); start = next) {
            next = start + 900;
            List chunk = obsoleteIds.subList(start, Math.min(next, obsoleteIds.size()));
            try {
                dao.deleteObsoleteForType(type, userId, playlistId, chunk);
                Log.v(TAG, String.format("Hash obsolètes supprimés pour %s - chunk %d/%d (%d IDs)",
                        type, start / 900 + 1, (obsoleteIds.size() + 899) / 900, chunk.size()));
            } catch (Exception e) {
                // A failing slice is logged with its 1-based number and the loop continues, so the
                // remaining slices are still deleted and the caller never sees the error.
                Log.e(TAG, String.format("Erreur lors de la suppression des hash obsolètes pour %s (chunk %d)",
                        type, Integer.valueOf(start / 900 + 1)), e);
            }
        }
    }

    // Ouvre le flux EPG, avec repli HTTPS→HTTP en cas d'échec
    public static InputStream openEpgStream(String epgUrl, boolean acceptGzip) throws IOException {
        // Null and empty URLs fail at once with an IOException, before any connection attempt, so
        // callers handle them like a network failure.
        if (TextUtils.isEmpty(epgUrl)) {
            throw new IOException("Empty EPG URL");
        }

        int attempts = 0;
        IOException lastError = null;

        while (attempts <= 1) {
            try {
                return HttpFetch.openStream(epgUrl, 15000, 30000, acceptGzip);
            } catch (IOException e) {
                lastError = e;
                boolean wasHttps = epgUrl.toLowerCase(Locale.ROOT).startsWith("https://");
                // The retry is gated on attempts == 0, so a failing HTTP retry is not rewritten
                // again; its exception replaces the first one in lastError and is what the caller
                // receives.
                if (attempts == 0 && wasHttps) {
                    String httpUrl = HttpsFallback.toHttp(epgUrl);
                    if (!TextUtils.equals(httpUrl, epgUrl)) {
                        Log.d(TAG, "Fallback HTTPS→HTTP (Logic) pour EPG: " + epgUrl + " -> " + httpUrl);
                        epgUrl = httpUrl;
                        attempts++;
                        continue;
                    }
                }
                break;
            }
        }

        // The error of the last attempt is rethrown; the HTTPS error is not kept once an HTTP
        // retry has been made.
        if (lastError != null) {
            throw lastError;
        }
        return null;
    }

    /**
     * Returns true once the series table matches what the provider sent, false when categories
     * cannot be fetched, when both streaming and fallback fail, when nothing was received while
     * series exist locally, or on an exception. Progress is reported at 30, 40 and 60 percent,
     * with processSerieBatch filling in between.
     */
    public final boolean updateSeriesOptimized(ProgressListener listener) {
        AppDatabase db = this.database;
        ApiCredentials api = this.apiClient;
        Context ctx = this.context;
        Log.d("UpdateServiceLogic", "[TMDB_DEBUG] Logic Serie: updateSeriesOptimized STARTED");
        try {
            listener.onProgress(30, ctx.getString(R.string.update_series_preparation));
            // get() blocks this thread until the category request finishes. A null array aborts
            // before any hash is loaded or any row is touched.
            JSONArray categories = (JSONArray) api.fetchSeriesCategories().get();
            if (categories == null) {
                listener.onProgress(30, ctx.getString(R.string.update_error_series_categories));
                return false;
            }
            // Category ID to display name, used to build group keys; entries without a usable
            // category_id are left out, and a missing category_name becomes "Outros".
            HashMap categoryNames = new HashMap();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                String categoryId = extractCategoryId(category);
                if (categoryId != null) {
                    categoryNames.put(categoryId, category.optString("category_name", "Outros"));
                }
            }
            ContentHashDao hashDao = db.contentHashDao();
            int hashCount = hashDao.countHashes(this.userId, this.playlistId, "serie");
            Log.d("UpdateServiceLogic", "[Séries] Hash count total: " + hashCount);
            
            // Above 20000 stored series hashes, lookups go through a ContentHashCache bound to the
            // DAO instead of the single map loadHashes returns; at exactly 20000 the whole map is
            // still loaded.
            boolean useLru = hashCount > 20000; // 20k+ doit passer par le cache LRU pour éviter OOM
            final Map hashes;
            if (useLru) {
                Log.d("UpdateServiceLogic", "[Séries] Utilisation cache LRU pour " + hashCount + " hashes (éviter OOM)");
                hashes = new ContentHashCache(hashDao, "serie", this.userId, this.playlistId);
            } else {
                Log.d("UpdateServiceLogic", "[Séries] Chargement normal des " + hashCount + " hashes");
                hashes = hashDao.loadHashes(this.userId, this.playlistId, "serie");
            }
            
            // One-element arrays so the batch processor and importSeriesFallback increment the
            // same counters this method reads for its final log and for the hash-purge condition.
            final int[] addedCount = {0};
            final int[] updatedCount = {0};
            final int[] unchangedCount = {0};
            final int[] deletedCount = {0};
            final int[] totalCount = {0};
            final HashMap pendingHashMap = new HashMap();
            final HashSet processedKeys = new HashSet();
            final ArrayList seriesBatch = new ArrayList();
            final ArrayList updateBatch = new ArrayList();
            final ArrayList hashBatch = new ArrayList();
            final HashSet receivedIds = new HashSet();
            // One size drives both the processor's flush threshold and the fallback's chunking.
            final int batchSize = ApiCredentials.getAdaptiveBatchSize();
            Log.d("UpdateServiceLogic", "[Séries] Utilisation batch adaptatif: " + batchSize);
            boolean streamingOk;
            try {
                // Any exception from the stream, even one thrown partway, only marks streamingOk
                // false; rows already flushed by earlier batches stay written.
                api.streamSeries(new ChannelBatchProcessor(this, listener, categoryNames, hashes, pendingHashMap, processedKeys, receivedIds, seriesBatch, updateBatch, hashBatch, addedCount, updatedCount, unchangedCount, totalCount, batchSize, hashDao, 0));
                streamingOk = true;
            } catch (Exception e2) {
                Log.e("UpdateServiceLogic", "[Séries] Erreur lors du streaming Séries", e2);
                streamingOk = false;
            }

            // Fallback en cas d'échec du flux principal (évite la suppression globale)
            boolean fallbackStillNeeded = !streamingOk || receivedIds.isEmpty();

            // The fallback runs both when streaming threw and when it finished with no series IDs,
            // because an empty receivedIds would otherwise reach the cleanup step with nothing to
            // compare against.
            if (fallbackStillNeeded) {
                if (streamingOk) {
                    Log.w("UpdateServiceLogic", "[Séries] Aucune donnée reçue via streaming - tentative fallback pour éviter une suppression accidentelle");
                }
                listener.onProgress(40, ctx.getString(R.string.update_retry_series));
                
                // Nettoyer les listes avant le fallback
                seriesBatch.clear();
                updateBatch.clear();
                hashBatch.clear();
                receivedIds.clear();
                // Counters and accumulators restart at zero so the final log and the purge check
                // describe the fallback pass alone, not a mix with the aborted stream.
                deletedCount[0] = 0;
                unchangedCount[0] = 0;
                updatedCount[0] = 0;
                addedCount[0] = 0;
                totalCount[0] = 0;
                processedKeys.clear();
                pendingHashMap.clear();
                
                // Recharger la map hash pour le fallback
                Map reloadedHashes;
                try {
                    // Hashes are reloaded from the DAO so the fallback compares against what is
                    // stored now, including hashes saved by any batch the stream already flushed.
                    // If reloading throws, an empty map leaves every received series without a
                    // stored hash.
                    reloadedHashes = useLru ? new ContentHashCache(hashDao, "serie", this.userId, this.playlistId) : hashDao.loadHashes(this.userId, this.playlistId, "serie");
                } catch (Exception e) {
                    Log.w("UpdateServiceLogic", "[Séries] Impossible de recharger les hashes, fallback avec map vide", e);
                    // Utilise la map vide si recharge impossible
                    reloadedHashes = new HashMap();
                }
                // A false result covers a null or failed get_series download, an exception, and
                // the listener asking to stop; each of them ends the update before any deletion.
                boolean fallbackOk = importSeriesFallback(categoryNames, reloadedHashes, pendingHashMap, processedKeys, receivedIds, seriesBatch, updateBatch, hashBatch, addedCount, updatedCount, unchangedCount, totalCount, batchSize, db, hashDao, listener, playlistId, userId);
                if (!fallbackOk) {
                    listener.onProgress(40, ctx.getString(R.string.update_error_series));
                    return false;
                }
                Log.d("UpdateServiceLogic", "[Séries] Fallback get_series exécuté avec succès");
            }
            // Saves whatever is left below the batch threshold from streaming or fallback. A
            // failed save is only logged, so the cleanup below still runs.
            if (!seriesBatch.isEmpty() || !updateBatch.isEmpty()) {
                try {
                    db.runInTransaction(new BatchSaveTask(seriesBatch, db, updateBatch, hashBatch, hashDao, 5));
                } catch (Exception e) {
                    Log.e("UpdateServiceLogic", "[Séries] Erreur lors de la sauvegarde du lot", e);
                }
            }
            try {
                Log.d("UpdateServiceLogic", "[Séries] Nettoyage des séries obsolètes...");
                List existingIds = db.serieDao().getIds(this.userId, this.playlistId);
                // Guard against emptying the library: with no IDs received, an empty local table
                // is a successful no-op, while existing rows make the update fail with nothing
                // deleted.
                if (receivedIds.isEmpty()) {
                    if (existingIds.isEmpty()) {
                        Log.w("UpdateServiceLogic", "[Séries] Aucune série récupérée et bibliothèque vide - rien à supprimer");
                        return true;
                    } else {
                        Log.w("UpdateServiceLogic", "[Séries] Aucune série récupérée ; suppression annulée pour protéger " + existingIds.size() + " séries existantes");
                        listener.onProgress(40, ctx.getString(R.string.update_error_series));
                        return false;
                    }
                }
                // Obsolete IDs are the stored IDs minus the received ones; with 10 stored and 8 of
                // them received, 2 rows are deleted and deletedCount becomes 2.
                HashSet obsoleteIds = new HashSet(existingIds);
                obsoleteIds.removeAll(receivedIds);
                if (!obsoleteIds.isEmpty()) {
                    deletedCount[0] = obsoleteIds.size();
                    db.serieDao().deleteByIds(this.userId, this.playlistId, new ArrayList(obsoleteIds));
                    // Hashes are purged only for the deleted IDs, and only when series were
                    // actually processed, so a totalCount of zero leaves the hash table alone.
                    if (!receivedIds.isEmpty() && totalCount[0] > 0) {
                        purgeObsoleteHashes(hashDao, "serie", this.userId, this.playlistId, new ArrayList(obsoleteIds));
                        Log.d("UpdateServiceLogic", "[Séries] Purge hash obsolètes - " + receivedIds.size() + " IDs conservés");
                    }
                }
                Log.d("UpdateServiceLogic", "[Séries] STREAMING TERMINÉ - Total traitées: " + totalCount[0] + " | Ajouts: " + addedCount[0] + " | Mises à jour: " + updatedCount[0] + " | Inchangées: " + unchangedCount[0] + " | Supprimées: " + deletedCount[0]);
                listener.onProgress(60, ctx.getString(R.string.update_series_completed));
                return true;
            } catch (Exception e3) {
                // Errors from the cleanup step and from everything before it are reported the same
                // way, with the exception message in the progress text.
                Log.e("UpdateServiceLogic", "[Séries] Exception générale", e3);
                listener.onProgress(40, ctx.getString(R.string.update_error_series_failed, e3.getMessage()));
                return false;
            }
        } catch (Exception e4) {
            Log.e("UpdateServiceLogic", "[Séries] Exception générale", e4);
            listener.onProgress(40, ctx.getString(R.string.update_error_series_failed, e4.getMessage()));
            return false;
        }
    }

    /**
     * Returns the trimmed category_id, or null when the object or field is missing, blank, or
     * reads null in any letter case. Example: "  12 " gives "12", while "NULL" and "   " give
     * null. Callers use null to skip an item or leave it out of a category map.
     */
    public static String extractCategoryId(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        String str = jsonObject.optString("category_id", null);
        if (str == null) {
            return null;
        }
        String strTrim = str.trim();
        if (strTrim.isEmpty() || "null".equalsIgnoreCase(strTrim)) {
            return null;
        }
        return strTrim;
    }

    /**
     * Purges guide rows older than seven days for this instance's playlist; the guide import calls
     * it at the start of every call, fresh or resumed.
     */
    public final void refresh() {
        purgeOldEpg(playlistId);
    }

    public final void clearEpgCache() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("EPGCachePrefs", 0);
        // Removes both preference keys for this playlist, so isEpgCacheValid fails even if the
        // file itself cannot be deleted.
        sharedPreferences.edit().remove("epg_cache_valid_" + playlistId).remove("epg_cache_timestamp_" + playlistId).apply();
        File cacheFile = getEpgCacheFile();
        // When an immediate delete fails, the file is scheduled for removal at JVM exit instead;
        // the method never throws for this.
        if (cacheFile.exists() && !cacheFile.delete()) {
            cacheFile.deleteOnExit();
        }
    }

    /**
     * Case-insensitive substring test after trimming: "Dummy Channel" and "no_dummy" both match,
     * null does not. Used to reject channel keys, titles and stored tvg-ids.
     */
    public static boolean isDummyName(String epgChannelName) {
        return epgChannelName != null && epgChannelName.trim().toLowerCase(java.util.Locale.ROOT).contains("dummy");
    }

    /**
     * Parses an XMLTV time "yyyyMMddHHmmss" with an optional offset into epoch milliseconds. Null,
     * input shorter than 14 characters, or non-numeric fields give 0, which the guide filter
     * treats as a time before its window.
     */
    public static long parseEpgDate(String s) {
        if (s == null) return 0;

        if (s.length() >= 14) {

            try {
                int year   = Integer.parseInt(s.substring(0, 4));
                int month  = Integer.parseInt(s.substring(4, 6)) - 1;
                int day    = Integer.parseInt(s.substring(6, 8));
                int hour   = Integer.parseInt(s.substring(8, 10));
                int minute = Integer.parseInt(s.substring(10, 12));
                int second = Integer.parseInt(s.substring(12, 14));


                // The fourteen digits are first read as UTC; any offset found below is then
                // subtracted to get the real instant.
                Calendar calSrv = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
                calSrv.set(year, month, day, hour, minute, second);
                calSrv.set(java.util.Calendar.MILLISECOND, 0);
                long absoluteTime = calSrv.getTimeInMillis();


                int offsetPos = -1;

                // Two offset positions are accepted: directly after the seconds ("...120000+0200",
                // at least 19 characters) or after one separator ("...120000 +0200", at least 20).
                // Otherwise a 'Z' at position 14 or at the end returns the UTC value unchanged.
                if (s.length() >= 19 && (s.charAt(14) == '+' || s.charAt(14) == '-')) {
                    offsetPos = 14;
                }
                else if (s.length() >= 20 && (s.charAt(15) == '+' || s.charAt(15) == '-')) {
                    offsetPos = 15;
                }
                else if (s.length() >= 15 && (s.charAt(14) == 'Z' || s.endsWith("Z"))) {
                    return absoluteTime;
                }

                if (offsetPos != -1) {

                    // Colons are removed so "+02:00" and "+0200" parse alike; a remainder shorter
                    // than five characters or without a sign leaves the time as UTC.
                    String tz = s.substring(offsetPos).trim().replace(":", "");

                    if (tz.length() >= 5 && (tz.charAt(0) == '+' || tz.charAt(0) == '-')) {
                        int offsetHours   = Integer.parseInt(tz.substring(1, 3));
                        int offsetMinutes = Integer.parseInt(tz.substring(3, 5));
                        int totalOffset   = offsetHours * 60 + offsetMinutes;

                        if (tz.charAt(0) == '-') totalOffset = -totalOffset;

                        // Local time minus offset gives UTC: for a clock part of 120000 with
                        // "+0200", totalOffset is 120 and the result is 10:00 UTC; with "-0530" it
                        // is -330, so 330 minutes are added and the result is 17:30 UTC.
                        calSrv.add(java.util.Calendar.MINUTE, -totalOffset);
                    }
                }

                // Also reached when no offset was found, for instance with exactly fourteen
                // digits, in which case the value is taken as UTC.
                return calSrv.getTimeInMillis();

            } catch (Exception e) {
                // Any parse or substring failure is logged and mapped to 0 rather than thrown, so
                // one bad attribute never stops the XML loop.
                Log.w(TAG, "Error parsing EPG date: " + s, e);
                return 0;
            }
        }
        return 0;
    }

    /**
     * Lecture tolérante d'un champ texte EPG.
     * En cas de texte invalide, l'erreur est comptée, le parser avance
     * d'un token et une chaîne vide est renvoyée.
     *
     * @return le texte lu, ou "" si le contenu était invalide (texte ignoré).
     */
    public static String readTextOrEmpty(XmlPullParser parser, String tag, AtomicInteger invalidCounter) throws IOException {
        try {
            return parser.nextText();
        } catch (XmlPullParserException e) {
            invalidCounter.incrementAndGet();
            Log.w(TAG, "⚠️ [Logic] EPG Parsing - Texte invalide dans <" + tag + ">, contenu ignoré.", e);
            // Avancer d'un token pour poursuivre le parsing
            try {
                // If skipping the token also fails, that exception is dropped too; the caller
                // continues with an empty string from wherever the parser now stands.
                parser.nextToken();
            } catch (Exception ignore) {
                // ignoré
            }
            return "";
        }
    }

    /**
     * Maps one live-stream JSON object to a ChaineTVEntity. The entity's field names do not match
     * the JSON values stored in them, so the mapping below is what readers of ChaineTVEntity
     * depend on; the caller passes userId, playlistId and a separate syncId, and categoryNames
     * supplies the group label.
     */
    public final ChaineTVEntity buildChannelEntity(JSONObject object, HashMap categoryNames, long userId, long playlistId, Long syncId) throws JSONException {
        ChaineTVEntity entity = new ChaineTVEntity();
        // getInt throws JSONException when stream_id is missing or not numeric; the exception
        // propagates instead of producing an entity.
        entity.channelId = object.getInt("stream_id");
        // userId is stored in startTime and playlistId in endTime.
        entity.startTime = userId;
        entity.endTime = playlistId;
        String name = object.optString("name", "");
        entity.name = name == null ? "" : name;
        try {
            // Building the URL is timed with the monotonic clock, and a call taking 10 ms or more
            // is logged with its stream id. Any failure leaves programTitle, which receives the
            // URL, as an empty string.
            long startNanos = SystemClock.elapsedRealtimeNanos();
            String streamUrl = this.apiClient.getLiveStreamUrl(object.getInt("stream_id"));
            long elapsedMs = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000000L;
            if (elapsedMs >= 10L) {
                Log.w(TAG, "⚠️ getLiveStreamUrl cost: " + elapsedMs + "ms (id=" + object.getInt("stream_id") + ")");
            }
            entity.programTitle = streamUrl;
        } catch (Exception e) {
            entity.programTitle = "";
        }
        String streamIcon = object.optString("stream_icon", "");
        // stream_icon lands in streamUrl, epg_channel_id in the tvg id, and the category id in the
        // logo field.
        entity.streamUrl = streamIcon == null ? "" : streamIcon;
        String epgChannelId = object.optString("epg_channel_id", "");
        entity.setTvgId(epgChannelId == null ? "" : epgChannelId);
        String categoryId = extractCategoryId(object);
        entity.setLogo(categoryId != null ? categoryId : "");
        // syncId, not the playlistId argument, is written to the entity's playlistId field.
        entity.playlistId = syncId;
        String categoryName;
        if (categoryId != null && !categoryId.isEmpty()) {
            categoryName = (String) categoryNames.get(categoryId);
        } else {
            categoryName = null;
        }
        // A missing category id, an unknown id, or a blank name all give the group name "Outros".
        entity.groupName = categoryName == null || categoryName.trim().isEmpty() ? "Outros" : categoryName;
        // tv_archive goes to mediaType and tv_archive_duration to number, both 0 when absent.
        entity.mediaType = object.optInt("tv_archive", 0);
        entity.number = object.optInt("tv_archive_duration", 0);
        // Date d'ajout, sinon date de dernière modification
        int added = DateUtils.parseTimestamp(object.optString("added", ""));
        // When "added" parses to 0, for instance because it is empty, last_modified is used
        // instead; when both parse to 0, position is 0.
        entity.position = added == 0 ? DateUtils.parseTimestamp(object.optString("last_modified", "")) : added;
        // Final guards make sure no string field of the entity is null, whatever the JSON held.
        if (entity.name == null) {
            entity.name = "";
        }
        if (entity.programTitle == null) {
            entity.programTitle = "";
        }
        if (entity.streamUrl == null) {
            entity.streamUrl = "";
        }
        if (entity.tvgId == null) {
            entity.setTvgId("");
        }
        return entity;
    }


    // ────────────────────── PARSING ──────────────────────

    public final FilmEntity parseFilm(JSONObject filmJson, long userId, long playlistId, Long groupId)
            throws JSONException {
        // Each call runs one group lookup on the database; a null groupId looks up -1, which gives
        // the fallback order below.
        final FilmEntity film = new FilmEntity();
        // A missing or non-numeric stream_id throws JSONException out of the method.
        film.setStreamId(filmJson.getInt("stream_id"));
        film.userId = userId;
        film.playlistId = playlistId;
        final String name = filmJson.optString("name", "");
        film.title = name == null ? "" : name;
        film.plot = filmJson.optString("description", "");
        try {
            final long startNanos = SystemClock.elapsedRealtimeNanos();
            // Same timing rule as live channels: 10 ms or more is logged, and any failure yields
            // an empty streamUrl.
            final String streamUrl = apiClient.getVodStreamUrl(filmJson.getInt("stream_id"));
            final long costMs = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000000L;
            if (costMs >= 10L) {
                Log.w("UpdateServiceLogic",
                        "⚠️ getVodStreamUrl cost: " + costMs + "ms (id=" + filmJson.getInt("stream_id") + ")");
            }
            film.streamUrl = streamUrl;
        } catch (Exception e) {
            film.streamUrl = "";
        }
        final String icon = filmJson.optString("stream_icon", "");
        film.posterUrl = icon == null ? "" : icon;
        // rating defaults to the string "0", and a missing category id becomes "".
        film.rating = filmJson.optString("rating", "0");
        final String categoryId = extractCategoryId(filmJson);
        film.categoryId = categoryId == null ? "" : categoryId;
        final GroupEntity group = database.groupDao().findById(groupId != null ? groupId : -1L);
        if (group != null) {
            film.order = group.getOrder();
        } else {
            // Films whose group is not found sort with order 9999, after any group whose stored
            // order is lower.
            film.order = 9999;
        }
        // "added" first, "last_modified" when "added" is missing
        final int added = DateUtils.parseTimestamp(filmJson.optString("added", ""));
        // For films "added" wins; last_modified is read only when "added" parses to 0.
        film.addedTime = added == 0 ? DateUtils.parseTimestamp(filmJson.optString("last_modified", "")) : added;
        film.containerExtension = filmJson.optString("container_extension", "");
        // An empty string from extractTmdbId means no id; only a non-empty value is set on the
        // entity.
        final String tmdbId = AppUtils.extractTmdbId(filmJson);
        if (!tmdbId.isEmpty()) {
            film.setTmdbId(tmdbId);
            LogMessageBuilder.appendAndLog(
                    new StringBuilder("[TMDB_DEBUG] Logic Film: SUCCESS - TMDB ID set: ").append(tmdbId).append(" for "),
                    film.title, "UpdateServiceLogic");
        } else {
            Log.v("UpdateServiceLogic", "[TMDB_DEBUG] Logic Film: NO TMDB ID - final tmdb='' for " + film.title);
        }
        film.groupId = groupId;
        if (film.title == null) {
            film.title = "";
        }
        if (film.streamUrl == null) {
            film.streamUrl = "";
        }
        if (film.posterUrl == null) {
            film.posterUrl = "";
        }
        if (film.genre == null) {
            film.genre = "";
        }
        return film;
    }

    /**
     * Builds a SerieEntity from a series JSON object. series_id must be present and numeric or
     * JSONException propagates; the name feeds both name and title, and every text field is forced
     * non-null before category resolution.
     */
    public final SerieEntity createSerieFromJson(JSONObject serieJson, long userId, long playlistId, Long groupId)
            throws JSONException {
        Log.d("UpdateServiceLogic",
                "[TMDB_DEBUG] Logic Serie: createSerieFromJson CALLED for " + serieJson.optString("name", "unknown"));
        final SerieEntity serie = new SerieEntity();
        serie.setSeriesId(serieJson.getInt("series_id"));
        serie.userId = userId;
        serie.playlistId = playlistId;
        final String name = serieJson.optString("name", "");
        serie.name = name != null ? name : "";
        serie.title = name == null ? "" : name;
        serie.plot = serieJson.optString("plot", "");
        final String cover = serieJson.optString("cover", "");
        serie.cover = cover == null ? "" : cover;
        final String categoryId = extractCategoryId(serieJson);
        serie.categoryId = categoryId == null ? "" : categoryId;
        // As with films, a null groupId looks up -1, and a missing group gives groupOrder 9999.
        final GroupEntity group = database.groupDao().findById(groupId != null ? groupId : -1L);
        if (group != null) {
            serie.groupOrder = group.getOrder();
        } else {
            serie.groupOrder = 9999;
        }
        // "last_modified" first, "added" when "last_modified" is missing
        final int lastModified = DateUtils.parseTimestamp(serieJson.optString("last_modified", ""));
        // For series the priority is the reverse of films: last_modified first, "added" only when
        // last_modified parses to 0.
        serie.lastModified = lastModified == 0 ? DateUtils.parseTimestamp(serieJson.optString("added", "")) : lastModified;
        serie.groupId = groupId;
        final String tmdbId = AppUtils.extractTmdbId(serieJson);
        if (!tmdbId.isEmpty()) {
            serie.setTmdbId(tmdbId);
            LogMessageBuilder.appendAndLog(
                    new StringBuilder("[TMDB_DEBUG] Logic Serie: SUCCESS - TMDB ID set: ").append(tmdbId).append(" for "),
                    serie.name, "UpdateServiceLogic");
        } else {
            Log.v("UpdateServiceLogic", "[TMDB_DEBUG] Logic Serie: NO TMDB ID - final tmdb='' for " + serie.name);
        }
        // Fields the JSON never set stay null on a new entity, so each is replaced with ""; title
        // falls back to the name first.
        if (serie.name == null) {
            serie.name = "";
        }
        if (serie.title == null) {
            serie.title = serie.name;
        }
        if (serie.plot == null) {
            serie.plot = "";
        }
        if (serie.cover == null) {
            serie.cover = "";
        }
        if (serie.originalName == null) {
            serie.originalName = "";
        }
        if (serie.cast == null) {
            serie.cast = "";
        }
        if (serie.director == null) {
            serie.director = "";
        }
        if (serie.genre == null) {
            serie.genre = "";
        }
        if (serie.releaseDate == null) {
            serie.releaseDate = "";
        }
        if (serie.rating == null) {
            serie.rating = "";
        }
        if (serie.backdropPath == null) {
            serie.backdropPath = "";
        }
        if (serie.categoryId == null) {
            serie.categoryId = "";
        }
        if (serie.trailerUrl == null) {
            serie.trailerUrl = "";
        }
        if (serie.country == null) {
            serie.country = "";
        }
        if (serie.tmdbId == null) {
            serie.tmdbId = "";
        }
        // resolveCategory runs after the defaults, so it never sees null fields; a null result
        // becomes "Outros".
        final String categoryName = serie.resolveCategory();
        serie.category = categoryName == null ? "Outros" : categoryName;
        if (serie.name == null) {
            serie.name = "";
        }
        if (serie.title == null) {
            serie.title = "";
        }
        if (serie.cover == null) {
            serie.cover = "";
        }
        if (serie.director == null) {
            serie.director = "";
        }
        return serie;
    }

    // ────────────────────── IMPORT FILMS ──────────────────────

    public final boolean importFilmsFallback(
            HashMap<String, String> vodCats,
            Map<Integer, String> existingHashMap,
            HashMap<String, GroupEntity> vodGroupMap,
            HashSet<String> seenVodGroupKeys,
            HashSet<Integer> seenFilmIds,
            ArrayList<FilmEntity> newFilmsList,
            ArrayList<FilmEntity> existingFilmsToUpdate,
            ArrayList<ContentHashEntity> newHashesList,
            int[] added,
            int[] updated,
            int[] unchanged,
            int[] processed,
            int batchSize,
            AppDatabase dbWriteLocal,
            ContentHashDao contentHashDao,
            ProgressListener progressCallback,
            long playlistId,
            long userId) {
        // Whole-catalogue path used when VOD streaming fails or returns nothing: the full
        // get_vod_streams array is downloaded, cut into chunks of batchSize, and each chunk goes
        // through processFilmBatch with the caller's shared maps, lists and counters. It returns
        // false on a null array, on any exception, when the listener is no longer active, or when
        // a chunk returns false.
        try {
            // get() blocks until the whole array has been downloaded and parsed into memory.
            final JSONArray localFilms = (JSONArray) apiClient.getVodStreams().get();
            if (localFilms == null) {
                Log.e("UpdateServiceLogic", "[Films] Fallback get_vod_streams a retourné null");
                return false;
            }

            final int totalFilms = localFilms.length();
            // The initial capacity is batchSize clamped to 1..1000 so a very large or non-positive
            // size cannot distort the allocation; the chunking itself still uses batchSize.
            final ArrayList<JSONObject> tmpBatch = new ArrayList<>(Math.max(1, Math.min(batchSize, 1000)));
            for (int j = 0; j < totalFilms; j++) {
                // The loop goes on only while isActive() reports true; a false result ends the
                // import with false.
                if (!progressCallback.isActive()) return false;
                tmpBatch.add(localFilms.getJSONObject(j));
                // With 2500 films and batchSize 1000, chunks of 1000 are processed at j = 999 and
                // j = 1999 and the last 500 by the return statement; with batchSize 0 or less
                // every film is processed as its own chunk.
                if (tmpBatch.size() >= batchSize) {
                    if (!processFilmBatch(tmpBatch, vodCats, existingHashMap, vodGroupMap, seenVodGroupKeys, seenFilmIds,
                            newFilmsList, existingFilmsToUpdate, newHashesList, added, updated, unchanged, processed,
                            totalFilms, batchSize, dbWriteLocal, contentHashDao, progressCallback, playlistId, userId)) {
                        return false;
                    }
                    tmpBatch.clear();
                }
            }
            // An empty remainder counts as success; otherwise the result of the last chunk
            // decides.
            return tmpBatch.isEmpty() || processFilmBatch(tmpBatch, vodCats, existingHashMap, vodGroupMap, seenVodGroupKeys, seenFilmIds,
                    newFilmsList, existingFilmsToUpdate, newHashesList, added, updated, unchanged, processed,
                    totalFilms, batchSize, dbWriteLocal, contentHashDao, progressCallback, playlistId, userId);
        } catch (Exception e) {
            Log.e("UpdateServiceLogic", "[Films] Fallback get_vod_streams a échoué", e);
            return false;
        }
    }

    // ────────────────────── IMPORT SÉRIES ──────────────────────

    public final boolean importSeriesFallback(
            HashMap<String, String> serieCats,
            Map<Integer, String> existingHashMap,
            HashMap<String, GroupEntity> serieGroupMap,
            HashSet<String> seenSerieGroupKeys,
            HashSet<Integer> seenSerieIds,
            ArrayList<SerieEntity> newSeriesList,
            ArrayList<SerieEntity> existingSeriesToUpdate,
            ArrayList<ContentHashEntity> newHashesList,
            int[] added,
            int[] updated,
            int[] unchanged,
            int[] processed,
            int batchSize,
            AppDatabase dbWriteLocal,
            ContentHashDao contentHashDao,
            ProgressListener progressCallback,
            long playlistId,
            long userId) {
        // Series counterpart of importFilmsFallback: get_series is downloaded whole and chunked
        // into processSerieBatch, with the same false results and the same remainder handling.
        try {
            final JSONArray localSeries = (JSONArray) apiClient.getSeries().get();
            if (localSeries == null) {
                Log.e("UpdateServiceLogic", "[Séries] Fallback get_series a retourné null");
                return false;
            }

            final int totalSeries = localSeries.length();
            final ArrayList<JSONObject> tmpBatch = new ArrayList<>(Math.max(1, Math.min(batchSize, 1000)));
            for (int j = 0; j < totalSeries; j++) {
                // Only isActive() is checked here while processSerieBatch checks shouldContinue(),
                // so either listener method returning false stops the import.
                if (!progressCallback.isActive()) return false;
                tmpBatch.add(localSeries.getJSONObject(j));
                if (tmpBatch.size() >= batchSize) {
                    if (!processSerieBatch(tmpBatch, serieCats, existingHashMap, serieGroupMap, seenSerieGroupKeys, seenSerieIds,
                            newSeriesList, existingSeriesToUpdate, newHashesList, added, updated, unchanged, processed,
                            totalSeries, batchSize, dbWriteLocal, contentHashDao, progressCallback, playlistId, userId)) {
                        return false;
                    }
                    tmpBatch.clear();
                }
            }
            return tmpBatch.isEmpty() || processSerieBatch(tmpBatch, serieCats, existingHashMap, serieGroupMap, seenSerieGroupKeys, seenSerieIds,
                    newSeriesList, existingSeriesToUpdate, newHashesList, added, updated, unchanged, processed,
                    totalSeries, batchSize, dbWriteLocal, contentHashDao, progressCallback, playlistId, userId);
        } catch (Exception e) {
            Log.e("UpdateServiceLogic", "[Séries] Fallback get_series a échoué", e);
            return false;
        }
    }

    // ────────────────────── EPG UTILS ──────────────────────

    public final File getEpgCacheDir() {
        // Guide files live in an epg_cache folder under the app cache directory. The path is
        // returned even when mkdirs fails; creating a file in it then fails in the caller with an
        // IOException.
        final File baseDir = new File(context.getCacheDir(), "epg_cache");
        if (!baseDir.exists() && !baseDir.mkdirs()) {
            Log.w("UpdateServiceLogic", "⚠️ Impossible de créer le répertoire cache EPG: " + baseDir.getAbsolutePath());
        }
        return baseDir;
    }

    public final File getEpgCacheFile() {
        // One cache file per playlist, named from playlistId, so resumable imports of different
        // playlists do not share a file.
        return new File(getEpgCacheDir(), "cached_epg_" + playlistId + ".xml");
    }

    /**
     * Filters the list in place, then writes the rest through AppUtils.importEpgEntries and
     * returns how many entries were kept. Callers pass a copy of their buffer because rejected
     * entries are removed from the list given here. Runs on executor threads as well as on the
     * parsing thread.
     */
    public final int saveEpgEntries(ArrayList<EPGEntity> entities) {
        if (entities.isEmpty()) return 0;
        int validCount;
        if (entities.isEmpty()) {
            validCount = 0;
        } else {
            // Drop null or invalid entries in place
            final Iterator<EPGEntity> iterator = entities.iterator();
            validCount = 0;
            while (iterator.hasNext()) {
                final EPGEntity entity = iterator.next();
                // Null entries and those rejected by matchesChannelTvgId are dropped; since a
                // tvg-id mismatch is still accepted there, only empty or dummy keys, dummy titles
                // and non-positive channelIds are removed.
                if (entity != null && matchesChannelTvgId(entity)) {
                    validCount++;
                    continue;
                }
                iterator.remove();
            }
        }
        // Nothing valid means no database call and no ThreadUtils.release().
        if (validCount == 0) return 0;
        // The pause flag is read just before the write and passed to importEpgEntries along with
        // enabled; release() follows the import in that order.
        final boolean wasPaused = ThreadUtils.pauseActive.get();
        AppUtils.importEpgEntries(database, entities, enabled, wasPaused);
        ThreadUtils.release();
        return validCount;
    }

    /**
     * Valid only when the file exists and is non-empty, the per-playlist flag is set, the
     * timestamp is positive, and it is at most six hours (21,600,000 ms) old. A file saved seven
     * hours ago logs 420 minutes and returns false.
     */
    public final boolean isEpgCacheValid(File cacheFile) {
        if (!cacheFile.exists() || cacheFile.length() == 0) return false;
        final SharedPreferences sp = context.getSharedPreferences("EPGCachePrefs", Context.MODE_PRIVATE);
        final long pid = playlistId;
        if (!sp.getBoolean("epg_cache_valid_" + pid, false)) return false;
        final long savedTs = sp.getLong("epg_cache_timestamp_" + pid, 0L);
        if (savedTs <= 0L) return false;
        final long ageMs = System.currentTimeMillis() - savedTs;
        final boolean valid = ageMs <= 6 * 60 * 60 * 1000L;
        if (!valid) {
            Log.d("UpdateServiceLogic", "♻️ Cache EPG expiré (" + (ageMs / 60000) + " min) - re-téléchargement requis");
        }
        return valid;
    }

    /**
     * Called right after a download is persisted, so a resumed call within six hours reuses the
     * file instead of downloading again.
     */
    public final void markEpgCacheValid() {
        final SharedPreferences sp = context.getSharedPreferences("EPGCachePrefs", Context.MODE_PRIVATE);
        final long pid = playlistId;
        sp.edit()
                .putBoolean("epg_cache_valid_" + pid, true)
                .putLong("epg_cache_timestamp_" + pid, System.currentTimeMillis())
                .apply();
    }

    // ────────────────────── PROCESS FILMS BATCH ──────────────────────

    public final boolean processFilmBatch(
            ArrayList<JSONObject> batch,
            HashMap<String, String> vodCats,
            Map<Integer, String> existingHashMap,
            HashMap<String, GroupEntity> vodGroupMap,
            HashSet<String> seenVodGroupKeys,
            HashSet<Integer> seenFilmIds,
            ArrayList<FilmEntity> newFilmsList,
            ArrayList<FilmEntity> existingFilmsToUpdate,
            ArrayList<ContentHashEntity> newHashesList,
            int[] added,
            int[] updated,
            int[] unchanged,
            int[] processed,
            int totalFilms,
            int batchSize,
            AppDatabase dbWriteLocal,
            ContentHashDao contentHashDao,
            ProgressListener progressCallback,
            long playlistId,
            long userId) {

        // An empty batch writes nothing and just reports the current isActive() state.
        if (batch.isEmpty()) {
            return progressCallback.isActive();
        }


        // First pass makes sure a group exists for every category in the batch before any film
        // needs its id. seenVodGroupKeys spans all batches of one import, so each key reaches the
        // database at most once per update, even when that attempt failed.
        for (JSONObject filmJson : batch) {
            if (!progressCallback.isActive()) return false;
            final String categoryId = extractCategoryId(filmJson);
            if (categoryId == null) continue;
            final String rawTitle = vodCats.getOrDefault(categoryId, "Outros");
            // The key joins playlist, category id, display name and the VOD type, e.g.
            // "7_12_Action_VOD"; a renamed category gets a new key, finds no group by the new
            // name, and a new group row is inserted.
            final String groupKey = playlistId + "_" + categoryId + "_" + rawTitle + "_VOD";
            if (seenVodGroupKeys.add(groupKey)) {
                try {
                    GroupEntity localGroup = dbWriteLocal.groupDao().findByPlaylistCategoryNameType(playlistId, categoryId, rawTitle, "VOD");
                    if (localGroup == null) {
                        localGroup = new GroupEntity();
                        localGroup.playlistId = playlistId;
                        localGroup.categoryId = categoryId;
                        localGroup.originalName = rawTitle;
                        localGroup.customName = rawTitle;
                        localGroup.type = "VOD";
                        localGroup.addedOn = new Date();
                        localGroup.isVisible = true;
                        localGroup.userId = userId;
                        final long id = dbWriteLocal.groupDao().insertGroup(localGroup);
                        // A non-positive insert id leaves the group uncached, so films of that
                        // category are later skipped at the groupId check.
                        if (id > 0) localGroup.id = id;
                    }
                    // Only groups with a positive id enter vodGroupMap; the second pass looks them
                    // up by the same key string.
                    if (localGroup.getId() > 0) vodGroupMap.put(groupKey, localGroup);
                } catch (Exception e) {
                    Log.e("UpdateServiceLogic", "[Films] Exception lors de la gestion du groupe: " + groupKey, e);
                }
            }
        }

        // Traiter chaque film
        for (JSONObject filmJson : batch) {
            // Second pass: each film is counted, compared with its stored hash, and queued for
            // insert or update.
            if (!progressCallback.isActive()) return false;
            try {
                final int filmId = filmJson.optInt("stream_id", -1);
                if (filmId == -1) continue;
                // The id is recorded as received before any other check, so films skipped below
                // for a missing category or group are still kept out of the obsolete-ID deletion
                // in updateFilms.
                seenFilmIds.add(filmId);
                processed[0]++;

                // The hash covers the JSON object together with its extracted TMDB id; the stored
                // value comes from existingHashMap, which is either a plain map or a
                // ContentHashCache.
                final String currentHash = AppUtils.buildMovieHash(AppUtils.extractTmdbId(filmJson), filmJson);
                final String previousHash = existingHashMap.get(filmId);

                final String categoryId = extractCategoryId(filmJson);
                // A film without a usable category is counted as processed but neither as added,
                // updated nor unchanged.
                if (categoryId == null) continue;
                // One query per film, only to read the stored TMDB id; a missing row leaves dbTmdb
                // empty and tmdbMissingInDb false.
                final FilmEntity existingFilm = dbWriteLocal.filmDao().findFilmByStreamId(filmId, userId, playlistId);
                String dbTmdb = "";
                if (existingFilm != null) {
                    final String storedTmdb = existingFilm.tmdbId != null ? String.valueOf(existingFilm.tmdbId) : null;
                    if (storedTmdb != null) {
                        dbTmdb = storedTmdb;
                    }
                }
                final String jsonTmdb = AppUtils.extractTmdbId(filmJson);
                final boolean hashChanged = AppUtils.hasContentChanged(previousHash, currentHash);
                // Both an empty string and "0" count as no TMDB id, on the database side and on
                // the JSON side.
                final boolean tmdbMissingInDb = existingFilm != null && (dbTmdb.isEmpty() || "0".equals(dbTmdb));
                final boolean tmdbAvailableInJson = !jsonTmdb.isEmpty() && !"0".equals(jsonTmdb);

                // Update on content change, or when the JSON can fill a TMDB id missing in DB
                if (hashChanged || (tmdbMissingInDb && tmdbAvailableInJson)) {
                    Log.d("UpdateServiceLogic", "[TMDB_DEBUG] Logic Film: "
                            + (hashChanged ? "CONTENT CHANGED" : "FORCED TMDB UPDATE") + " for "
                            + filmJson.optString("name", "unknown") + " - DB TMDB: '" + dbTmdb
                            + "' JSON TMDB: '" + jsonTmdb + "'");

                    final String rawCategoryTitleToUse = vodCats.getOrDefault(categoryId, "Outros");
                    final String createdGroupKey = playlistId + "_" + categoryId + "_" + rawCategoryTitleToUse + "_VOD";
                    final GroupEntity groupOfNewFilm = vodGroupMap.get(createdGroupKey);
                    // Without a cached group id the film is left out of this pass: no entity and
                    // no hash row are queued for it.
                    final Long groupId = groupOfNewFilm != null ? Long.valueOf(groupOfNewFilm.getId()) : null;

                    if (groupId != null) {
                        final FilmEntity filmToUpdateOrInsert = parseFilm(filmJson, userId, playlistId, groupId);
                        // No stored hash means insert; any stored hash, even when the update was
                        // forced by a TMDB id, means update.
                        if (previousHash != null) {
                            existingFilmsToUpdate.add(filmToUpdateOrInsert);
                            updated[0]++;
                        } else {
                            newFilmsList.add(filmToUpdateOrInsert);
                            added[0]++;
                        }
                        // A hash row is queued for each written film, so BatchSaveTask receives
                        // the hashes alongside the entities that produced them.
                        final ContentHashEntity filmHash = new ContentHashEntity();
                        filmHash.contentType = "film";
                        filmHash.contentId = filmId;
                        filmHash.userId = userId;
                        filmHash.playlistId = playlistId;
                        filmHash.hash = currentHash;
                        filmHash.lastChecked = System.currentTimeMillis();
                        newHashesList.add(filmHash);
                    }
                } else {
                    Log.v("UpdateServiceLogic", "[TMDB_DEBUG] Logic Film: NO UPDATE for " + filmJson.optString("name", "unknown") +
                            " - contentChanged: " + hashChanged +
                            " tmdbMissingInDb: " + tmdbMissingInDb +
                            " tmdbAvailableInJson: " + tmdbAvailableInJson +
                            " - DB TMDB: '" + dbTmdb + "' JSON TMDB: '" + jsonTmdb + "'");
                    unchanged[0]++;
                }

                // Flushes once inserts plus updates reach batchSize: with batchSize 1000 and 600 +
                // 400 queued, one transaction runs and all three lists start empty again. The
                // lists are cleared whether or not the transaction succeeded.
                if ((newFilmsList.size() + existingFilmsToUpdate.size()) >= batchSize) {
                    try {
                        dbWriteLocal.runInTransaction(new BatchSaveTask(
                                newFilmsList, dbWriteLocal, existingFilmsToUpdate, newHashesList, contentHashDao, 3));
                    } catch (Exception e) {
                        Log.e("UpdateServiceLogic", "[Films] Erreur lors de la sauvegarde du lot", e);
                    }
                    newFilmsList.clear();
                    existingFilmsToUpdate.clear();
                    newHashesList.clear();
                    Log.d("UpdateServiceLogic", "[Films] Lot intermédiaire sauvegardé (total=" + processed[0] + ")" +
                        " - ajouts=" + added[0] + ", mises à jour=" + updated[0] + ", inchangés=" + unchanged[0]);
                }
                
                // Progress every 500 processed films maps to 15..65 percent: 1000 of 4000 gives 15
                // + 1000*50/4000 = 27. A totalFilms of 0 divides by the processed count instead,
                // which gives 65.
                if (processed[0] % 500 == 0) {
                    final int total = totalFilms > 0 ? totalFilms : processed[0];
                    final int progress = Math.min(50, (processed[0] * 50) / Math.max(1, total));
                    progressCallback.onProgress(15 + progress, context.getString(R.string.update_processing_films, processed[0]));
                }
            } catch (Exception e) {
                // One bad film is logged and skipped; the rest of the batch continues.
                Log.e("UpdateServiceLogic", "[Films] Erreur lors du traitement d'un film", e);
            }
        }
        // The last isActive() answer decides whether the caller goes on to the next chunk.
        return progressCallback.isActive();
    }


    /**
     * Series counterpart of processFilmBatch: the same two passes, hash rule and flush threshold,
     * with shouldContinue() as the stop signal, AppUtils.computeHash for the hash and "_SERIE" in
     * group keys.
     */
    public final boolean processSerieBatch(
            ArrayList<JSONObject> batch,
            HashMap<String, String> categoryMapping,
            Map<Integer, String> currentHashes,
            HashMap<String, GroupEntity> groupCache,
            HashSet<String> processedGroupKeys,
            HashSet<Integer> newStreamIds,
            ArrayList<SerieEntity> series,
            ArrayList<SerieEntity> seriesToUpdate,
            ArrayList<ContentHashEntity> allContentHashes,
            int[] addedCount,
            int[] updatedCount,
            int[] skippedCount,
            int[] totalCount,
            int totalSeries,
            int batchSize,
            AppDatabase database,
            ContentHashDao contentHashDao,
            ProgressListener progressCallback,
            long playlistId,
            long userId
    ) {
        Log.d("UpdateServiceLogic", "[TMDB_DEBUG] Logic Serie: processSerieBatch CALLED with " + batch.size() + " items");
        // An empty batch writes nothing and returns the current shouldContinue() answer.
        if (batch.isEmpty()) return progressCallback.shouldContinue();

        // Préparer les groupes
        for (JSONObject serie : batch) {
            if (!progressCallback.shouldContinue()) return false;

            String categoryId = extractCategoryId(serie);
            if (categoryId != null) {
                String categoryName = categoryMapping.getOrDefault(categoryId, "Outros");
                String groupKey = playlistId + "_" + categoryId + "_" + categoryName + "_SERIE";

                if (processedGroupKeys.add(groupKey)) {
                    try {
                        // Groups are created only for positive playlist and user ids; otherwise
                        // the key is still marked seen, so the error is logged once per key and
                        // those series are skipped later for lack of a group.
                        if (playlistId > 0 && userId > 0) {
                            GroupDao groupDao = database.groupDao();
                            GroupEntity group = groupDao.findByPlaylistCategoryNameType(playlistId, categoryId, categoryName, "SERIE");
                            if (group == null) {
                                group = new GroupEntity();
                                group.playlistId = playlistId;
                                group.categoryId = categoryId;
                                group.originalName = categoryName;
                                group.customName = categoryName;
                                group.type = "SERIE";
                                group.addedOn = new Date();
                                group.isVisible = true;
                                group.userId = userId;

                                long insertedId = database.groupDao().insertGroup(group);
                                if (insertedId > 0) {
                                    group.id = insertedId;
                                }
                            }
                            // Only groups with a positive id are cached under their key.
                            if (group.getId() > 0) groupCache.put(groupKey, group);
                        } else {
                            Log.e("UpdateServiceLogic",
                                    "[Séries] IDs invalides: playlistId=" + playlistId + ", userId=" + userId);
                        }
                    } catch (Exception e) {
                        Log.e("UpdateServiceLogic",
                                "[Séries] Exception lors de la gestion du groupe: " + groupKey, e);
                    }
                }
            }
        }

        // Vérifier les hashes
        for (JSONObject serie : batch) {
            if (!progressCallback.shouldContinue()) return false;

            try {
                int streamId = serie.optInt("series_id", -1);
                if (streamId == -1) {
                    continue;
                }
                // Recorded before the category and group checks, as for films, so skipped series
                // are not deleted as obsolete.
                newStreamIds.add(streamId);
                totalCount[0]++;

                // A series with no stored hash reaches hasHashChanged with currentHash null.
                String newHash = AppUtils.computeHash(serie);
                String currentHash = currentHashes.get(streamId);

                Log.d("UpdateServiceLogic", "[TMDB_DEBUG] Logic Serie: Hash check for " + serie.optString("name", "unknown") +
                      " - existing: " + currentHash + ", new: " + newHash);

                String categoryId = extractCategoryId(serie);
                if (categoryId == null) continue;

                // Vérifier si la série existe en BDD et si elle a un TMDB
                SerieDao serieDao = database.serieDao();
                // One query per series by series_id, user and playlist, only to read the stored
                // TMDB id.
                SerieEntity existingSerie = serieDao.findById(streamId, userId, playlistId);
                String dbTmdb = "";
                if (existingSerie != null && existingSerie.tmdbId != null) {
                    dbTmdb = existingSerie.tmdbId;
                }
                String jsonTmdb = AppUtils.extractTmdbId(serie);
                boolean hasHashChange = AppUtils.hasHashChanged(currentHash, newHash);
                boolean tmdbMissingInDb = existingSerie != null && (dbTmdb.isEmpty() || "0".equals(dbTmdb));
                boolean hasTmdbInJson = !jsonTmdb.isEmpty() && !"0".equals(jsonTmdb);

                // Règle: insérer seulement si hash change OU (TMDB absent d'une série existante ET présent dans le JSON)
                boolean shouldUpdate = hasHashChange || (tmdbMissingInDb && hasTmdbInJson);

                if (shouldUpdate) {
                    String debugReason = hasHashChange ? "CONTENT CHANGED" : "FORCED TMDB UPDATE";
                    Log.d("UpdateServiceLogic", "[TMDB_DEBUG] Logic Serie: " + debugReason + " for " + serie.optString("name", "unknown") +
                          " - DB TMDB: '" + dbTmdb +
                          "' JSON TMDB: '" + jsonTmdb + "'");

                    String categoryName = categoryMapping.getOrDefault(categoryId, "Outros");
                    String groupKey = playlistId + "_" + categoryId + "_" + categoryName + "_SERIE";
                    GroupEntity group = groupCache.get(groupKey);
                    Long groupId = group != null ? group.getId() : null;

                    // Without a cached group the series is skipped, and no entity or hash row is
                    // queued for it.
                    if (groupId != null) {
                        SerieEntity serieEntity = createSerieFromJson(serie, userId, playlistId, groupId);
                        // New versus update is decided by the stored hash alone: null inserts,
                        // anything else updates.
                        boolean isNewContent = (currentHash == null);
                        
                        if (isNewContent) {
                            series.add(serieEntity);
                            addedCount[0]++;
                        } else {
                            seriesToUpdate.add(serieEntity);
                            updatedCount[0]++;
                        }
                        
                        ContentHashEntity contentHash = new ContentHashEntity();
                        contentHash.contentType = "serie";
                        contentHash.contentId = streamId;
                        contentHash.userId = userId;
                        contentHash.playlistId = playlistId;
                        contentHash.hash = newHash;
                        contentHash.lastChecked = System.currentTimeMillis();
                        allContentHashes.add(contentHash);
                    }
                } else {
                    Log.v("UpdateServiceLogic", "[TMDB_DEBUG] Logic Serie: NO UPDATE for " + serie.optString("name", "unknown") +
                          " - contentChanged: " + hasHashChange + " tmdbMissingInDb: " + tmdbMissingInDb + " tmdbAvailableInJson: " + hasTmdbInJson +
                          " - DB TMDB: '" + dbTmdb +
                          "' JSON TMDB: '" + jsonTmdb + "'");
                    skippedCount[0]++;
                }

                // Sauvegarde par lots
                if (series.size() + seriesToUpdate.size() >= batchSize) {
                    // Same flush rule as films: inserts plus updates reaching batchSize trigger
                    // one transaction, and the lists are cleared afterwards even when it failed.
                    try {
                        database.runInTransaction(new BatchSaveTask(series, database, seriesToUpdate, allContentHashes, contentHashDao, 5));
                    } catch (Exception e) {
                        Log.e("UpdateServiceLogic", "[Séries] Erreur lors de la sauvegarde du lot", e);
                    }
                    series.clear();
                    seriesToUpdate.clear();
                    allContentHashes.clear();
                    Log.d("UpdateServiceLogic", "[Séries] Lot intermédiaire sauvegardé (total=" + totalCount[0] + ") - ajouts=" + addedCount[0] + ", mises à jour=" + updatedCount[0] + ", inchangées=" + skippedCount[0]);

                }

                // Progress update tous les 500
                if (totalCount[0] % 500 == 0) {
                    int safeTotal = Math.max(1, totalSeries > 0 ? totalSeries : totalCount[0]);
                    // Maps progress to 35..65 percent: with 500 of 2000 series, 30 + 500*30/2000 +
                    // 5 = 42. totalCount is the running count across all batches, so the update
                    // fires at 500, 1000 and so on.
                    int progress = 30 + Math.min(30, (totalCount[0] * 30 / safeTotal)) + 5;
                    progressCallback.onProgress(progress, context.getString(R.string.update_processing_series, totalCount[0]));

                }

            } catch (Exception e) {
                Log.e("UpdateServiceLogic", "[Séries] Erreur lors du traitement d'une série", e);
            }
        }

        return progressCallback.shouldContinue();
    }

    /**
     * Deletes guide rows older than seven days for the given playlist inside a database
     * transaction; -1 or a missing database makes it a no-op, and failures are logged, never
     * thrown.
     */
    public final void purgeOldEpg(long playlistId) {
        if (playlistId == -1 || database == null) return;
        long retentionMillis = TimeUnit.DAYS.toMillis(7);
        long cutoffTime = System.currentTimeMillis() - retentionMillis;
        // The cutoff is rendered in UTC as fourteen digits followed by the literal " +0000", the
        // shape parseEpgDate reads, and is handed with the playlist id to the transaction task.
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss ' +0000'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String cutoffDate = format.format(new Date(cutoffTime));
        try {
            database.runInTransaction(new androidx.media3.exoplayer.video.k_2(this, playlistId, cutoffDate, 7));
            Log.d("UpdateServiceLogic", "[Logic][EPG] Suppression ciblée (> 7 jours) playlistId=" + playlistId + ", cutoff=" + cutoffDate);
        } catch (Exception e) {
            Log.w("UpdateServiceLogic", "[Logic][EPG] Impossible de purger les données anciennes pour playlistId=" + playlistId, e);
        }
    }

    /**
     * Decides whether a guide entry may be stored. It returns false only for an empty or dummy
     * channel key, a dummy title, or a null or non-positive channelId; every other entry is
     * accepted, with or without a matching tvg-id.
     */
    public final boolean matchesChannelTvgId(EPGEntity entity) {
        // Keys are compared trimmed and lower-cased, so " Chan.One " and "chan.one" match.
        String streamId = entity.channelKey != null ? entity.channelKey.trim().toLowerCase(Locale.ROOT) : null;
        if (streamId == null || streamId.isEmpty() || isDummyName(streamId)) return false;
        if (isDummyName(entity.title)) return false;

        // The guide import fills channelId with the playlist id, so the allowed set and its cache
        // entry are per playlist.
        Long channelId = entity.channelId;
        if (channelId == null || channelId <= 0) return false;

        // First use of a channelId loads its tvg-ids from channelDao, normalised like the key; two
        // threads may both query on first use, and the later put stores a set built the same way.
        Set<String> allowedIds = cache.get(channelId);
        if (allowedIds == null) {
            AppDatabase db = database;
            if (db != null) {
                List<String> ids = db.channelDao().getTvgIds(channelId);
                HashSet<String> normalized = new HashSet<>();
                for (String id : ids) {
                    String value = id != null ? id.trim().toLowerCase(Locale.ROOT) : null;
                    if (value != null && !value.isEmpty() && !isDummyName(value)) {
                        normalized.add(value);
                    }
                }
                // An empty set is cached too, so a playlist without tvg-ids is not queried again.
                allowedIds = normalized.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(normalized);
                cache.put(channelId, allowedIds);
            }
        }

        if (allowedIds == null || allowedIds.isEmpty()) {
            // If we don't have any tvg-ids for this playlist yet, keep the program.
            return true;
        }

        if (allowedIds.contains(streamId)) return true;

        // Only the first mismatch is logged, to avoid log spam.
        if (running.compareAndSet(false, true)) {
            Log.w("UpdateServiceLogic",
                    "[EPG][Logic] Aucun tvgId correspondant pour '" + streamId + "' sur playlist=" + channelId +
                            ". Conservation des programmes mais vérifier l'association des chaînes."
            );
        }

        return true;
    }

    /**
     * Updates live channels; returns true when the table matches the received stream IDs, false
     * when categories cannot be fetched, streaming throws, the final save fails, nothing is
     * received while channels exist, or an exception escapes. There is no whole-array fallback
     * here: a streaming error ends the update at once.
     */
    public final boolean updateChannels(ProgressListener progressCallback) {
        try {
            progressCallback.onProgress(50, context.getString(R.string.update_channels_preparation));

            // Correspondance identifiant de catégorie -> nom
            JSONArray categoryArray = apiClient.fetchLiveCategories().get();
            // get() blocks until the live categories arrive; null stops the update before any hash
            // is loaded.
            if (categoryArray == null) {
                progressCallback.onProgress(50, context.getString(R.string.update_error_live_categories));
                return false;
            }

            // Same category mapping as films and series; missing names become "Outros".
            HashMap<String, String> categoryMapping = new HashMap<>();
            for (int i = 0; i < categoryArray.length(); i++) {
                JSONObject catObj = categoryArray.getJSONObject(i);
                String categoryId = extractCategoryId(catObj);
                if (categoryId != null) {
                    String catName = catObj.optString("category_name", "Outros");
                    categoryMapping.put(categoryId, catName);
                }
            }

            ContentHashDao contentHashDao = database.contentHashDao();
            
            // Utiliser un cache LRU si trop de hashes
            int hashCount = contentHashDao.countHashes(userId, playlistId, "channel");
            Log.d("UpdateServiceLogic", "[Chaînes] Hash count total: " + hashCount);
            
            Map<Integer, String> currentHashes;
            // Same 20000 threshold as films and series for switching to ContentHashCache.
            if (hashCount > 20000) {
                Log.d("UpdateServiceLogic", "[Chaînes] Utilisation cache LRU pour " + hashCount + " hashes (éviter OOM)");
                currentHashes = new ContentHashCache(contentHashDao, "channel", userId, playlistId);
            } else {
                Log.d("UpdateServiceLogic", "[Chaînes] Chargement normal des " + hashCount + " hashes");
                currentHashes = contentHashDao.loadHashes(userId, playlistId, "channel");
            }

            // One-element counters and the shared lists are handed to ChannelBatchProcessor, which
            // fills them while the stream runs.
            int[] addedCount = new int[]{0};
            int[] updatedCount = new int[]{0};
            int[] skippedCount = new int[]{0};
            int[] deletedCount = new int[]{0};
            int[] totalCount = new int[]{0};
            HashMap<String, GroupEntity> groupCache = new HashMap<>();
            HashSet<String> processedGroupKeys = new HashSet<>();

            ArrayList lives = new ArrayList<>();
            ArrayList livesToUpdate = new ArrayList<>();
            ArrayList<ContentHashEntity> allContentHashes = new ArrayList<>();
            HashSet<Integer> newStreamIds = new HashSet<>();

            int batchSize = ApiCredentials.getAdaptiveBatchSize();
            Log.d("UpdateServiceLogic", "[Chaînes] Utilisation batch adaptatif: " + batchSize);

            Log.d("UpdateServiceLogic", "[Chaînes] STREAMING des chaînes avec préservation des groupes personnalisés...");

            try {
                ChannelBatchProcessor processor = new ChannelBatchProcessor(
                        this,
                        progressCallback,
                        categoryMapping, processedGroupKeys, groupCache, newStreamIds, totalCount, currentHashes, lives, addedCount, livesToUpdate, updatedCount, allContentHashes, skippedCount, batchSize, contentHashDao
                );
                // Any exception during streaming fails the update before the cleanup step, so a
                // broken stream never deletes channels.
                apiClient.streamLiveStreams(processor);
            } catch (Exception e) {
                Log.e("UpdateServiceLogic", "[Chaînes] Erreur lors du streaming Live", e);
                progressCallback.onProgress(60, context.getString(R.string.update_error_channels));
                return false;
            }

            // Sauvegarder le dernier batch
            if (!lives.isEmpty() || !livesToUpdate.isEmpty()) {
                try {
                    // Unlike films and series, a failed final save fails the whole update and
                    // skips the obsolete-channel cleanup.
                    database.runInTransaction(new BatchSaveTask(lives, database, livesToUpdate, allContentHashes, contentHashDao, 4));
                } catch (Exception e) {
                    Log.e("UpdateServiceLogic", "[Chaînes] Erreur lors de la sauvegarde du lot", e);
                    progressCallback.onProgress(60, context.getString(R.string.update_error_channels));
                    return false;
                }
            }

            // NETTOYAGE : Supprimer les chaînes qui ne sont plus dans la playlist
            Log.d("UpdateServiceLogic", "[Chaînes] Nettoyage des chaînes obsolètes...");
            
            // Protection : si aucune chaîne n'a été traitée mais qu'il y a des chaînes en base,
            // c'est probablement un problème de récupération API
            if (newStreamIds.isEmpty()) {
                // With no stream IDs received, existing rows fail the update without deleting
                // anything; an empty table returns true before the completion progress is
                // reported.
                List<Integer> existingIds = database.channelDao().getStreamIds(userId, playlistId);
                if (!existingIds.isEmpty()) {
                    Log.w("UpdateServiceLogic", "[Chaînes] Aucune chaîne récupérée ; suppression annulée pour protéger "
                            + existingIds.size() + " chaînes existantes");
                    progressCallback.onProgress(60, context.getString(R.string.update_error_channels));
                    return false;
                }
                Log.w("UpdateServiceLogic", "[Chaînes] Aucune chaîne récupérée et bibliothèque vide - rien à supprimer");
                return true;
            } else {
                List<Integer> existingIds = database.channelDao().getStreamIds(userId, playlistId);
                HashSet<Integer> existingSet = new HashSet<>(existingIds);
                // Stored IDs minus received IDs are the channels to delete; with 300 stored and
                // 290 of them received, 10 are deleted.
                existingSet.removeAll(newStreamIds);
                
                if (!existingSet.isEmpty()) {
                    deletedCount[0] = existingSet.size();
                    ArrayList<Integer> toDelete = new ArrayList<>(existingSet);
                    database.channelDao().deleteByStreamIds(userId, playlistId, toDelete);
                    
                    // Purger aussi les hash obsolètes pour cette liste
                    if (!newStreamIds.isEmpty() && totalCount[0] > 0) {
                        // Hashes are purged only for the deleted stream IDs, and only when
                        // channels were counted, so a run that processed nothing leaves the hash
                        // table intact.
                        purgeObsoleteHashes(contentHashDao, "channel", userId, playlistId,
                            new ArrayList<>(toDelete));
                        Log.d("UpdateServiceLogic", "[Chaînes] Purge hash obsolètes - " + toDelete.size() + " IDs supprimés");
                    }
                    
                    Log.d("UpdateServiceLogic", "[Chaînes] " + deletedCount[0] + " chaînes obsolètes supprimées");
                }
            }
            
            Log.d("UpdateServiceLogic", "[Chaînes] STREAMING TERMINÉ - Total traités: " + totalCount[0] + 
                  " | Ajouts: " + addedCount[0] + " | Mises à jour: " + updatedCount[0] + 
                  " | Inchangées: " + skippedCount[0] + " | Supprimées: " + deletedCount[0]);
            progressCallback.onProgress(80, context.getString(R.string.update_channels_completed));
            return true;

        } catch (Exception e) {
            Log.e("UpdateServiceLogic", "[Chaînes] Erreur majeure lors de la mise à jour streaming optimisée", e);
            progressCallback.onProgress(60, context.getString(R.string.update_error_channels_failed, e.getMessage()));

            return false;
        }
    }


    /**
     * Imports the EPG in resumable steps: callId is the number of programmes a previous run
     * already counted, and those are skipped again here. Interrupted runs return through the
     * five-argument EpgStepResult constructor with the counts so far, and the downloaded file is
     * kept for the next call.
     */
    public final EpgStepResult updateEPGOptimizedWithChunking(int callId, ResumeState resumeState, ProgressListener progress) {
        // startTime anchors every resumeState.hasTimeLeft check, so one time budget covers
        // download, parsing and waiting for inserts.
        long startTime = System.currentTimeMillis();
        // Inserted-row total shared with executor tasks; every update goes through a synchronized
        // block on the array.
        final int[] totalInserted = new int[1];

        // These flags drive the finally block: staged rows are discarded unless they were
        // committed or the run was interrupted, and the cache file is deleted once keepCache is
        // false.
        boolean stagingStarted = false;
        boolean epgCommittedInBackground = false;
        boolean interrupted = false;
        boolean epgCacheSuccessful = false;
        boolean keepCache = true;
        File epgFile = null;
        File tempFile = null;
        try {
            if (database != null && playlistId > -1) {
                // enabled comes from AppUtils.hasLiveEpgRows; without a database or valid playlist
                // it is true but no staging is started.
                enabled = AppUtils.hasLiveEpgRows(database, playlistId);
            } else {
                enabled = true;
            }

            if (enabled && database != null && playlistId > -1) {
                // The staging table is reset at the start of a fresh call; resumes keep the rows
                // staged so far.
                if (callId <= 0) AppUtils.resetEpgStagingTable(database);
                // stagingStarted is true only when enabled with a database and playlist, for fresh
                // and resumed calls alike.
                stagingStarted = true;
            }
            progress.onProgress(80, context.getString(R.string.update_epg_preparation));
            Log.d("UpdateServiceLogic", "⏳ [Logic] Début EPG avec chunking - reprise depuis: " + callId + " programmes");
            // cs is both the flush threshold and the buffer's initial capacity. In low-memory mode
            // a positive value shrinks by a quarter with a floor of 1800: 4000 becomes 3000, 2000
            // becomes 1800.
            int cs = AppUtils.getCacheSizeForMemory(context);
            AtomicBoolean leanMode = ThreadUtils.lowMemoryMode;
            if (leanMode.get() && cs > 0) {
                cs = Math.max(1800, (int) (cs * 0.75f));
            }
            // Maximum concurrent insert tasks: cs / 3000 clamped to 2..4, so 9000 gives 3 and 3000
            // gives 2. With the value already at least 2, low-memory mode pins it to 2.
            int premiumEpgMaxSegmentItems = Math.max(2, Math.min(4, cs / 3000));
            if (leanMode.get() && premiumEpgMaxSegmentItems > 1) {
                premiumEpgMaxSegmentItems = Math.max(1, Math.min(2, premiumEpgMaxSegmentItems));
            }

            // Programmes ending more than a week ago or starting more than a week ahead are
            // skipped during parsing.
            long oneWeek = 7 * 24 * 60 * 60 * 1000L;
            long minStart = System.currentTimeMillis() - oneWeek;
            long maxStart = System.currentTimeMillis() + oneWeek;

            // 1. Nettoyage EPG
            progress.onProgress(80, context.getString(R.string.update_epg_cleanup));
            // Old rows are purged at the start of every call, including resumed ones.
            refresh();

            // 2. Task: Download EPG
            progress.onProgress(81, context.getString(R.string.update_epg_downloading));
            Log.d("UpdateServiceLogic", "📥 Début du téléchargement EPG depuis l'API...");
            File cacheFile = getEpgCacheFile();

            // A fresh call clears the cached file and its flags, so it always downloads; only
            // resumed calls can reuse a file.
            if (callId <= 0) clearEpgCache();
            long lastNotifTime = 0;

            if (callId > 0) {
                // On resume the previous call's file is reused while it is still valid; otherwise
                // the guide is downloaded again.
                if (isEpgCacheValid(cacheFile)) {
                    Log.d("UpdateServiceLogic", "♻️ Réutilisation du cache EPG existant (" + (cacheFile.length() / 1024 / 1024) + "MB)");
                    epgFile = cacheFile;
                    epgCacheSuccessful = true;
                }
            }

            if (!epgCacheSuccessful) {
                // Becomes true after a corrupt gzip stream and switches the next pass to a source
                // without gzip.
                boolean epgCheckedAllowGzip = false;
                InputStream epg = null;
                Log.d("UpdateServiceLogic", "📥 Détermination de la source EPG (Logic)...");
                // Runs at most twice: a ZipException on the first pass sets epgCheckedAllowGzip
                // and loops; every other outcome returns, breaks or throws to the outer catch.
                while (true) {
                    try {
                        PlaylistEntity playlist = database.playlistDao().getPlaylistById(playlistId);

                        // A playlist's own guide URL takes precedence over the provider API; it is
                        // trimmed and opened through openEpgStream, with gzip requested only on
                        // the first pass.
                        if (playlist != null && playlist.getEpgUrl() != null && !playlist.getEpgUrl().trim().isEmpty()) {
                            String customEpgUrl = playlist.getEpgUrl().trim();
                            boolean allowGzip = !epgCheckedAllowGzip;
                            Log.d("UpdateServiceLogic", "📥 EPG custom détectée (Logic) | allowGzip=" + allowGzip);
                            epg = openEpgStream(customEpgUrl, allowGzip);
                        } else if (apiClient != null) {
                            if (!epgCheckedAllowGzip) {
                                Log.d("UpdateServiceLogic", "📥 Pas d'EPG custom - utilisation API optimisée (Logic)");
                                // Without a custom URL the API's optimized stream is used first
                                // and the plain stream after a corrupt gzip attempt.
                                epg = (InputStream) apiClient.fetchEpgOptimized().get();
                            } else {
                                Log.d("UpdateServiceLogic", "📥 Pas d'EPG custom - fallback API non-gzip (Logic)");
                                epg = (InputStream) apiClient.fetchEpgPlain().get();
                            }
                        } else {
                            // Each failure to obtain a source clears the cache flags and file and
                            // returns a failed result.
                            Log.e("UpdateServiceLogic", "❌ Aucune source EPG disponible (Logic)");
                            clearEpgCache();
                            return EpgStepResult.failed("Aucune source EPG disponible");
                        }
                    } catch (Exception e) {
                        Log.e("UpdateServiceLogic", "❌ Erreur lors de l'ouverture du flux EPG (Logic)", e);
                        clearEpgCache();
                        return EpgStepResult.failed("Erreur flux EPG: " + e.getMessage());
                    }

                    Log.d("UpdateServiceLogic", "📥 Source EPG (Logic): " + (epg != null ? "OK" : "NULL"));
                    if (epg == null) {
                        Log.e("UpdateServiceLogic", "❌ Flux EPG null (Logic)");
                        clearEpgCache();
                        return EpgStepResult.failed("Flux EPG null");
                    }

                    try {
                        // TÉLÉCHARGER DANS UN FICHIER TEMPORAIRE AU LIEU DE TOUT EN MÉMOIRE
                        tempFile = File.createTempFile("epg_download_", ".xml", getEpgCacheDir());
                        // The stream is written through HttpFetch.unwrapGzipLayers to a temp file
                        // in the cache folder, so the guide is never held in memory whole and a
                        // partial download never takes the cache file's place.
                        try (FileOutputStream fos = new FileOutputStream(tempFile);
                                InputStream decompressedEpg = HttpFetch.unwrapGzipLayers(epg, "UpdateServiceLogic")) {
                            byte[] buffer = new byte[16384];
                            int bytesRead;
                            long totalBytesRead = 0;
                            long downloadStartTime = System.currentTimeMillis();

                            while ((bytesRead = decompressedEpg.read(buffer)) != -1) {
                                // Checked for every 16 KB chunk: an inactive listener or an
                                // exhausted time budget abandons the download, and the temp file
                                // is deleted in finally.
                                if (!progress.isActive() || !resumeState.hasTimeLeft(startTime)) {
                                    Log.d("UpdateServiceLogic", "📊 EPG download interrupted - will resume");
                                    try {
                                        decompressedEpg.close();
                                    } catch (Exception ignored) {
                                    }
                                    interrupted = true;
                                    return new EpgStepResult(0, totalInserted[0], "Download interrupted", true, true);
                                }

                                fos.write(buffer, 0, bytesRead);
                                totalBytesRead += bytesRead;

                                long now2 = System.currentTimeMillis();
                                // Download progress, in whole megabytes, is reported at most every
                                // 500 ms.
                                if (now2 - downloadStartTime > 500) {
                                    progress.onProgress(82, context.getString(R.string.update_epg_download_progress, (int) (totalBytesRead / 1024 / 1024)));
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
                        // When renameTo fails, the copy path writes the cache file and removes the
                        // temp file in its finally block.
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
                            return EpgStepResult.failed("Erreur de persistance EPG");
                        }
                        // Clearing tempFile keeps finally from deleting it; marking the cache
                        // valid lets a resumed call reuse it for six hours.
                        tempFile = null;
                        markEpgCacheValid();
                        Log.d("UpdateServiceLogic", "✅ EPG download completed: " + (cacheFile.length() / 1024 / 1024) + "MB");
                        break;
                    } catch (ZipException ze) {
                        // A corrupt gzip layer discards the partial temp file and closes the
                        // source; the first time, the loop retries without gzip, the second time
                        // the import fails.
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
                            return EpgStepResult.failed("Corrupt GZIP stream even after plain retry: " + ze.getMessage());
                        }
                        epgCheckedAllowGzip = true;
                    }
                }
                epgFile = cacheFile;
            }

            // Checked after both the reuse and the download path; a missing or empty file fails
            // the import and clears its flags.
            if (!cacheFile.exists() || cacheFile.length() == 0) {
                Log.e("UpdateServiceLogic", "❌ Fichier EPG introuvable après téléchargement");
                keepCache = false;
                clearEpgCache();
                return EpgStepResult.failed("Fichier EPG introuvable");
            }

            // 3. Task: Purge old EPG — only on fresh download, not resume
            if (callId <= 0) {
                // On a fresh call old rows are purged a second time after the download; resumed
                // calls skip this.
                purgeOldEpg(playlistId);
            }

            // 3. Task: Parse EPG
            progress.onProgress(83, context.getString(R.string.update_epg_analysis));
            progress.onProgress(85, context.getString(R.string.update_epg_processing));

            int parsedCount = 0;
            try (FileInputStream fis = new FileInputStream(cacheFile);
                    BufferedInputStream bis = new BufferedInputStream(fis)) {

                // Détection spécifique de BOM UTF-8 (Byte Order Mark)
                // Le BOM UTF-8 correspond aux octets: EF BB BF
                bis.mark(3);
                // Three bytes are read after mark(3); reset() rewinds unless they were exactly the
                // UTF-8 byte order mark, so the parser starts at the first character either way. A
                // file shorter than three bytes is always rewound.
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
                // Namespace-aware and non-validating; element names are compared by local name
                // below.
                factory.setNamespaceAware(true);
                factory.setValidating(false);
                XmlPullParser parser = factory.newPullParser();
                try {
                    // Disabling document type declaration processing keeps the parser from acting
                    // on a DOCTYPE in the downloaded file; a parser without the feature throws,
                    // which is logged and ignored.
                    parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
                } catch (Exception e) {
                    Log.w("UpdateServiceLogic", "Could not disable DOCTYPE processing (not critical): " + e.getMessage());
                }

                // The text is decoded as UTF-8 regardless of any encoding the XML prolog declares.
                parser.setInput(new InputStreamReader(bis, "UTF-8"));

                // DataHolder.resolve maps a programme's channel attribute to a channel key for
                // this playlist; null marks programmes to skip.
                DataHolder h = DataHolder.fromGroupNames(database, playlistId);
                ArrayList<EPGEntity> buffer = new ArrayList<>(cs);
                int eventType = parser.getEventType();
                // Counts text fields readTextOrEmpty could not read; they end up as empty strings
                // and only a summary warning is logged.
                final AtomicInteger insertFailures = new AtomicInteger(0);

                int skippedUnknownCount = 0;
                int skippedDateCount = 0;
                int skippedResumeCount = 0;
                int skippedFutureCount = 0;
                int currentEpgEntriesInBuffer = 0;
                int channelCount = 0;
                // tvSeen gates programme handling on having entered the tv root; once the first
                // programme appears, later channel elements no longer count.
                boolean tvSeen = false;
                boolean programmesStarted = false;
                EPGEntity item = null;

                long lastMemoryCheck = System.currentTimeMillis();
                long lastProgressUpdate = System.currentTimeMillis();
                long lastResumeSave = System.currentTimeMillis();
                long lastChannelNotification = System.currentTimeMillis();

                // Intervals in milliseconds: memory log 30 s, progress 1 s, resume checkpoint 5 s,
                // channel-scan progress 1.5 s.
                long MEMORY_CHECK_INTERVAL = 30000;
                long PROGRESS_UPDATE_INTERVAL = 1000;
                long RESUME_SAVE_INTERVAL = 5000;
                long CHANNEL_NOTIF_INTERVAL = 1500;

                // pendingInsertFutures counts submitted insert tasks not yet finished and
                // throttles submission; insertBatchFailed records any task that threw and is
                // checked once parsing ends.
                final AtomicInteger pendingInsertFutures = new AtomicInteger(0);
                final AtomicBoolean insertBatchFailed = new AtomicBoolean(false);

                Log.i("UpdateServiceLogic", "📊 EPG processing started - resume from: " + callId + " programs");

                // Boucle de parsing complète
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Vérification periodique d'interruption
                    if (!progress.isActive() || !resumeState.hasTimeLeft(startTime)) {
                        // Breaking here falls through to the post-loop check, which saves the
                        // resume point and returns an interrupted result.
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
                                // Channel-scan progress appears for the first channel, every
                                // 250th, or after 1.5 s without an update.
                                if (channelCount == 1 || channelCount % 250 == 0
                                        || currentTime - lastChannelNotification > CHANNEL_NOTIF_INTERVAL) {
                                    progress.onProgress(84, context.getString(R.string.update_epg_channel_scan_progress, channelCount));
                                    lastChannelNotification = currentTime;
                                }
                            } else if (tvSeen && "programme".equals(tagName)) {
                                programmesStarted = true;
                                // programmesStarted is set before the channel check, so it stays
                                // true even when this programme is skipped.
                                String channelId = h.resolve(parser.getAttributeValue(null, "channel"));
                                if (channelId == null) {
                                    skippedUnknownCount++;
                                    // Ignorer tout le sous-arbre du programme
                                    int depth = 1;
                                    // Skips the whole programme subtree: depth starts at 1 for the
                                    // programme's start tag, rises on each nested start and falls
                                    // on each end, and stops on the programme's own end tag. The
                                    // continue leaves eventType on that end tag; item is null
                                    // there, so the next iteration only advances the parser.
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
                                // parseEpgDate returns 0 for a missing or malformed time; a stop
                                // of 0 counts as older than the window, so the programme is
                                // skipped.
                                long startMs = parseEpgDate(start);
                                long stopMs = parseEpgDate(stop);

                                // Filtre dates
                                if (stopMs < minStart || startMs > maxStart) {
                                    // A programme that both ended too early and starts too late is
                                    // counted only as old.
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
                                // The entity is started here and filled by title and desc tags
                                // until the programme's end tag.
                                item = new EPGEntity();
                                item.setChannelKey(channelId);
                                // Start and stop keep their XMLTV string form through
                                // XmltvDateUtils.normalize; only the duration uses the parsed
                                // milliseconds.
                                item.startTime = XmltvDateUtils.normalize(start);
                                item.stopTime = XmltvDateUtils.normalize(stop);
                                // channelId holds the playlist id, which matchesChannelTvgId uses
                                // as its cache key.
                                item.channelId = playlistId;
                                item.hasArchive = false;
                                // Whole minutes between start and stop: a 90-minute programme
                                // gives 90, and leftover seconds are truncated.
                                item.durationMinutes = (int) ((stopMs - startMs) / (60 * 1000L));
                            } else if (item != null) {
                                if ("title".equals(tagName)) {
                                    // Text is read only while a programme is open; title and desc
                                    // elsewhere are ignored.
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
                            // Only entries that are valid and match a channel advance parsedCount;
                            // those before callId, done by an earlier run, are not buffered.
                            if (item.isComplete() && matchesChannelTvgId(item)) {
                                // parsedCount counts accepted programmes from the top of the file,
                                // so with callId 12000 the first 12000 accepted ones are counted
                                // but not buffered and the 12001st is the first stored. This
                                // depends on the same file and filtering producing the same order
                                // as the earlier call.
                                if (parsedCount < callId) {
                                    // Programmes déjà traités lors d'une exécution précédente
                                    skippedResumeCount++;
                                } else {
                                    buffer.add(item);
                                    currentEpgEntriesInBuffer++;
                                }
                                parsedCount++;
                            }
                            long now3 = System.currentTimeMillis();

                            // Contrôle mémoire toutes les 5000 entrées ou à intervalle régulier
                            if ((parsedCount > 0 && parsedCount % 5000 == 0) || now3 - lastMemoryCheck > MEMORY_CHECK_INTERVAL) {
                                // Logs heap use every 5000 accepted programmes or every 30 s;
                                // above 80 percent of the maximum it only pauses 50 ms, with no
                                // other effect on the import.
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
                                // Progress runs from 85 to 100: every 16000 programmes add one
                                // percent, capped at 240000, so 48000 parsed gives 88.
                                int progressPct = 85 + (int) (Math.min((long) parsedCount, 240000L) / 16000);
                                progress.onProgress(progressPct, progressText);
                                lastProgressUpdate = now3;
                            }

                            if (now3 - lastResumeSave > RESUME_SAVE_INTERVAL) {
                                // A checkpoint of parsedCount and the inserted total is written
                                // every 5 s so an interrupted run can resume.
                                resumeState.save(parsedCount, totalInserted[0]);
                                lastResumeSave = now3;
                            }

                            // Check if buffer is full and needs flush
                            if (currentEpgEntriesInBuffer >= cs) {
                                // Once cs entries are buffered they move to a copy and the buffer
                                // is cleared before the insert starts, so the parser fills a fresh
                                // list while saveEpgEntries filters the copy.
                                final ArrayList<EPGEntity> batchCopy = new ArrayList<>(buffer);
                                buffer.clear();
                                // Attendre qu'une insertion en cours se termine
                                while (pendingInsertFutures.get() >= premiumEpgMaxSegmentItems) {
                                    // Waits in 20 ms steps while the maximum number of inserts is
                                    // running; if time runs out or the listener stops, the wait
                                    // ends and the check below turns it into a controlled
                                    // interruption.
                                    if (!progress.isActive() || !resumeState.hasTimeLeft(startTime)) {
                                        break;
                                    }
                                    try {
                                        Thread.sleep(20L);
                                    } catch (InterruptedException ex) {
                                        Thread.currentThread().interrupt();
                                        // An interrupt during the wait fails the import and
                                        // deletes the cached file and its flags.
                                        keepCache = false;
                                        clearEpgCache();
                                        return EpgStepResult.failed("Interrupted");
                                    }
                                    ThreadUtils.throttle();
                                }
                                if (progress.isActive() && resumeState.hasTimeLeft(startTime)) {
                                    // The counter rises before submit so the wait loops see the
                                    // task even before it starts running.
                                    pendingInsertFutures.incrementAndGet();
                                    Runnable insertTask = () -> {
                                        // Inserts one batch off the parsing thread; the pending
                                        // counter is released whatever the outcome.
                                        try {
                                            // A task that finds the listener inactive skips its
                                            // insert; its count is still released in finally.
                                            if (progress.isActive()) {
                                                int inserted = saveEpgEntries(batchCopy);
                                                synchronized (totalInserted) {
                                                    totalInserted[0] += inserted;
                                                }
                                            }
                                        } catch (Exception insertError) {
                                            insertBatchFailed.set(true);
                                            Log.e("UpdateServiceLogic", "[EPG] ❌ Erreur lors de l'insertion d'un lot EPG (" + batchCopy.size() + " programmes)", insertError);
                                        } finally {
                                            pendingInsertFutures.decrementAndGet();
                                        }
                                    };
                                    try {
                                        executor.submit(insertTask);
                                    } catch (RejectedExecutionException rejected) {
                                        Log.w("UpdateServiceLogic", "⚠️ DB executor indisponible, insertion de secours sur le thread courant", rejected);
                                        // A rejected task runs on this thread instead, and its
                                        // finally still decrements the pending counter.
                                        insertTask.run();
                                    }
                                    // The buffered count resets only after a submit; the
                                    // interrupted path returns instead.
                                    currentEpgEntriesInBuffer = 0;
                                } else {
                                    Log.i("UpdateServiceLogic", "⏰ EPG interrompu de manière contrôlée - sauvegarde finale");
                                    resumeState.save(parsedCount, totalInserted[0]);
                                    interrupted = true;
                                    // The resume point and totals are saved before returning the
                                    // interrupted result, and the finally block keeps both the
                                    // staged rows and the cache file.
                                    return new EpgStepResult(parsedCount, totalInserted[0], "Controlled interruption at " + parsedCount + " programs", true, true);
                                }
                            }
                            item = null;
                        }
                        eventType = parser.next();
                    } catch (Exception e) {
                        Log.e("UpdateServiceLogic", "❌ Error processing EPG element", e);
                        // An error in one element is logged and the parser advances; if advancing
                        // throws too, the exception reaches the outer catch and fails the import.
                        eventType = parser.next();
                    }
                }

                // Fin du parsing ou interruption
                if (progress.isActive() && resumeState.hasTimeLeft(startTime)) {
                    // The last partial buffer is written on this thread while earlier batches may
                    // still be running on the executor.
                    if (!buffer.isEmpty()) {
                        try {
                            Log.v("UpdateServiceLogic", "💾 Insertion batch final EPG: " + buffer.size() + " programmes");
                            int finalInserted = saveEpgEntries(new ArrayList<>(buffer));
                            if (finalInserted > 0) {
                                synchronized (totalInserted) {
                                    totalInserted[0] += finalInserted;
                                }
                                Log.d("UpdateServiceLogic", "[EPG] Final batch inserted successfully: " + finalInserted + " programs");
                            } else {
                                Log.d("UpdateServiceLogic", "[EPG] Final batch skipped (aucun programme valide)");
                            }
                        } catch (Exception e) {
                            Log.e("UpdateServiceLogic", "[EPG] ❌ CRITICAL ERROR inserting final batch (" + buffer.size() + " programs)", e);
                            insertBatchFailed.set(true);
                        }
                    }
                    progress.onProgress(95, context.getString(R.string.update_epg_finalizing));
                    // Waits in 100 ms steps for outstanding inserts, reporting the inserted total
                    // and the pending count at most every 750 ms; an interrupt or an inactive
                    // listener ends the wait early.
                    while (pendingInsertFutures.get() > 0 && progress.isActive()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        ThreadUtils.throttle();
                        long now4 = System.currentTimeMillis();
                        if (now4 - lastNotifTime > 750L) {
                            progress.onProgress(96, context.getString(R.string.update_epg_committing_batches, totalInserted[0], Math.max(0, pendingInsertFutures.get())));
                            lastNotifTime = now4;
                        }
                    }
                    // Time is checked again after waiting: running out here returns an interrupted
                    // result that keeps staging and cache, while a failed batch insert fails the
                    // import and drops the cache.
                    if (progress.isActive() && resumeState.hasTimeLeft(startTime)) {
                        if (insertBatchFailed.get()) {
                            keepCache = false;
                            clearEpgCache();
                            return EpgStepResult.failed("EPG batch insert failed");
                        }
                        Log.i("UpdateServiceLogic", String.format("📊 EPG updated: %d programs inserted, %d skipped (unknown channel), %d skipped (old), %d skipped (future), %d skipped (resume)",
                                totalInserted[0], skippedUnknownCount, skippedDateCount, skippedFutureCount, skippedResumeCount));
                    } else {
                        resumeState.save(parsedCount, totalInserted[0]);
                        interrupted = true;
                        return new EpgStepResult(parsedCount, totalInserted[0], "Interrupted during finalization", true, true);
                    }
                    if (insertFailures.get() > 0) {
                        Log.w("UpdateServiceLogic", "⚠️ EPG Logic: " + insertFailures.get() + " programme textes invalides ignorés.");
                    }
                } else {
                    resumeState.save(parsedCount, totalInserted[0]);
                    interrupted = true;
                    return new EpgStepResult(parsedCount, totalInserted[0], "Interrupted during parsing at " + parsedCount + " programs", true, true);
                }
            } catch (Exception e) {
                Log.e("UpdateServiceLogic", "❌ Error parsing EPG XML", e);
                keepCache = false;
                clearEpgCache();
                return EpgStepResult.failed("XML parsing error: " + e.getMessage());
            }

            // On success the cache file is no longer needed, so keepCache is false and its flags
            // and file are cleared.
            keepCache = false;
            Log.d("UpdateServiceLogic", "✅ [Logic] updateEPGOptimizedWithChunking() terminé avec succès");

            // 4. Finalisation et succès
            clearEpgCache();
            int totalItems = totalInserted[0];
            // The reported total prefers parsedCount, which includes programmes skipped for
            // resume, over the inserted count.
            if (parsedCount > 0) totalItems = parsedCount;

            if (enabled && stagingStarted && database != null && playlistId > -1) {
                int finalTotal = totalItems > 0 ? totalItems : totalInserted[0];
                // Staged rows are handed to AppUtils.commitStagedEpg with an EpgCommitTask;
                // setting epgCommittedInBackground stops the finally block from discarding them.
                AppUtils.commitStagedEpg(database, playlistId, new EpgCommitTask(finalTotal, totalInserted[0], 2, this, progress));
                epgCommittedInBackground = true;
            } else {
                // Without staging, completion is reported here directly at 100 percent.
                progress.onProgress(100, context.getString(R.string.update_epg_completed, totalInserted[0]));
            }

            return EpgStepResult.completed(parsedCount, totalInserted[0]);

        } catch (Exception e) {
            Log.e("UpdateServiceLogic", "❌ [Logic] updateEPGOptimizedWithChunking() ÉCHEC", e);
            progress.onProgress(80, context.getString(R.string.update_error_epg_failed, e.getMessage()));
            clearEpgCache();
            return EpgStepResult.failed("Exception: " + e.getMessage());
        } finally {
            // Runs on every exit: the cache file goes unless keepCache is still true, the temp
            // file always goes, and staging is discarded unless it was committed or the run was
            // interrupted.
            if (!keepCache && epgFile != null && epgFile.exists() && !epgFile.delete()) {
                epgFile.deleteOnExit();
            }
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                tempFile.deleteOnExit();
            }
            if (enabled && stagingStarted && !epgCommittedInBackground && !interrupted) {
                if (database != null && playlistId > -1) {
                    AppUtils.discardEpgStaging(database);
                }
            }
        }
    }


    /**
     * Imports the VOD catalogue in the same shape as the series update: categories, hash map or
     * ContentHashCache, streaming through ChannelBatchProcessor, whole-array fallback when
     * streaming throws or delivers nothing, final save, then deletion of films not received.
     * Progress runs from 0 to 25.
     */
    public final boolean updateFilms(ProgressListener listener) {
        try {
            listener.onProgress(0, context.getString(R.string.update_films_preparation));

            // Étape: Récupération des catégories
            listener.onProgress(5, context.getString(R.string.update_downloading_categories));
            // get() blocks until the category list arrives; a null result fails the update before
            // anything is loaded.
            JSONArray vodCategories = (JSONArray) apiClient.fetchVodCategories().get();

            if (vodCategories == null) {
                listener.onProgress(10, context.getString(R.string.update_error_vod_categories));
                return false;
            }

            HashMap<String, String> displayCategories = new HashMap<>();
            for (int i = 0; i < vodCategories.length(); i++) {
                JSONObject cat = vodCategories.getJSONObject(i);
                String catId = extractCategoryId(cat);
                if (catId != null)
                    displayCategories.put(catId, cat.optString("category_name", "Outros"));
            }

            listener.onProgress(10, context.getString(R.string.update_downloading_films));

            ContentHashDao hashDao = database.contentHashDao();
            // ✅ PROTECTION OOM: Vérifier le nombre de hashes avant de charger
            int totalHashes = hashDao.countHashes(userId, playlistId, "film");
            Log.d(TAG, "[Films] Hash count total: " + totalHashes);
            // Above 20000 stored hashes, lookups go through ContentHashCache instead of loading every
            // hash into one map.
            boolean useLru = totalHashes > 20000; // Seuil : 20K hashes max en RAM

            Map<Integer, String> existingHashes;
            if (useLru) {
                Log.d(TAG, "[Films] Utilisation cache LRU pour " + totalHashes + " hashes (éviter OOM)");
                existingHashes = new ContentHashCache(hashDao, "film", userId, playlistId);
            } else {
                Log.d(TAG, "[Films] Chargement normal des " + totalHashes + " hashes");
                existingHashes = hashDao.loadHashes(userId, playlistId, "film");
            }
            // One-element counters let the processor and the fallback share the counts; toDel is
            // set only by the cleanup step.
            int[] added = new int[]{0}, updated = new int[]{0}, unchanged = new int[]{0}, toDel = new int[]{0}, streamedFilmsCount = new int[]{0};
            HashMap dbFilmsMapFilms = new HashMap<>();
            HashSet currentFilmIds = new HashSet<>();
            ArrayList batchNew = new ArrayList<>();
            ArrayList batchUpdate = new ArrayList<>();
            ArrayList batchRecent = new ArrayList<>();

            // Collecter les IDs reçus pour ne supprimer que l'obsolète
            HashSet receivedFilmIds = new HashSet<>();

            // Batch adaptatif
            int adaptiveBatchSize = ApiCredentials.getAdaptiveBatchSize();
            Log.d(TAG, "[Films] Utilisation batch adaptatif: " + adaptiveBatchSize);

            // Streaming direct VOD
            boolean vodStreamingSuccess = false;
            try {
                // Any exception from the stream marks it failed; films saved by batches flushed
                // before the error stay in the database.
                apiClient.streamVodStreams(new ChannelBatchProcessor(this,
                    listener, displayCategories, existingHashes, dbFilmsMapFilms, currentFilmIds, receivedFilmIds,
                    batchNew, batchUpdate, batchRecent,
                    added, updated, unchanged, streamedFilmsCount, adaptiveBatchSize, hashDao, 2)
                );
                vodStreamingSuccess = true;
            } catch (Exception streamError) {
                Log.e("UpdateServiceLogic", "[Films] Erreur lors du streaming VOD", streamError);
                vodStreamingSuccess = false;
            }

            boolean fallbackExecuted = false;
            // This condition reduces to streaming finished without error but delivered no film
            // IDs, the case in which only the warning is logged before the fallback.
            if ((!vodStreamingSuccess || receivedFilmIds.isEmpty()) && vodStreamingSuccess) {
                Log.w(TAG, "[Films] Aucun film reçu via streaming - tentative fallback pour éviter une suppression accidentelle");
            }
            // Fallback runs on a streaming error or an empty ID set; all accumulators and counters
            // are reset first so the fallback's counts stand alone.
            if (!vodStreamingSuccess || receivedFilmIds.isEmpty()) {
                listener.onProgress(20, context.getString(R.string.update_retry_films));
                batchNew.clear();
                batchUpdate.clear();
                batchRecent.clear();
                receivedFilmIds.clear();
                added[0] = updated[0] = unchanged[0] = toDel[0] = streamedFilmsCount[0] = 0;
                currentFilmIds.clear();
                dbFilmsMapFilms.clear();
                Map<Integer, String> hashesAfterStreaming;
                try {
                    // The hashes are reloaded so the fallback sees any written by flushed batches;
                    // a reload error leaves an empty map, so no film has a stored hash.
                    hashesAfterStreaming = useLru
                        ? new ContentHashCache(hashDao, "film", userId, playlistId)
                        : hashDao.loadHashes(userId, playlistId, "film");
                } catch (Exception reloadError) {
                    Log.w(TAG, "[Films] Impossible de recharger les hashes, fallback avec map vide", reloadError);
                    hashesAfterStreaming = new HashMap<>();
                }
                try {
                    // batchRecent takes the role of the hash list here and in the final
                    // BatchSaveTask.
                    fallbackExecuted = importFilmsFallback(displayCategories, hashesAfterStreaming, dbFilmsMapFilms,
                        currentFilmIds, receivedFilmIds, batchNew, batchUpdate, batchRecent, added, updated, unchanged, streamedFilmsCount,
                            adaptiveBatchSize, database, hashDao, listener, playlistId, userId);
                    if (!fallbackExecuted) {
                        listener.onProgress(20, context.getString(R.string.update_error_films));
                        return false;
                    }
                } catch (Exception fallbackError) {
                    Log.e("UpdateServiceLogic", "[Films] Exception générale", fallbackError);
                    listener.onProgress(10, context.getString(R.string.update_error_films_failed, fallbackError.getMessage()));
                    return false;
                }
            }

            if (fallbackExecuted) {
                Log.d(TAG, "[Films] Fallback get_vod_streams exécuté avec succès");
            }
            // The final partial batch is saved; a failure is only logged and cleanup still runs.
            if (!batchNew.isEmpty() || !batchUpdate.isEmpty()) {
                AppDatabase appDb = database;
                try {
                    appDb.runInTransaction(new BatchSaveTask(batchNew, appDb, batchUpdate, batchRecent, hashDao, 3));
                } catch (Exception saveError) {
                    Log.e(TAG, "[Films] Erreur lors de la sauvegarde du lot", saveError);
                }
            }

            Log.d(TAG, "[Films] Nettoyage des films obsolètes...");
            // allTmdbIds receives the stored stream IDs from filmDao().getStreamIds, which are
            // then compared with the received stream IDs.
            List allTmdbIds = database.filmDao().getStreamIds(userId, playlistId);
            // No received IDs with a non-empty library fails without deleting; an empty library
            // returns true without reporting completion progress.
            if (receivedFilmIds.isEmpty()) {
                if (allTmdbIds.isEmpty()) {
                    Log.w(TAG, "[Films] Aucun contenu récupéré et bibliothèque vide - rien à supprimer");
                    return true;
                } else {
                    Log.w(TAG, "[Films] Aucun contenu récupéré ; suppression annulée pour protéger " + allTmdbIds.size() + " films existants");
                    listener.onProgress(10, context.getString(R.string.update_error_films));
                    return false;
                }
            } else {
                // Stored minus received gives the films to delete: 5000 stored with 4990 of them
                // received deletes 10 and sets toDel to 10.
                HashSet obsoleteIds = new HashSet<>(allTmdbIds);
                obsoleteIds.removeAll(receivedFilmIds);
                if (!obsoleteIds.isEmpty()) {
                    toDel[0] = obsoleteIds.size();
                    ArrayList obsoleteIdsList = new ArrayList<>(obsoleteIds);
                    database.filmDao().deleteByStreamIds(userId, playlistId, obsoleteIdsList);
                    // Purge des hash orphelins
                    if (!receivedFilmIds.isEmpty() && streamedFilmsCount[0] > 0) {
                        // Hash rows are purged for the deleted IDs only when at least one film was
                        // processed.
                        purgeObsoleteHashes(hashDao, "film", userId, playlistId, obsoleteIdsList);
                        Log.d(TAG, "[Films] Purge hash obsolètes - " + receivedFilmIds.size() + " IDs conservés");
                    }
                }
            }

            Log.d(TAG, "[Films] STREAMING TERMINÉ - Total traités: " + streamedFilmsCount[0] + " | Ajouts: " + added[0] + " | Mises à jour: " + updated[0] + " | Inchangés: " + unchanged[0] + " | Supprimés: " + toDel[0]);
            listener.onProgress(25, context.getString(R.string.update_films_completed));
            return true;
        } catch (Exception e) {
            android.util.Log.e("UpdateServiceLogic", "[Films] Exception générale", e);
            listener.onProgress(10, context.getString(R.string.update_error_films_failed, e.getMessage()));
            return false;
        }
    }
}
