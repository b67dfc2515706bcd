package update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.oscar.flix.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.dao.ContentHashDao;
import app.ui.BatchSaveTask;

import app.net.ApiCredentials;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.HttpsFallback;
import app.util.HttpFetch;
import app.util.DateUtils;
import app.progress.ProgressListener;
import app.text.LogMessageBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.log.AppLogger;

public final class UpdateServiceLogic {
    private static final String TAG = "UpdateServiceLogic";

    // === État interne ===
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final ConcurrentHashMap stateMap = new ConcurrentHashMap<>();
    public volatile boolean active = true;

    // === Contexte & dépendances ===
    public final Context context;
    public final AppDatabase database;
    public final ApiCredentials apiClient;
    public final long userId;
    public final long playlistId;
    public final ExecutorService executor;

    public UpdateServiceLogic(Context context, AppDatabase database, ApiCredentials apiClient, long userId, long playlistId, ExecutorService dbExecutor) {
        this.context = context;
        this.database = database;
        this.apiClient = apiClient;
        this.userId = userId;
        this.playlistId = playlistId;
        // Utiliser l'executor fourni, sinon en créer un nouveau
        this.executor = dbExecutor != null ? dbExecutor : Executors.newFixedThreadPool(2);
        AppLogger.appendAndLog(LogMessageBuilder.build(userId, "✅ UpdateServiceLogic créé - userId=", ", playlistId=")
                .append(playlistId)
                .append(", dbExecutor="), dbExecutor != null ? "injected" : "default", TAG);
    }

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

    // Supprime les hash obsolètes par lots de 900 IDs conservés
    public static void purgeObsoleteHashes(ContentHashDao dao, String type, long userId, long playlistId, ArrayList keptIds) {
        if (keptIds.isEmpty()) {
            dao.deleteAllByType(userId, playlistId, type);
            return;
        }
        int next;
        for (int start = 0; start < keptIds.size(); start = next) {
            next = start + 900;
            List chunk = keptIds.subList(start, Math.min(next, keptIds.size()));
            try {
                dao.deleteNotIn(type, userId, playlistId, chunk);
                Log.v(TAG, String.format("Hash obsolètes supprimés pour %s - chunk %d/%d (%d IDs)",
                        type, start / 900 + 1, (keptIds.size() + 899) / 900, chunk.size()));
            } catch (Exception e) {
                Log.e(TAG, String.format("Erreur lors de la suppression des hash obsolètes pour %s (chunk %d)",
                        type, Integer.valueOf(start / 900 + 1)), e);
            }
        }
    }

    // Ouvre le flux EPG, avec repli HTTPS→HTTP en cas d'échec
    public static InputStream openEpgStream(String epgUrl, boolean allowInsecureTls) throws IOException {
        if (TextUtils.isEmpty(epgUrl)) {
            throw new IOException("Empty EPG URL");
        }

        int attempts = 0;
        IOException lastError = null;

        while (attempts <= 1) {
            try {
                return HttpFetch.openStream(epgUrl, 15000, 30000, allowInsecureTls);
            } catch (IOException e) {
                lastError = e;
                boolean wasHttps = epgUrl.toLowerCase(Locale.ROOT).startsWith("https://");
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

        if (lastError != null) {
            throw lastError;
        }
        return null;
    }

    public final boolean updateSeriesOptimized(ProgressListener listener) {
        AppDatabase db = this.database;
        ApiCredentials api = this.apiClient;
        Context ctx = this.context;
        Log.d("UpdateServiceLogic", "[TMDB_DEBUG] Logic Serie: updateSeriesOptimized STARTED");
        try {
            listener.onProgress(30, ctx.getString(R.string.update_series_preparation));
            JSONArray categories = (JSONArray) api.fetchSeriesCategories().get();
            if (categories == null) {
                listener.onProgress(30, ctx.getString(R.string.update_error_series_categories));
                return false;
            }
            HashMap categoryNames = new HashMap();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                String categoryId = extractCategoryId(category);
                if (categoryId != null) {
                    categoryNames.put(categoryId, category.optString("category_name", "Outros"));
                }
            }
            ContentHashDao hashDao = db.contentHashDao();
            int hashCount = hashDao.countByType(this.userId, this.playlistId, "serie");
            Log.d("UpdateServiceLogic", "[Séries] Hash count total: " + hashCount);
            
            boolean useLru = hashCount > 20000; // 20k+ doit passer par le cache LRU pour éviter OOM
            final Map hashes;
            if (useLru) {
                Log.d("UpdateServiceLogic", "[Séries] Utilisation cache LRU pour " + hashCount + " hashes (éviter OOM)");
                hashes = new HashCacheLru(hashDao, "serie", this.userId, this.playlistId);
            } else {
                Log.d("UpdateServiceLogic", "[Séries] Chargement normal des " + hashCount + " hashes");
                hashes = hashDao.loadHashes(this.userId, this.playlistId, "serie");
            }
            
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
            final int batchSize = ApiCredentials.getAdaptiveBatchSize();
            Log.d("UpdateServiceLogic", "[Séries] Utilisation batch adaptatif: " + batchSize);
            boolean streamingOk;
            try {
                api.streamSeries(new ChannelBatchProcessor(this, listener, categoryNames, hashes, pendingHashMap, processedKeys, receivedIds, seriesBatch, updateBatch, hashBatch, addedCount, updatedCount, unchangedCount, totalCount, batchSize, hashDao, 0));
                streamingOk = true;
            } catch (Exception e2) {
                Log.e("UpdateServiceLogic", "[Séries] Erreur lors du streaming Séries", e2);
                streamingOk = false;
            }

            // Fallback en cas d'échec du flux principal (évite la suppression globale)
            boolean fallbackStillNeeded = !streamingOk || receivedIds.isEmpty();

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
                    reloadedHashes = useLru ? new HashCacheLru(hashDao, "serie", this.userId, this.playlistId) : hashDao.loadHashes(this.userId, this.playlistId, "serie");
                } catch (Exception e) {
                    Log.w("UpdateServiceLogic", "[Séries] Impossible de recharger les hashes, fallback avec map vide", e);
                    // Utilise la map vide si recharge impossible
                    reloadedHashes = new HashMap();
                }
                boolean fallbackOk = importSeriesFallback(categoryNames, reloadedHashes, pendingHashMap, processedKeys, receivedIds, seriesBatch, updateBatch, hashBatch, addedCount, updatedCount, unchangedCount, totalCount, batchSize, db, hashDao, listener, playlistId, userId);
                if (!fallbackOk) {
                    listener.onProgress(40, ctx.getString(R.string.update_error_series));
                    return false;
                }
                Log.d("UpdateServiceLogic", "[Séries] Fallback get_series exécuté avec succès");
            }
            if (!seriesBatch.isEmpty() || !updateBatch.isEmpty()) {
                try {
                    db.runInTransaction(new BatchSaveTask(seriesBatch, db, updateBatch, hashBatch, hashDao, 5));
                } catch (Exception e) {
                    Log.e("UpdateServiceLogic", "[Séries] Erreur lors de la sauvegarde du lot", e);
                }
            }
            try {
                Log.d("UpdateServiceLogic", "[Séries] Nettoyage des séries obsolètes...");
                ArrayList existingIds = db.serieDao().getSerieIds(this.userId, this.playlistId);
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
                HashSet obsoleteIds = new HashSet(existingIds);
                obsoleteIds.removeAll(receivedIds);
                if (!obsoleteIds.isEmpty()) {
                    deletedCount[0] = obsoleteIds.size();
                    db.serieDao().deleteSeriesByIds(this.userId, this.playlistId, new ArrayList(obsoleteIds));
                    if (!receivedIds.isEmpty() && totalCount[0] > 0) {
                        purgeObsoleteHashes(hashDao, "serie", this.userId, this.playlistId, new ArrayList(receivedIds));
                        Log.d("UpdateServiceLogic", "[Séries] Purge hash obsolètes - " + receivedIds.size() + " IDs conservés");
                    }
                }
                Log.d("UpdateServiceLogic", "[Séries] STREAMING TERMINÉ - Total traitées: " + totalCount[0] + " | Ajouts: " + addedCount[0] + " | Mises à jour: " + updatedCount[0] + " | Inchangées: " + unchangedCount[0] + " | Supprimées: " + deletedCount[0]);
                listener.onProgress(60, ctx.getString(R.string.update_series_completed));
                return true;
            } catch (Exception e3) {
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

    public final void refresh() {
        purgeOldEpg(playlistId);
    }

    public final void clearEpgCache() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("EPGCachePrefs", 0);
        sharedPreferences.edit().remove("epg_cache_valid_" + playlistId).remove("epg_cache_timestamp_" + playlistId).apply();
        File cacheFile = getEpgCacheFile();
        if (cacheFile.exists() && !cacheFile.delete()) {
            cacheFile.deleteOnExit();
        }
    }

    public static boolean isDummyName(String epgChannelName) {
        return epgChannelName != null && epgChannelName.trim().toLowerCase(java.util.Locale.ROOT).contains("dummy");
    }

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


                Calendar calSrv = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
                calSrv.set(year, month, day, hour, minute, second);
                calSrv.set(java.util.Calendar.MILLISECOND, 0);
                long absoluteTime = calSrv.getTimeInMillis();


                int offsetPos = -1;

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

                    String tz = s.substring(offsetPos).trim().replace(":", "");

                    if (tz.length() >= 5 && (tz.charAt(0) == '+' || tz.charAt(0) == '-')) {
                        int offsetHours   = Integer.parseInt(tz.substring(1, 3));
                        int offsetMinutes = Integer.parseInt(tz.substring(3, 5));
                        int totalOffset   = offsetHours * 60 + offsetMinutes;

                        if (tz.charAt(0) == '-') totalOffset = -totalOffset;

                        calSrv.add(java.util.Calendar.MINUTE, -totalOffset);
                    }
                }

                return calSrv.getTimeInMillis();

            } catch (Exception e) {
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
                parser.nextToken();
            } catch (Exception ignore) {
                // ignoré
            }
            return "";
        }
    }

    public final ChaineTVEntity buildChannelEntity(JSONObject object, HashMap categoryNames, long userId, long playlistId, Long syncId) throws JSONException {
        ChaineTVEntity entity = new ChaineTVEntity();
        entity.streamId = object.getInt("stream_id");
        entity.userId = userId;
        entity.playlistId = playlistId;
        String name = object.optString("name", "");
        entity.name = name == null ? "" : name;
        try {
            long startNanos = SystemClock.elapsedRealtimeNanos();
            String streamUrl = this.apiClient.getLiveStreamUrl(object.getInt("stream_id"));
            long elapsedMs = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000000L;
            if (elapsedMs >= 10L) {
                Log.w(TAG, "⚠️ getLiveStreamUrl cost: " + elapsedMs + "ms (id=" + object.getInt("stream_id") + ")");
            }
            entity.streamUrl = streamUrl;
        } catch (Exception e) {
            entity.streamUrl = "";
        }
        String streamIcon = object.optString("stream_icon", "");
        entity.streamIcon = streamIcon == null ? "" : streamIcon;
        String epgChannelId = object.optString("epg_channel_id", "");
        entity.setEpgChannelId(epgChannelId == null ? "" : epgChannelId);
        String categoryId = extractCategoryId(object);
        entity.setCategoryId(categoryId != null ? categoryId : "");
        entity.syncId = syncId;
        String categoryName;
        if (categoryId != null && !categoryId.isEmpty()) {
            categoryName = (String) categoryNames.get(categoryId);
        } else {
            categoryName = null;
        }
        entity.categoryName = categoryName == null || categoryName.trim().isEmpty() ? "Outros" : categoryName;
        entity.tvArchive = object.optInt("tv_archive", 0);
        entity.tvArchiveDuration = object.optInt("tv_archive_duration", 0);
        // Date d'ajout, sinon date de dernière modification
        int added = DateUtils.parseTimestamp(object.optString("added", ""));
        entity.added = added == 0 ? DateUtils.parseTimestamp(object.optString("last_modified", "")) : added;
        if (entity.name == null) {
            entity.name = "";
        }
        if (entity.streamUrl == null) {
            entity.streamUrl = "";
        }
        if (entity.streamIcon == null) {
            entity.streamIcon = "";
        }
        if (entity.epgChannelId == null) {
            entity.setEpgChannelId("");
        }
        return entity;
    }

}
