package update;

import android.content.Context;
import android.util.Log;

import com.oscar.flix.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.ContentHashDao;
import app.ui.BatchSaveTask;
import listener.ProgressListener;
import app.net.ApiCredentials;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

// Film step of the catalogue update: streams VOD films, falls back to a full import when needed,
// saves batches and removes obsolete films.
public final class UpdateServiceLogic {
    private static final String TAG = "UpdateServiceLogic";

    public final Context context;
    public final long playlistId;
    public final AppDatabase database;
    public final ApiCredentials apiClient;

    public final AtomicBoolean running = new AtomicBoolean(false);
    public final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();
    public final long userId;

    public final boolean updateFilms(ProgressListener listener) {
        try {
            listener.onProgress(0, context.getString(R.string.update_films_preparation));

            // Étape: Récupération des catégories
            listener.onProgress(5, context.getString(R.string.update_downloading_categories));
            JSONArray vodCategories = (JSONArray) apiClient.fetchVodCategories().get();

            // A null category list aborts before the database is touched.
            if (vodCategories == null) {
                listener.onProgress(10, context.getString(R.string.update_error_vod_categories));
                return false;
            }

            HashMap<String, String> displayCategories = new HashMap<>();
            for (int i = 0; i < vodCategories.length(); i++) {
                JSONObject cat = vodCategories.getJSONObject(i);
                String catId = extractCategoryId(cat);
                // Categories without an id are skipped. A missing name becomes "Outros".
                if (catId != null)
                    displayCategories.put(catId, cat.optString("category_name", "Outros"));
            }

            listener.onProgress(10, context.getString(R.string.update_downloading_films));

            ContentHashDao hashDao = database.contentHashDao();
            // ✅ PROTECTION OOM: Vérifier le nombre de hashes avant de charger
            int totalHashes = hashDao.countHashes(userId, playlistId, "film");
            Log.d(TAG, "[Films] Hash count total: " + totalHashes);
            // Above 20000 stored hashes, lookups go through HashCacheLru instead of loading every
            // hash into one map.
            boolean useLru = totalHashes > 20000; // Seuil : 20K hashes max en RAM

            Map<String, String> existingHashes;
            if (useLru) {
                Log.d(TAG, "[Films] Utilisation cache LRU pour " + totalHashes + " hashes (éviter OOM)");
                existingHashes = new HashCacheLru(hashDao, "film", userId, playlistId);
            } else {
                Log.d(TAG, "[Films] Chargement normal des " + totalHashes + " hashes");
                existingHashes = hashDao.getHashes(userId, playlistId, "film");
            }
            // Single-element arrays let the batch processor and the fallback update shared
            // counters in place.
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
            // This only logs when streaming succeeded yet returned no film ids. Such an empty
            // success would otherwise lead to deleting the whole library.
            if ((!vodStreamingSuccess || receivedFilmIds.isEmpty()) && vodStreamingSuccess) {
                Log.w(TAG, "[Films] Aucun film reçu via streaming - tentative fallback pour éviter une suppression accidentelle");
            }
            // Fallback runs when streaming threw or delivered no ids. Every counter, batch and id
            // set is reset first so that partial streaming results are not counted or saved twice
            // alongside the fallback's.
            if (!vodStreamingSuccess || receivedFilmIds.isEmpty()) {
                listener.onProgress(20, context.getString(R.string.update_retry_films));
                batchNew.clear();
                batchUpdate.clear();
                batchRecent.clear();
                receivedFilmIds.clear();
                added[0] = updated[0] = unchanged[0] = toDel[0] = streamedFilmsCount[0] = 0;
                currentFilmIds.clear();
                dbFilmsMapFilms.clear();
                Map<String, String> hashesAfterStreaming;
                // Hashes are read again because streaming may have changed them through hashDao.
                // The LRU choice made earlier is kept.
                try {
                    hashesAfterStreaming = useLru
                        ? new HashCacheLru(hashDao, "film", userId, playlistId)
                        : hashDao.getHashes(userId, playlistId, "film");
                } catch (Exception reloadError) {
                    Log.w(TAG, "[Films] Impossible de recharger les hashes, fallback avec map vide", reloadError);
                    // If reloading fails, the fallback continues with no stored hashes to compare
                    // against.
                    hashesAfterStreaming = new HashMap<>();
                }
                try {
                    fallbackExecuted = importFilmsFallback(displayCategories, hashesAfterStreaming, dbFilmsMapFilms,
                        currentFilmIds, receivedFilmIds, batchNew, batchUpdate, batchRecent, added, updated, unchanged, streamedFilmsCount,
                            adaptiveBatchSize, database, hashDao, listener, playlistId, userId);
                    // A failed fallback aborts before the cleanup step, so no film is deleted.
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
            // Saves whatever is still in the batches. A save error is only logged, and cleanup
            // still runs.
            if (!batchNew.isEmpty() || !batchUpdate.isEmpty()) {
                AppDatabase appDb = database;
                try {
                    appDb.runInTransaction(new BatchSaveTask(batchNew, appDb, batchUpdate, batchRecent, hashDao, 3));
                } catch (Exception saveError) {
                    Log.e(TAG, "[Films] Erreur lors de la sauvegarde du lot", saveError);
                }
            }

            Log.d(TAG, "[Films] Nettoyage des films obsolètes...");
            ArrayList allTmdbIds = database.filmDao().getAllIds(userId, playlistId);
            // An empty id set never triggers deletion. The result is true only when the library is
            // also empty, and false when existing films are being protected.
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
                // Obsolete means stored but not received. For example, stored {1,2,3} and received
                // {2,3,4} delete only {1}.
                HashSet obsoleteIds = new HashSet<>(allTmdbIds);
                obsoleteIds.removeAll(receivedFilmIds);
                if (!obsoleteIds.isEmpty()) {
                    toDel[0] = obsoleteIds.size();
                    ArrayList obsoleteIdsList = new ArrayList<>(obsoleteIds);
                    database.filmDao().deleteByIds(userId, playlistId, obsoleteIdsList);
                    // Purge des hash orphelins
                    if (!receivedFilmIds.isEmpty() && streamedFilmsCount[0] > 0) {
                        purgeObsoleteHashes(hashDao, "film", userId, playlistId, new ArrayList<>(receivedFilmIds));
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
