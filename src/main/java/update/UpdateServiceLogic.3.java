package update;

import android.content.Context;
import android.util.Log;

import com.oscar.flix.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.SerieDao;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.dao.ContentHashDao;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.entity.ContentHashEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import app.ui.BatchSaveTask;

import app.net.ApiCredentials;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import app.util.AppUtils;
import app.progress.ProgressListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cache maps a channel id to its normalized tvg-ids. The running flag limits the tvg-id
 * mismatch warning to one log while it stays set.
 */
public final class UpdateServiceLogic {
    public final Context context;

    public final ApiCredentials apiClient;
    public final AppDatabase database;
    public final long userId;
    public final long playlistId;
    public final ExecutorService executor;

    public final AtomicBoolean running = new AtomicBoolean(false);
    public volatile boolean enabled = true;
    public final ConcurrentHashMap<Long, Set<String>> cache = new ConcurrentHashMap<>();

    /**
     * The int arrays are one-element counters that accumulate across calls. The entity lists are
     * pending buffers that are flushed once they reach batchSize. Returns false when
     * progressCallback asks to stop.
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
        // An empty batch reports only whether processing should continue.
        if (batch.isEmpty()) return progressCallback.shouldContinue();

        // Préparer les groupes
        for (JSONObject serie : batch) {
            if (!progressCallback.shouldContinue()) return false;

            String categoryId = extractCategoryId(serie);
            if (categoryId != null) {
                // An unmapped category id still gets a group, under "Outros".
                String categoryName = categoryMapping.getOrDefault(categoryId, "Outros");
                // The category name is part of the key, so a renamed category gets a new group.
                // For example, playlist 3, category "12", name "Drama" gives "3_12_Drama_SERIE".
                // This must match the key built in the hash pass.
                String groupKey = playlistId + "_" + categoryId + "_" + categoryName + "_SERIE";

                // Each group key is resolved once per run, across all batches sharing this set. If
                // insertion fails, the key stays marked, and series in that category are dropped
                // at the groupId check.
                if (processedGroupKeys.add(groupKey)) {
                    try {
                        if (playlistId > 0 && userId > 0) {
                            GroupDao groupDao = database.groupDao();
                            GroupEntity group = groupDao.findGroup(playlistId, categoryId, categoryName, "SERIE");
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

                                long insertedId = database.groupDao().insert(group);
                                if (insertedId > 0) {
                                    group.id = insertedId;
                                }
                            }
                            // Only groups with a positive id are cached. An insert that returned 0
                            // or less leaves the group out.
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
            // Cancellation is checked per item. Returning false leaves any pending series in the
            // lists for the caller.
            if (!progressCallback.shouldContinue()) return false;

            try {
                int streamId = serie.optInt("series_id", -1);
                if (streamId == -1) {
                    continue;
                }
                // The series is recorded as seen before the category check, so one without a
                // category still counts as present in this playlist.
                newStreamIds.add(streamId);
                totalCount[0]++;

                String newHash = AppUtils.computeHash(serie);
                String currentHash = currentHashes.get(streamId);

                Log.d("UpdateServiceLogic", "[TMDB_DEBUG] Logic Serie: Hash check for " + serie.optString("name", "unknown") +
                      " - existing: " + currentHash + ", new: " + newHash);

                String categoryId = extractCategoryId(serie);
                if (categoryId == null) continue;

                // Vérifier si la série existe en BDD et si elle a un TMDB
                SerieDao serieDao = database.serieDao();
                SerieEntity existingSerie = serieDao.findBySeriesId(streamId, userId, playlistId);
                String dbTmdb = "";
                if (existingSerie != null && existingSerie.tmdbId != null) {
                    dbTmdb = existingSerie.tmdbId;
                }
                String jsonTmdb = AppUtils.extractTmdbId(serie);
                boolean hasHashChange = AppUtils.hasHashChanged(currentHash, newHash);
                // A TMDB id of "0" counts as missing, the same as an empty one, both in the
                // database and in the JSON.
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

                    // No cached group means that group creation failed or the IDs were invalid.
                    // The series is then neither added nor counted as skipped. No hash is recorded
                    // for it, so the next run tries it again.
                    if (groupId != null) {
                        SerieEntity serieEntity = parseSerie(serie, userId, playlistId, groupId);
                        // New versus update is decided by the absence of a stored hash, not by
                        // whether a row exists. A forced TMDB update for a series without a stored
                        // hash therefore goes to the insert list.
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
                        contentHash.lastChecked = new Date();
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
                    try {
                        database.r(new BatchSaveTask(series, database, seriesToUpdate, allContentHashes, contentHashDao, 5));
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
                    // This maps series progress into the 35–65 band. For example, 500 of 2000
                    // series gives 30 + 500*30/2000 + 5 = 42. When totalSeries is unknown,
                    // safeTotal falls back to totalCount, so the ratio reaches its cap of 30 and
                    // the result is 65.
                    int progress = 30 + Math.min(30, (totalCount[0] * 30 / safeTotal)) + 5;
                    progressCallback.onProgress(progress, context.getString(R.string.update_processing_series, totalCount[0]));

                }

            } catch (Exception e) {
                Log.e("UpdateServiceLogic", "[Séries] Erreur lors du traitement d'une série", e);
            }
        }

        return progressCallback.shouldContinue();
    }

    public final void purgeOldEpg(long playlistId) {
        // A playlistId of -1 or a missing database means there is nothing to purge.
        if (playlistId == -1 || database == null) return;
        long retentionMillis = TimeUnit.DAYS.toMillis(7);
        long cutoffTime = System.currentTimeMillis() - retentionMillis;
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss ' +0000'", Locale.US);
        // UTC must be set because the pattern appends a literal " +0000". The result is 14 digits
        // followed by that suffix.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String cutoffDate = format.format(new Date(cutoffTime));
        try {
            database.r(new androidx.media3.exoplayer.video.k_2(this, playlistId, cutoffDate, 7));
            Log.d("UpdateServiceLogic", "[Logic][EPG] Suppression ciblée (> 7 jours) playlistId=" + playlistId + ", cutoff=" + cutoffDate);
        } catch (Exception e) {
            Log.w("UpdateServiceLogic", "[Logic][EPG] Impossible de purger les données anciennes pour playlistId=" + playlistId, e);
        }
    }

    public final boolean matchesChannelTvgId(EPGEntity entity) {
        // The key is trimmed and lowercased the same way as the stored tvg-ids, so matching
        // ignores case and surrounding spaces.
        String streamId = entity.channelKey != null ? entity.channelKey.trim().toLowerCase(Locale.ROOT) : null;
        if (streamId == null || streamId.isEmpty() || isDummyName(streamId)) return false;
        if (isDummyName(entity.title)) return false;

        Long channelId = entity.channelId;
        if (channelId == null || channelId <= 0) return false;

        Set<String> allowedIds = cache.get(channelId);
        // The tvg-ids are loaded once per channel id and cached, including an empty result, so
        // later programs skip the query. Nothing is cached when the database is null.
        if (allowedIds == null) {
            AppDatabase db = database;
            if (db != null) {
                ArrayList<String> ids = db.channelDao().getTvgIds(channelId);
                HashSet<String> normalized = new HashSet<>();
                for (String id : ids) {
                    String value = id != null ? id.trim().toLowerCase(Locale.ROOT) : null;
                    if (value != null && !value.isEmpty() && !isDummyName(value)) {
                        normalized.add(value);
                    }
                }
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

        // A mismatch still keeps the program. This method returns false only for dummy names or a
        // missing or non-positive channel id.
        return true;
    }

    public final boolean updateChannels(ProgressListener progressCallback) {
        try {
            progressCallback.onProgress(50, context.getString(R.string.update_channels_preparation));

            // Correspondance identifiant de catégorie -> nom
            JSONArray categoryArray = apiClient.fetchLiveCategories().get();
            if (categoryArray == null) {
                progressCallback.onProgress(50, context.getString(R.string.update_error_live_categories));
                return false;
            }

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
            // Above 20000 stored hashes, a lazy LRU map replaces the full load. Both are read
            // through the same Map interface.
            if (hashCount > 20000) {
                Log.d("UpdateServiceLogic", "[Chaînes] Utilisation cache LRU pour " + hashCount + " hashes (éviter OOM)");
                currentHashes = new HashCacheLru(contentHashDao, "channel", userId, playlistId);
            } else {
                Log.d("UpdateServiceLogic", "[Chaînes] Chargement normal des " + hashCount + " hashes");
                currentHashes = contentHashDao.getHashesById(userId, playlistId, "channel");
            }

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
                apiClient.streamLiveStreams(processor);
            } catch (Exception e) {
                Log.e("UpdateServiceLogic", "[Chaînes] Erreur lors du streaming Live", e);
                progressCallback.onProgress(60, context.getString(R.string.update_error_channels));
                return false;
            }

            // Sauvegarder le dernier batch
            if (!lives.isEmpty() || !livesToUpdate.isEmpty()) {
                try {
                    database.r(new BatchSaveTask(lives, database, livesToUpdate, allContentHashes, contentHashDao, 4));
                } catch (Exception e) {
                    Log.e("UpdateServiceLogic", "[Chaînes] Erreur lors de la sauvegarde du lot", e);
                }
            }

            // NETTOYAGE : Supprimer les chaînes qui ne sont plus dans la playlist
            Log.d("UpdateServiceLogic", "[Chaînes] Nettoyage des chaînes obsolètes...");
            
            // Protection : si aucune chaîne n'a été traitée mais qu'il y a des chaînes en base,
            // c'est probablement un problème de récupération API
            if (newStreamIds.isEmpty()) {
                ArrayList<Integer> existingIds = database.channelDao().getStreamIds(userId, playlistId);
                if (!existingIds.isEmpty()) {
                    Log.w("UpdateServiceLogic", "[Chaînes] Aucune chaîne récupérée ; suppression annulée pour protéger "
                            + existingIds.size() + " chaînes existantes");
                    progressCallback.onProgress(60, context.getString(R.string.update_error_channels));
                    // Returning false here leaves every existing channel in place.
                    return false;
                }
                Log.w("UpdateServiceLogic", "[Chaînes] Aucune chaîne récupérée et bibliothèque vide - rien à supprimer");
                return true;
            } else {
                ArrayList<Integer> existingIds = database.channelDao().getStreamIds(userId, playlistId);
                HashSet<Integer> existingSet = new HashSet<>(existingIds);
                // Existing minus seen leaves the channels to delete. For example, existing {1,2,3}
                // and seen {2,3,4} deletes {1}.
                existingSet.removeAll(newStreamIds);
                
                if (!existingSet.isEmpty()) {
                    deletedCount[0] = existingSet.size();
                    ArrayList<Integer> toDelete = new ArrayList<>(existingSet);
                    database.channelDao().deleteByStreamIds(userId, playlistId, toDelete);
                    
                    // Purger aussi les hash obsolètes pour cette liste
                    if (!newStreamIds.isEmpty() && totalCount[0] > 0) {
                        purgeObsoleteHashes(contentHashDao, "channel", userId, playlistId,
                            new ArrayList<>(newStreamIds));
                        Log.d("UpdateServiceLogic", "[Chaînes] Purge hash obsolètes - " + newStreamIds.size() + " IDs conservés");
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

}
