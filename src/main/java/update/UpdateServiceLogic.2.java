package update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.oscar.flix.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.dao.ContentHashDao;
import com.albevo.wave_iptv.entity.ContentHashEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import app.ui.BatchSaveTask;

import app.net.ApiCredentials;
import app.listener.ProgressListener;
import app.log.LogMessageBuilder;
import app.util.AppUtils;
import app.util.DateUtils;
import app.util.ThreadUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update helpers for one playlist: builds film and series entities from provider JSON, imports
 * streams in batches and keeps a six-hour EPG file cache per playlist id.
 */
public final class UpdateServiceLogic {

    public final Context context;
    public final long playlistId;
    public final AppDatabase database;
    public final ApiCredentials apiClient;
    public final ExecutorService executor;
    public final ConcurrentHashMap cache = new ConcurrentHashMap<>();

    /**
     * Volatile so a change made on another thread is seen by saveEpgEntries, which passes the
     * current value to AppUtils.importEpgEntries.
     */
    public volatile boolean enabled = true;

    // ────────────────────── PARSING ──────────────────────

    public final FilmEntity parseFilm(JSONObject filmJson, long userId, long playlistId, Long groupId)
            throws JSONException {
        final FilmEntity film = new FilmEntity();
        // getInt throws JSONException when "stream_id" is missing, so such an entry never produces
        // a FilmEntity.
        film.streamId = filmJson.getInt("stream_id");
        film.userId = userId;
        film.playlistId = playlistId;
        final String name = filmJson.optString("name", "");
        film.name = name == null ? "" : name;
        film.description = filmJson.optString("description", "");
        try {
            final long startNanos = SystemClock.elapsedRealtimeNanos();
            // A failure to build the URL does not abort the film; it is stored with an empty
            // streamUrl instead.
            final String streamUrl = apiClient.getVodStreamUrl(filmJson.getInt("stream_id"));
            final long costMs = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000000L;
            // Only calls taking 10 ms or more are logged, to keep the log readable across large
            // catalogues.
            if (costMs >= 10L) {
                Log.w("UpdateServiceLogic",
                        "⚠️ getVodStreamUrl cost: " + costMs + "ms (id=" + filmJson.getInt("stream_id") + ")");
            }
            film.streamUrl = streamUrl;
        } catch (Exception e) {
            film.streamUrl = "";
        }
        final String icon = filmJson.optString("stream_icon", "");
        film.streamIcon = icon == null ? "" : icon;
        film.rating = filmJson.optString("rating", "0");
        final String categoryId = extractCategoryId(filmJson);
        film.categoryId = categoryId == null ? "" : categoryId;
        final GroupEntity group = database.groupDao().findGroupById(groupId);
        if (group != null) {
            film.groupOrder = group.getOrder();
        } else {
            // 9999 is used when groupId does not resolve to a stored group.
            film.groupOrder = 9999;
        }
        // "added" first, "last_modified" when "added" is missing
        final int added = DateUtils.parseTimestamp(filmJson.optString("added", ""));
        // parseTimestamp returning 0 counts as a missing date, which triggers the "last_modified"
        // fallback.
        film.added = added == 0 ? DateUtils.parseTimestamp(filmJson.optString("last_modified", "")) : added;
        film.containerExtension = filmJson.optString("container_extension", "");
        final String tmdbId = AppUtils.extractTmdbId(filmJson);
        if (!tmdbId.isEmpty()) {
            film.setTmdbId(tmdbId);
            LogMessageBuilder.appendAndLog(
                    new StringBuilder("[TMDB_DEBUG] Logic Film: SUCCESS - TMDB ID set: ").append(tmdbId).append(" for "),
                    film.name, "UpdateServiceLogic");
        } else {
            Log.v("UpdateServiceLogic", "[TMDB_DEBUG] Logic Film: NO TMDB ID - final tmdb='' for " + film.name);
        }
        film.groupId = groupId;
        if (film.name == null) {
            film.name = "";
        }
        if (film.streamUrl == null) {
            film.streamUrl = "";
        }
        if (film.streamIcon == null) {
            film.streamIcon = "";
        }
        if (film.genre == null) {
            film.genre = "";
        }
        return film;
    }

    public final SerieEntity createSerieFromJson(JSONObject serieJson, long userId, long playlistId, Long groupId)
            throws JSONException {
        Log.d("UpdateServiceLogic",
                "[TMDB_DEBUG] Logic Serie: createSerieFromJson CALLED for " + serieJson.optString("name", "unknown"));
        final SerieEntity serie = new SerieEntity();
        serie.seriesId = serieJson.getInt("series_id");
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
        final GroupEntity group = database.groupDao().findGroupById(groupId);
        if (group != null) {
            serie.groupOrder = group.getOrder();
        } else {
            serie.groupOrder = 9999;
        }
        // "last_modified" first, "added" when "last_modified" is missing
        final int lastModified = DateUtils.parseTimestamp(serieJson.optString("last_modified", ""));
        // Series put "last_modified" first, the reverse of films, so lastModified reflects the
        // latest change where one is given.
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
        if (serie.trailer == null) {
            serie.trailer = "";
        }
        if (serie.episodeRunTime == null) {
            serie.episodeRunTime = "";
        }
        if (serie.rating5Based == null) {
            serie.rating5Based = "";
        }
        if (serie.country == null) {
            serie.country = "";
        }
        if (serie.tmdbId == null) {
            serie.tmdbId = "";
        }
        final String categoryName = serie.getCategoryName();
        // "Outros" is the same fallback title used for unknown VOD categories during import.
        serie.categoryName = categoryName == null ? "Outros" : categoryName;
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
        try {
            // get() blocks the calling thread until the stream list arrives, so this must not run
            // on the main thread.
            final JSONArray localFilms = (JSONArray) apiClient.getVodStreams().get();
            if (localFilms == null) {
                Log.e("UpdateServiceLogic", "[Films] Fallback get_vod_streams a retourné null");
                return false;
            }

            final int totalFilms = localFilms.length();
            // Initial capacity is clamped to 1..1000; for example batchSize 5000 gives 1000 and
            // batchSize 0 gives 1. With batchSize 0 or less, every entry is flushed as a batch of
            // one.
            final ArrayList<JSONObject> tmpBatch = new ArrayList<>(Math.max(1, Math.min(batchSize, 1000)));
            for (int j = 0; j < totalFilms; j++) {
                // The loop goes on only while isCancelled() reports true; a false result ends the
                // import with false.
                if (!progressCallback.isCancelled()) return false;
                tmpBatch.add(localFilms.getJSONObject(j));
                if (tmpBatch.size() >= batchSize) {
                    // The int[] counters and shared lists are updated in place, so totals carry
                    // across batches and back to the caller.
                    if (!processFilmBatch(tmpBatch, vodCats, existingHashMap, vodGroupMap, seenVodGroupKeys, seenFilmIds,
                            newFilmsList, existingFilmsToUpdate, newHashesList, added, updated, unchanged, processed,
                            totalFilms, batchSize, dbWriteLocal, contentHashDao, progressCallback, playlistId, userId)) {
                        return false;
                    }
                    tmpBatch.clear();
                }
            }
            // The trailing partial batch is processed here; an empty remainder counts as success.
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
        try {
            // Same batching and stop rules as importFilmsFallback, applied to the series list.
            final JSONArray localSeries = (JSONArray) apiClient.getSeries().get();
            if (localSeries == null) {
                Log.e("UpdateServiceLogic", "[Séries] Fallback get_series a retourné null");
                return false;
            }

            final int totalSeries = localSeries.length();
            final ArrayList<JSONObject> tmpBatch = new ArrayList<>(Math.max(1, Math.min(batchSize, 1000)));
            for (int j = 0; j < totalSeries; j++) {
                if (!progressCallback.isCancelled()) return false;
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
        final File baseDir = new File(context.getCacheDir(), "epg_cache");
        // The directory is returned even when it cannot be created, so callers must cope with
        // writes into a missing directory.
        if (!baseDir.exists() && !baseDir.mkdirs()) {
            Log.w("UpdateServiceLogic", "⚠️ Impossible de créer le répertoire cache EPG: " + baseDir.getAbsolutePath());
        }
        return baseDir;
    }

    public final File getEpgCacheFile() {
        // One cache file per playlist id, matching the per-playlist keys in EPGCachePrefs.
        return new File(getEpgCacheDir(), "cached_epg_" + playlistId + ".xml");
    }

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
                if (entity != null && isValidEpg(entity)) {
                    validCount++;
                    continue;
                }
                iterator.remove();
            }
        }
        if (validCount == 0) return 0;
        // The pause flag is read before importing so the import receives the state at call time.
        final boolean wasPaused = ThreadUtils.pauseActive.get();
        AppUtils.importEpgEntries(database, entities, enabled, wasPaused);
        ThreadUtils.release();
        return validCount;
    }

    public final boolean isEpgCacheValid(File cacheFile) {
        // A missing or empty file is invalid whatever the preferences say.
        if (!cacheFile.exists() || cacheFile.length() == 0) return false;
        final SharedPreferences sp = context.getSharedPreferences("EPGCachePrefs", Context.MODE_PRIVATE);
        final long pid = playlistId;
        if (!sp.getBoolean("epg_cache_valid_" + pid, false)) return false;
        final long savedTs = sp.getLong("epg_cache_timestamp_" + pid, 0L);
        if (savedTs <= 0L) return false;
        final long ageMs = System.currentTimeMillis() - savedTs;
        // Limit is 6 h = 21,600,000 ms. A saved timestamp later than the current clock gives a
        // negative age and still counts as valid.
        final boolean valid = ageMs <= 6 * 60 * 60 * 1000L;
        if (!valid) {
            Log.d("UpdateServiceLogic", "♻️ Cache EPG expiré (" + (ageMs / 60000) + " min) - re-téléchargement requis");
        }
        return valid;
    }

    public final void markEpgCacheValid() {
        final SharedPreferences sp = context.getSharedPreferences("EPGCachePrefs", Context.MODE_PRIVATE);
        final long pid = playlistId;
        // apply() writes asynchronously; the in-memory preferences already hold the new values for
        // a following isEpgCacheValid call.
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

        // An empty batch writes nothing and just reports the current isCancelled() state.
        if (batch.isEmpty()) {
            return progressCallback.isCancelled();
        }


        // First pass makes sure every category in the batch has a group, so the second pass can
        // find group ids in vodGroupMap.
        for (JSONObject filmJson : batch) {
            if (!progressCallback.isCancelled()) return false;
            final String categoryId = extractCategoryId(filmJson);
            if (categoryId == null) continue;
            final String rawTitle = vodCats.getOrDefault(categoryId, "Outros");
            // Example key: playlistId 7, category "12", title "Action" gives "7_12_Action_VOD".
            // The title is part of the key, so a renamed category maps to a new group.
            final String groupKey = playlistId + "_" + categoryId + "_" + rawTitle + "_VOD";
            // add() is false for a key already seen in this run, so each group is looked up or
            // inserted once. The key is marked seen even when this step fails, and later films of
            // that category then find no group.
            if (seenVodGroupKeys.add(groupKey)) {
                try {
                    GroupEntity localGroup = dbWriteLocal.groupDao().findGroup(playlistId, categoryId, rawTitle, "VOD");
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
                        // Only a positive row id is kept; otherwise the group is not put in
                        // vodGroupMap.
                        if (id > 0) localGroup.id = id;
                    }
                    if (localGroup.getId() > 0) vodGroupMap.put(groupKey, localGroup);
                } catch (Exception e) {
                    Log.e("UpdateServiceLogic", "[Films] Exception lors de la gestion du groupe: " + groupKey, e);
                }
            }
        }

        // Traiter chaque film
        for (JSONObject filmJson : batch) {
            if (!progressCallback.isCancelled()) return false;
            try {
                final int filmId = filmJson.optInt("stream_id", -1);
                if (filmId == -1) continue;
                // The id is recorded and counted as processed before the category check, so films
                // without a category are seen but neither added, updated nor counted unchanged.
                seenFilmIds.add(filmId);
                processed[0]++;

                final String currentHash = AppUtils.buildMovieHash(AppUtils.extractTmdbId(filmJson), filmJson);
                final String previousHash = existingHashMap.get(filmId);

                final String categoryId = extractCategoryId(filmJson);
                if (categoryId == null) continue;
                final FilmEntity existingFilm = dbWriteLocal.filmDao().findFilmByStreamId(filmId, userId, playlistId);
                String dbTmdb = "";
                if (existingFilm != null) {
                    final String storedTmdb = existingFilm.tmdbId;
                    if (storedTmdb != null) {
                        dbTmdb = storedTmdb;
                    }
                }
                final String jsonTmdb = AppUtils.extractTmdbId(filmJson);
                // The hash covers the TMDB id and the JSON, so comparing it with the stored hash
                // detects changes without a field-by-field comparison.
                final boolean hashChanged = AppUtils.hasContentChanged(previousHash, currentHash);
                // "0" is treated the same as an empty TMDB id. This needs a film already in the
                // database, so new films rely on the hash check alone.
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
                    final Long groupId = groupOfNewFilm != null ? Long.valueOf(groupOfNewFilm.getId()) : null;

                    // Without a group id the film is skipped: no entity, no hash, no counter.
                    if (groupId != null) {
                        final FilmEntity filmToUpdateOrInsert = parseFilm(filmJson, userId, playlistId, groupId);
                        // Insert or update is decided by whether a hash was stored before, not by
                        // whether findFilmByStreamId found a row.
                        if (previousHash != null) {
                            existingFilmsToUpdate.add(filmToUpdateOrInsert);
                            updated[0]++;
                        } else {
                            newFilmsList.add(filmToUpdateOrInsert);
                            added[0]++;
                        }
                        final ContentHashEntity filmHash = new ContentHashEntity();
                        filmHash.contentType = "film";
                        filmHash.contentId = filmId;
                        filmHash.userId = userId;
                        filmHash.playlistId = playlistId;
                        filmHash.hash = currentHash;
                        filmHash.lastChecked = new Date();
                        // The hash is queued in the same lot as the film so both are written in
                        // one transaction.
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

                // The flush counts inserts plus updates together, so one lot holds at most about
                // batchSize films.
                if ((newFilmsList.size() + existingFilmsToUpdate.size()) >= batchSize) {
                    try {
                        dbWriteLocal.runInTransaction(new BatchSaveTask(
                                newFilmsList, dbWriteLocal, existingFilmsToUpdate, newHashesList, contentHashDao, 3));
                    } catch (Exception e) {
                        Log.e("UpdateServiceLogic", "[Films] Erreur lors de la sauvegarde du lot", e);
                    }
                    // Lists are cleared even when the save throws, so a failed lot is not retried
                    // here.
                    newFilmsList.clear();
                    existingFilmsToUpdate.clear();
                    newHashesList.clear();
                    Log.d("UpdateServiceLogic", "[Films] Lot intermédiaire sauvegardé (total=" + processed[0] + ")" +
                        " - ajouts=" + added[0] + ", mises à jour=" + updated[0] + ", inchangés=" + unchanged[0]);
                }
                
                // Progress is reported every 500 films and covers 15..65. Example: 1000 of 4000
                // gives 1000*50/4000 = 12, so 27. A total of 0 falls back to processed[0].
                if (processed[0] % 500 == 0) {
                    final int total = totalFilms > 0 ? totalFilms : processed[0];
                    final int progress = Math.min(50, (processed[0] * 50) / Math.max(1, total));
                    progressCallback.onProgress(15 + progress, context.getString(R.string.update_processing_films, processed[0]));
                }
            } catch (Exception e) {
                Log.e("UpdateServiceLogic", "[Films] Erreur lors du traitement d'un film", e);
            }
        }
        // Films left below batchSize stay in the lists; the caller must save them after the last
        // batch.
        return progressCallback.isCancelled();
    }

}
