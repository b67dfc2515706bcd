/*
 * Processes parsed catalog JSON objects one batch per call for an update run, and the mode fixed
 * at construction decides how. Series and film batches (modes 0 and 2) are passed on to the
 * owner's processing methods. Live channel batches take one of two nearly identical paths: one
 * driven by an UpdateService owner, one by UpdateServiceLogic. Each channel pass first makes sure
 * every category in the batch has a LIVE group row, then compares each stream's content hash with
 * the stored one and sorts changed entries into new or updated lists with matching hash records.
 * All counters, lists, sets and maps come from the creator and are shared across calls, so each
 * call adds to the same running totals and pending lists, which are written in one transaction
 * once they reach the batch size.
 */
package update;

import android.content.Context;
import android.util.Log;

import com.oscar.flix.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.UpdateService;
import com.albevo.wave_iptv.dao.ContentHashDao;
import com.albevo.wave_iptv.entity.ContentHashEntity;
import com.albevo.wave_iptv.entity.GroupEntity;

import app.net.BatchCallback;
import app.ui.BatchSaveTask;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * Nothing here synchronizes access to the shared collections, counter arrays or display order map;
 * every call mutates them directly.
 */
public final class ChannelBatchProcessor implements BatchCallback {
    /**
     * Holds either an UpdateService or an UpdateServiceLogic, and onBatch casts it according to
     * mode.
     */
    public final Object owner;
    /**
     * Holds a ProgressListener on the UpdateServiceLogic paths. On the UpdateService path it holds
     * a second UpdateService, used only as the Context for string resources.
     */
    public final Object progressListener;
    /**
     * Maps a category id to its display name; ids not found here fall back to "Outros".
     */
    public final HashMap categoryNames;
    /**
     * Holds the group keys already resolved in this run. The result of add decides whether a key
     * is looked up in the database, so each key is resolved at most once per run, whether or not
     * that lookup succeeds.
     */
    public final HashSet seenGroupKeys;
    /**
     * Maps a group key to its GroupEntity. The first pass fills it, and the second pass reads it
     * to attach channels to a group.
     */
    public final HashMap groupEntities;
    /**
     * Records every stream id that has a valid stream_id, whether its content changed or not.
     */
    public final HashSet seenStreamIds;
    /**
     * A one-element array, so the count raised here is visible to the creator. In the channel
     * paths it also becomes the sortKey of new channels.
     */
    public final int[] processedCount;
    /**
     * Maps a stream id to its last stored content hash, looked up with the boxed int stream id.
     */
    public final Map storedHashes;
    /**
     * Holds pending inserts; the list is cleared only after a successful transactional save.
     */
    public final ArrayList newChannels;
    /**
     * Running totals for the whole run, each kept in a one-element array shared with the creator.
     */
    public final int[] addedCount;
    public final ArrayList updatedChannels;
    public final int[] updatedCount;
    /**
     * Holds pending hash records for both new and updated channels, saved in the same transaction
     * as those channels.
     */
    public final ArrayList hashEntities;
    public final int[] unchangedCount;
    /**
     * When the combined size of the new and updated lists reaches this value, a save is triggered.
     */
    public final int batchSize;
    /**
     * Handed to BatchSaveTask together with the pending hash records.
     */
    public final ContentHashDao contentHashDao;
    // 0 et 2 : délégation à UpdateServiceLogic ; 1 : traitement des chaînes via UpdateServiceLogic ; autre : via UpdateService
    public final int mode;
    // Display order last given to a new channel, per group id, kept over all batches of one run.
    private final HashMap groupDisplayOrders = new HashMap<>();
    /**
     * Builds the UpdateService channel processor. Mode is fixed to 3, which onBatch handles in its
     * default branch. The second UpdateService is stored in progressListener and later used as a
     * Context.
     */
    public ChannelBatchProcessor(UpdateService service, HashMap categoryNames, HashSet seenGroupKeys, HashMap groupEntities, HashSet seenStreamIds, int[] processedCount, Map storedHashes, ArrayList newChannels, int[] addedCount, ArrayList updatedChannels, int[] updatedCount, ArrayList hashEntities, int[] unchangedCount, int batchSize, ContentHashDao contentHashDao, UpdateService provider) {
        this.mode = 3;
        this.owner = service;
        this.categoryNames = categoryNames;
        this.seenGroupKeys = seenGroupKeys;
        this.groupEntities = groupEntities;
        this.seenStreamIds = seenStreamIds;
        this.processedCount = processedCount;
        this.storedHashes = storedHashes;
        this.newChannels = newChannels;
        this.addedCount = addedCount;
        this.updatedChannels = updatedChannels;
        this.updatedCount = updatedCount;
        this.hashEntities = hashEntities;
        this.unchangedCount = unchangedCount;
        this.batchSize = batchSize;
        this.contentHashDao = contentHashDao;
        this.progressListener = provider;
    }
    /**
     * Builds the UpdateServiceLogic channel processor; mode 1 sends every onBatch call to
     * processChunk.
     */
    public ChannelBatchProcessor(UpdateServiceLogic logic, ProgressListener progressListener, HashMap categoryNames, HashSet seenGroupKeys, HashMap groupEntities, HashSet seenStreamIds, int[] processedCount, Map storedHashes, ArrayList newChannels, int[] addedCount, ArrayList updatedChannels, int[] updatedCount, ArrayList hashEntities, int[] unchangedCount, int batchSize, ContentHashDao contentHashDao) {
        this.mode = 1;
        this.owner = logic;
        this.progressListener = progressListener;
        this.categoryNames = categoryNames;
        this.seenGroupKeys = seenGroupKeys;
        this.groupEntities = groupEntities;
        this.seenStreamIds = seenStreamIds;
        this.processedCount = processedCount;
        this.storedHashes = storedHashes;
        this.newChannels = newChannels;
        this.addedCount = addedCount;
        this.updatedChannels = updatedChannels;
        this.updatedCount = updatedCount;
        this.hashEntities = hashEntities;
        this.unchangedCount = unchangedCount;
        this.batchSize = batchSize;
        this.contentHashDao = contentHashDao;
    }
    /**
     * General UpdateServiceLogic constructor with an explicit mode, used for modes 0 and 2 among
     * others. Its parameters come in a different order from the other two constructors (stored
     * hashes before the group map, lists before counters), so callers must follow this order
     * exactly; the fields end up with the same meaning.
     */
    public ChannelBatchProcessor(UpdateServiceLogic logic, ProgressListener progressListener, HashMap categoryNames, Map storedHashes, HashMap groupEntities, HashSet seenGroupKeys, HashSet seenStreamIds, ArrayList newChannels, ArrayList updatedChannels, ArrayList hashEntities, int[] processedCount, int[] addedCount, int[] updatedCount, int[] unchangedCount, int batchSize, ContentHashDao contentHashDao, int mode) {
        this.mode = mode;
        this.owner = logic;
        this.progressListener = progressListener;
        this.categoryNames = categoryNames;
        this.storedHashes = storedHashes;
        this.groupEntities = groupEntities;
        this.seenGroupKeys = seenGroupKeys;
        this.seenStreamIds = seenStreamIds;
        this.newChannels = newChannels;
        this.updatedChannels = updatedChannels;
        this.hashEntities = hashEntities;
        this.processedCount = processedCount;
        this.addedCount = addedCount;
        this.updatedCount = updatedCount;
        this.unchangedCount = unchangedCount;
        this.batchSize = batchSize;
        this.contentHashDao = contentHashDao;
    }

    /**
     * Dispatches one batch by mode. Any mode other than 0, 1 or 2 runs the UpdateService channel
     * path, which is how the first constructor's mode 3 is handled.
     */
    @Override
    public void onBatch(ArrayList batch, int batchNumber, int totalCount) {
        switch (this.mode) {
            case 0:
                // Fields are copied into locals only to build the call below; none of them is
                // reassigned.
                UpdateServiceLogic logic = (UpdateServiceLogic) this.owner;
                ProgressListener listener = (ProgressListener) this.progressListener;
                HashMap categoryNames = this.categoryNames;
                HashSet seenGroupKeys = this.seenGroupKeys;
                HashMap groupEntities = this.groupEntities;
                HashSet seenStreamIds = this.seenStreamIds;
                int[] processedCount = this.processedCount;
                Map storedHashes = this.storedHashes;
                ArrayList newChannels = this.newChannels;
                int[] addedCount = this.addedCount;
                ArrayList updatedChannels = this.updatedChannels;
                int[] updatedCount = this.updatedCount;
                ArrayList hashEntities = this.hashEntities;
                int[] unchangedCount = this.unchangedCount;
                int batchSize = this.batchSize;
                ContentHashDao contentHashDao = this.contentHashDao;
                // With an inactive listener the batch is a silent no-op, not an error.
                if (listener.isActive()) {
                    try {
                        // The total passed on is the larger of totalCount and the unchanged count:
                        // totalCount 100 with 130 unchanged passes 130. A false result is turned
                        // into an exception so that the driving loop stops.
                        if (!logic.processSerieBatch(batch, categoryNames, storedHashes, groupEntities, seenGroupKeys, seenStreamIds, newChannels, updatedChannels, hashEntities, processedCount, addedCount, updatedCount, unchangedCount, Math.max(totalCount, unchangedCount[0]), batchSize, logic.database, contentHashDao, listener, logic.playlistId, logic.userId)) {
                            throw new RuntimeException("Processing interrupted");
                        }
                        return;
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e2) {
                        throw new RuntimeException(e2);
                    }
                }
                return;
            case 1:
                processChunk(batch, batchNumber, totalCount);
                return;
            case 2:
                // Same flow as mode 0, except that the batch goes to processFilmBatch.
                UpdateServiceLogic logic2 = (UpdateServiceLogic) this.owner;
                ProgressListener listener2 = (ProgressListener) this.progressListener;
                HashMap categoryNames2 = this.categoryNames;
                HashSet seenGroupKeys2 = this.seenGroupKeys;
                HashMap groupEntities2 = this.groupEntities;
                HashSet seenStreamIds2 = this.seenStreamIds;
                int[] processedCount2 = this.processedCount;
                Map storedHashes2 = this.storedHashes;
                ArrayList newChannels2 = this.newChannels;
                int[] addedCount2 = this.addedCount;
                ArrayList updatedChannels2 = this.updatedChannels;
                int[] updatedCount2 = this.updatedCount;
                ArrayList hashEntities2 = this.hashEntities;
                int[] unchangedCount2 = this.unchangedCount;
                int batchSize2 = this.batchSize;
                ContentHashDao contentHashDao2 = this.contentHashDao;
                if (listener2.isActive()) {
                    try {
                        if (!logic2.processFilmBatch(batch, categoryNames2, storedHashes2, groupEntities2, seenGroupKeys2, seenStreamIds2, newChannels2, updatedChannels2, hashEntities2, processedCount2, addedCount2, updatedCount2, unchangedCount2, Math.max(totalCount, unchangedCount2[0]), batchSize2, logic2.database, contentHashDao2, listener2, logic2.playlistId, logic2.userId)) {
                            throw new RuntimeException("Processing interrupted");
                        }
                        return;
                    } catch (RuntimeException e3) {
                        throw e3;
                    } catch (Exception e4) {
                        throw new RuntimeException(e4);
                    }
                }
                return;
            default:
                // Default path: live channels owned by an UpdateService. The first pass resolves
                // groups; the second classifies channels.
                UpdateService updateService = (UpdateService) this.owner;
                final HashMap categoryNames3 = this.categoryNames;
                HashSet seenGroupKeys3 = this.seenGroupKeys;
                HashMap groupEntities3 = this.groupEntities;
                final HashSet seenStreamIds3 = this.seenStreamIds;
                final int[] processedCount3 = this.processedCount;
                Map storedHashes3 = this.storedHashes;
                ArrayList newChannels4 = this.newChannels;
                int[] addedCount4 = this.addedCount;
                ArrayList updatedChannels4 = this.updatedChannels;
                int[] updatedCount4 = this.updatedCount;
                ArrayList hashEntities4 = this.hashEntities;
                int[] unchangedCount4 = this.unchangedCount;
                int batchSize3 = this.batchSize;
                ContentHashDao contentHashDao3 = this.contentHashDao;
                // The UpdateService held in progressListener serves only as the Context that
                // formats the progress message.
                Context applicationContext = (UpdateService) this.progressListener;
                int serviceMode = UpdateService.defaultMode;
                // When the update should not continue, the whole batch is skipped, including the
                // save and progress steps.
                if (updateService.shouldContinueUpdate()) {
                    Log.d("UpdateService", "[Chaînes] Traitement batch " + batchNumber + " avec " + batch.size() + " chaînes (total: " + totalCount + ")");
                    // First pass: resolve a LIVE group for each distinct category in the batch
                    // before any channel is handled, so the second pass finds the group id in
                    // groupEntities.
                    for (final JSONObject json : (ArrayList<JSONObject>) batch) {
                        // A stop request breaks out here, but the code below still runs. The
                        // second loop stops at its first check, and the save and progress steps
                        // still apply to whatever is pending.
                        if (!updateService.shouldContinueUpdate()) {
                            break;
                        }
                        // A missing category_id becomes the empty string, so this path never skips
                        // an entry for lack of a category. It is grouped under the empty id and,
                        // unless categoryNames maps that id, under the name "Outros".
                        String categoryId = json.optString("category_id", "");
                        String categoryName = (String) categoryNames3.getOrDefault(categoryId, "Outros");
                        // The group key joins playlist id, category id, name and type: playlist 7,
                        // category "12" and name "News" give "7_12_News_LIVE". The second pass
                        // must rebuild exactly this string to find the group.
                        String groupKey = updateService.playlistId + "_" + categoryId + "_" + categoryName + "_" + "LIVE";
                        // The key is marked seen before the lookup. If the lookup throws, the key
                        // stays seen with no entity, and every channel of that category in this
                        // run is then skipped in the second pass.
                        if (seenGroupKeys3.add(groupKey)) {
                            try {
                                // The first lookup matches playlist, category id, name and type
                                // exactly.
                                GroupEntity existingGroup = updateService.database.groupDao().findByPlaylistCategoryNameType(updateService.playlistId, categoryId, categoryName, "LIVE");
                                if (existingGroup != null) {
                                    Log.d("UpdateService", "[Chaînes] Groupe existant trouvé: " + existingGroup.getCustomName() + " (visible=" + existingGroup.isVisible + ", order=" + existingGroup.getOrder() + ")");
                                    // Only the technical fields are corrected here; custom name,
                                    // visibility and order are left untouched. The row is written
                                    // only when one of these fields actually changed.
                                    boolean needsUpdate = false;
                                    if (!categoryId.equals(existingGroup.categoryId)) {
                                        existingGroup.categoryId = categoryId;
                                        needsUpdate = true;
                                    }
                                    if (!"LIVE".equals(existingGroup.type)) {
                                        existingGroup.type = "LIVE";
                                        needsUpdate = true;
                                    }
                                    if (needsUpdate) {
                                        updateService.database.groupDao().updateGroup(existingGroup);
                                        Log.d("UpdateService", "[Chaînes] Groupe mis à jour techniquement (préservation des personnalisations)");
                                    }
                                    groupEntities3.put(groupKey, existingGroup);
                                } else {
                                    // The second lookup uses only original name and type, which
                                    // finds a group whose category id has changed in the feed.
                                    GroupEntity reusableGroup = updateService.database.groupDao().findByOriginalNameAndType(updateService.playlistId, categoryName, "LIVE");
                                    if (reusableGroup != null) {
                                        boolean needsUpdate = false;
                                        if (reusableGroup.categoryId == null || !reusableGroup.categoryId.equals(categoryId)) {
                                            reusableGroup.categoryId = categoryId;
                                            needsUpdate = true;
                                        }
                                        // The group is also claimed for the current user when its
                                        // user id is missing or differs.
                                        if (reusableGroup.userId == null || reusableGroup.userId != updateService.userId) {
                                            reusableGroup.userId = Long.valueOf(updateService.userId);
                                            needsUpdate = true;
                                        }
                                        if (!"LIVE".equals(reusableGroup.type)) {
                                            reusableGroup.type = "LIVE";
                                            needsUpdate = true;
                                        }
                                        if (needsUpdate) {
                                            updateService.database.groupDao().updateGroup(reusableGroup);
                                            Log.d("UpdateService", "[Chaînes] Groupe réutilisé via originalName: " + categoryName + " (mise à jour technique)");
                                        } else {
                                            Log.d("UpdateService", "[Chaînes] Groupe réutilisé via originalName: " + categoryName);
                                        }
                                        groupEntities3.put(groupKey, reusableGroup);
                                    } else {
                                        // No match was found, so a visible group is created, with
                                        // its custom name starting out equal to the feed name.
                                        GroupEntity newGroup = new GroupEntity();
                                        newGroup.playlistId = updateService.playlistId;
                                        newGroup.categoryId = categoryId;
                                        newGroup.originalName = categoryName;
                                        newGroup.customName = categoryName;
                                        newGroup.type = "LIVE";
                                        newGroup.addedOn = new Date();
                                        newGroup.isVisible = true;
                                        newGroup.userId = updateService.userId;
                                        // A new group goes after every group of the playlist:
                                        // existing orders 1, 3 and 2 give 4, and an empty playlist
                                        // gives 1.
                                        int maxOrder = 0;
                                        for (GroupEntity group : updateService.database.groupDao().listByPlaylist(updateService.playlistId)) {
                                            if (group.getOrder() > maxOrder) {
                                                maxOrder = group.getOrder();
                                            }
                                        }
                                        newGroup.order = maxOrder + 1;
                                        long newGroupId = updateService.database.groupDao().insertGroup(newGroup);
                                        // An id of 0 or less counts as a failed insert, and the
                                        // group is looked up again by original name. If that also
                                        // finds nothing, the key stays seen with no entity and its
                                        // channels are skipped.
                                        if (newGroupId > 0) {
                                            newGroup.id = newGroupId;
                                            groupEntities3.put(groupKey, newGroup);
                                            Log.d("UpdateService", "[Chaînes] Nouveau groupe créé: " + categoryName + " (ID=" + newGroupId + ", order=" + newGroup.order + ")");
                                        } else {
                                            Log.w("UpdateService", "[Chaînes] Échec d'insertion du groupe: " + categoryName + ", tentative de récupération via originalName...");
                                            GroupEntity conflictingGroup = updateService.database.groupDao().findByOriginalNameAndType(updateService.playlistId, categoryName, "LIVE");
                                            if (conflictingGroup != null) {
                                                groupEntities3.put(groupKey, conflictingGroup);
                                                Log.d("UpdateService", "[Chaînes] Groupe LIVE existant trouvé après conflit: " + categoryName);
                                            } else {
                                                Log.e("UpdateService", "[Chaînes] Impossible de créer ou récupérer le groupe LIVE: " + categoryName);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A group error is logged and does not stop the batch.
                                Log.e("UpdateService", "[Chaînes] Erreur lors de la gestion du groupe: " + groupKey, e);
                            }
                        }
                    }
                    // Second pass: compare each stream against its stored hash and queue the
                    // changed ones.
                    final HashMap displayOrders = this.groupDisplayOrders;
                    for (final JSONObject json : (ArrayList<JSONObject>) batch) {
                        if (!updateService.shouldContinueUpdate()) {
                            break;
                        }
                        try {
                            // optInt returns -1 when stream_id is missing or not numeric, and such
                            // entries are skipped before being counted or recorded.
                            final int streamId = json.optInt("stream_id", -1);
                            if (streamId != -1) {
                                seenStreamIds3.add(streamId);
                                // The count rises before the hash check, so unchanged, new,
                                // updated, invalid and groupless entries all count as processed.
                                processedCount3[0] = processedCount3[0] + 1;
                                final String contentHash = AppUtils.computeHash(json);
                                String storedHash = (String) storedHashes3.get(streamId);
                                // An unchanged stream only raises a counter; no entity or hash
                                // record is built for it.
                                if (!AppUtils.hasChanged(storedHash, contentHash)) {
                                    unchangedCount4[0] = unchangedCount4[0] + 1;
                                } else {
                                    String categoryId = json.optString("category_id", "");
                                    String categoryName = (String) categoryNames3.getOrDefault(categoryId, "Outros");
                                    // Without a group that has a positive id, the changed entry is
                                    // dropped silently, with no entity and no hash record, so its
                                    // stored hash stays as it was.
                                    GroupEntity group = (GroupEntity) groupEntities3.get(updateService.playlistId + "_" + categoryId + "_" + categoryName + "_" + "LIVE");
                                    if (group != null && group.getId() > 0) {
                                        // The parser receives the running processed count together
                                        // with the group id.
                                        final ChaineTVEntity chaine = updateService.parseChannel(json, updateService.userId, updateService.playlistId, group.getId(), processedCount3[0]);
                                        // An invalid channel also gets no hash record.
                                        if (!AppUtils.isValidChannel(chaine)) {
                                            Log.v("UpdateService", "[Chaînes] Canal ignoré (dummy ou vide): " + chaine.name);
                                        } else {
                                            // The stored row for this stream, user and playlist
                                            // decides between update and insert.
                                            final ChaineTVEntity existing = updateService.database.channelDao().findById(streamId, updateService.userId, updateService.playlistId);
                                            if (existing != null) {
                                                // An existing row keeps its display order, sortKey, title
                                                // and favorite flag, so user edits survive while the
                                                // other fields come fresh from the feed.
                                                chaine.secondarySortKey = existing.secondarySortKey;
                                                chaine.sortKey = existing.sortKey;
                                                chaine.setTitle(existing.getTitle());
                                                chaine.favorite = existing.favorite;
                                                updatedChannels4.add(chaine);
                                                updatedCount4[0] = updatedCount4[0] + 1;
                                                // An existing row that has no stored hash is logged
                                                // as a re-import; otherwise it is handled exactly
                                                // like a modified channel.
                                                if (storedHash == null) {
                                                    Log.v("UpdateService", "[Chaînes] Chaîne réimportée: " + chaine.name + " (préférences préservées, hash absent)");
                                                } else {
                                                    Log.v("UpdateService", "[Chaînes] Chaîne modifiée: " + chaine.name + " (displayOrder préservé=" + chaine.secondarySortKey + ")");
                                                }
                                            } else {
                                                Long groupId = group.getId();
                                                // New channels are numbered per group within this
                                                // call. The factory seeds the first value for a
                                                // group, and each later new channel takes the
                                                // previous value plus one, so a seed of 12 gives 13,
                                                // 14, 15. The map is kept for the whole run, so
                                                // pending channels of earlier batches count too.
                                                int displayOrder = ((Integer) displayOrders.computeIfAbsent(groupId, key -> maxDisplayOrder(updateService.database, (Long) key))).intValue() + 1;
                                                // The display order within the group lives in
                                                // secondarySortKey (column displayOrder), which the
                                                // channel lists sort by.
                                                chaine.secondarySortKey = displayOrder;
                                                // A new channel's sortKey is its position in the
                                                // run's processing order: the 501st counted stream
                                                // gets 501.
                                                chaine.sortKey = processedCount3[0];
                                                chaine.favorite = false;
                                                displayOrders.put(groupId, displayOrder);
                                                newChannels4.add(chaine);
                                                addedCount4[0] = addedCount4[0] + 1;
                                                Log.v("UpdateService", "[Chaînes] Nouvelle chaîne: " + chaine.name + " (groupe=" + group.getCustomName() + ", displayOrder=" + displayOrder + ")");
                                            }
                                            // A hash record is queued for each new or updated
                                            // channel, so it is saved in the same transaction as
                                            // the channel.
                                            final ContentHashEntity contentHashEntity = new ContentHashEntity();
                                            contentHashEntity.contentType = "channel";
                                            contentHashEntity.contentId = streamId;
                                            contentHashEntity.userId = updateService.userId;
                                            contentHashEntity.playlistId = updateService.playlistId;
                                            contentHashEntity.hash = contentHash;
                                            contentHashEntity.lastChecked = System.currentTimeMillis();
                                            hashEntities4.add(contentHashEntity);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failing entry is logged, and the loop moves on to the next one.
                            Log.e("UpdateService", "[Chaînes] Erreur lors du traitement d'une chaîne", e);
                        }
                    }
                    // The lists build up across calls until their combined size reaches batchSize.
                    // With batchSize 200, 150 new plus 60 updated triggers a save of all 210 with
                    // their hash records; below the threshold they stay pending.
                    if (newChannels4.size() + updatedChannels4.size() >= batchSize3) {
                        final AppDatabase appDatabase = updateService.database;
                        try {
                            // The save runs inside a database transaction, so inserts, updates and
                            // hash records are written together or not at all.
                            appDatabase.runInTransaction(new BatchSaveTask(newChannels4, appDatabase, updatedChannels4, hashEntities4, contentHashDao3, 0));
                        } catch (Exception e) {
                            Log.e("UpdateService", "[Chaînes] Erreur lors de la sauvegarde du lot", e);
                            throw new RuntimeException(e);
                        }
                        // The lists are cleared only after a successful save; a failed save
                        // aborts the run with an exception.
                        newChannels4.clear();
                        updatedChannels4.clear();
                        hashEntities4.clear();
                        Log.d("UpdateService", "[Chaînes] Batch " + batchNumber + " sauvegardé - " + addedCount4[0] + " ajouts, " + updatedCount4[0] + " mises à jour, " + unchangedCount4[0] + " inchangées");
                    }
                    // Progress is reported only when the running count is an exact multiple of 500
                    // at the end of a batch: 1000 reports, 1040 does not. A count of 0, when no
                    // stream so far had an id, also matches.
                    if (processedCount3[0] % 500 == 0) {
                        // The total reported is never below the processed count, and a value of 0
                        // is sent as -1.
                        int max = Math.max(totalCount, processedCount3[0]);
                        // Channels cover 50 to 80 percent of overall progress: 1000 of 2000 gives
                        // 50 + 15 = 65. Counts above the total are capped at 80, and a total of 0
                        // is divided as 1.
                        int progressPercent = 50 + Math.min(30, (processedCount3[0] * 30) / Math.max(1, totalCount));
                        updateService.reportContentProgress("channels", progressPercent, processedCount3[0], applicationContext.getString(R.string.update_processing_channels, Integer.valueOf(processedCount3[0])), max > 0 ? max : -1);
                        return;
                    }
                    return;
                }
                return;
        }
    }
    /**
     * UpdateServiceLogic channel path, with the same two-pass flow as the default branch of
     * onBatch. The differences: stop checks ask the listener, the category comes from
     * UpdateServiceLogic.extractCategoryId and a null id skips the entry, the owner builds the
     * entity from the category names, and progress goes to the listener.
     */
    private final void processChunk(ArrayList chunk, int batchNumber, int totalCount) {
        UpdateServiceLogic logic = (UpdateServiceLogic) this.owner;
        ProgressListener listener = (ProgressListener) this.progressListener;
        HashMap categoryNames = this.categoryNames;
        HashSet seenGroupKeys = this.seenGroupKeys;
        HashMap groupEntities = this.groupEntities;
        HashSet seenStreamIds = this.seenStreamIds;
        int[] processedCount = this.processedCount;
        Map storedHashes = this.storedHashes;
        ArrayList newChannels = this.newChannels;
        int[] addedCount = this.addedCount;
        ArrayList updatedChannels = this.updatedChannels;
        int[] updatedCount = this.updatedCount;
        ArrayList hashEntities = this.hashEntities;
        int[] unchangedCount = this.unchangedCount;
        
        // An inactive listener skips the whole batch, including the save and progress steps.
        if (!listener.isActive()) {
            return;
        }
        
        Log.d("UpdateServiceLogic", "[Chaînes] Traitement batch " + batchNumber + " avec " + chunk.size() + " chaînes (total: " + totalCount + ")");
        
        // Pré-créer tous les groupes nécessaires
        for (JSONObject json : (ArrayList<JSONObject>) chunk) {
            // As in the default path, a stop request mid-batch still lets the save and progress
            // steps run on what is pending.
            if (!listener.isActive()) {
                break;
            }
            
            // Unlike the default path, a null category id skips the entry in this pass, so no
            // group is resolved for it.
            String categoryId = UpdateServiceLogic.extractCategoryId(json);
            
            if (categoryId == null) continue;
            
            String originalCategoryName = (String) categoryNames.getOrDefault(categoryId, "Outros");
            // This key must match, character for character, the one rebuilt in the second loop
            // below.
            String groupKey = logic.playlistId + "_" + categoryId + "_" + originalCategoryName + "_" + "LIVE";
            
            // The key is marked seen before the lookup, so a failed lookup leaves it without an
            // entity for the rest of the run.
            if (seenGroupKeys.add(groupKey)) {
                try {
                    GroupEntity existingGroup = logic.database.groupDao().findByPlaylistCategoryNameType(logic.playlistId, categoryId, originalCategoryName, "LIVE");
                    
                    if (existingGroup != null) {
                        Log.d("UpdateServiceLogic", "[Chaînes] Groupe existant trouvé: " + existingGroup.getCustomName() + 
                               " (visible=" + existingGroup.isVisible + ", order=" + existingGroup.getOrder() + ")");
                        
                        // Mise à jour technique uniquement
                        boolean needsUpdate = false;
                        
                        // Only category id and type are corrected, and the row is written only if
                        // one of them changed.
                        if (!categoryId.equals(existingGroup.categoryId)) {
                            existingGroup.categoryId = categoryId;
                            needsUpdate = true;
                        }
                        
                        if (!"LIVE".equals(existingGroup.type)) {
                            existingGroup.type = "LIVE";
                            needsUpdate = true;
                        }
                        
                        if (needsUpdate) {
                            logic.database.groupDao().updateGroup(existingGroup);
                            Log.d("UpdateServiceLogic", "[Chaînes] Groupe mis à jour techniquement (préservation des personnalisations)");
                        }
                        
                        groupEntities.put(groupKey, existingGroup);
                    } else {
                        // Chercher le groupe via originalName
                        GroupEntity reusableGroup = logic.database.groupDao().findByOriginalNameAndType(logic.playlistId, originalCategoryName, "LIVE");
                        
                        if (reusableGroup != null) {
                            boolean needsUpdate = false;
                            
                            if (reusableGroup.categoryId == null || !reusableGroup.categoryId.equals(categoryId)) {
                                reusableGroup.categoryId = categoryId;
                                needsUpdate = true;
                            }
                            
                            // The group is also claimed for the current user when its user id is
                            // missing or differs.
                            if (reusableGroup.userId == null || reusableGroup.userId != logic.userId) {
                                reusableGroup.userId = logic.userId;
                                needsUpdate = true;
                            }
                            
                            if (!"LIVE".equals(reusableGroup.type)) {
                                reusableGroup.type = "LIVE";
                                needsUpdate = true;
                            }
                            
                            if (needsUpdate) {
                                logic.database.groupDao().updateGroup(reusableGroup);
                                Log.d("UpdateServiceLogic", "[Chaînes] Groupe réutilisé via originalName: " + originalCategoryName + " (mise à jour technique)");
                            } else {
                                Log.d("UpdateServiceLogic", "[Chaînes] Groupe réutilisé via originalName: " + originalCategoryName);
                            }
                            
                            groupEntities.put(groupKey, reusableGroup);
                        } else {
                            // Créer un nouveau groupe seulement s'il n'existe vraiment pas
                            GroupEntity newGroup = new GroupEntity();
                            newGroup.playlistId = logic.playlistId;
                            newGroup.categoryId = categoryId;
                            newGroup.originalName = originalCategoryName;
                            newGroup.customName = originalCategoryName;
                            newGroup.type = "LIVE";
                            newGroup.addedOn = new java.util.Date();
                            newGroup.isVisible = true; // Visible par défaut
                            newGroup.userId = logic.userId;
                            
                            // Same placement rule: one more than the highest order in the
                            // playlist, or 1 when the playlist has no groups.
                            int maxOrder = 0;
                            for (GroupEntity g : logic.database.groupDao().listByPlaylist(logic.playlistId)) {
                                if (g.getOrder() > maxOrder) {
                                    maxOrder = g.getOrder();
                                }
                            }
                            newGroup.order = maxOrder + 1;
                            
                            long newGroupId = logic.database.groupDao().insertGroup(newGroup);
                            // A non-positive id counts as a failed insert and triggers the
                            // fallback lookup by original name.
                            if (newGroupId > 0) {
                                newGroup.id = newGroupId;
                                groupEntities.put(groupKey, newGroup);
                                Log.d("UpdateServiceLogic", "[Chaînes] Nouveau groupe créé: " + originalCategoryName + " (ID=" + newGroupId + ", order=" + newGroup.order + ")");
                            } else {
                                // L'insertion a échoué
                                // Tenter de récupérer le groupe via originalName
                                Log.w("UpdateServiceLogic", "[Chaînes] Échec d'insertion du groupe: " + originalCategoryName + ", tentative de récupération via originalName...");
                                GroupEntity conflictingGroup = logic.database.groupDao().findByOriginalNameAndType(logic.playlistId, originalCategoryName, "LIVE");
                                if (conflictingGroup != null) {
                                    groupEntities.put(groupKey, conflictingGroup);
                                    Log.d("UpdateServiceLogic", "[Chaînes] Groupe LIVE existant trouvé après conflit: " + originalCategoryName);
                                } else {
                                    Log.e("UpdateServiceLogic", "[Chaînes] Impossible de créer ou récupérer le groupe LIVE: " + originalCategoryName);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A group error is logged, and the other categories of the batch are still
                    // handled.
                    Log.e("UpdateServiceLogic", "[Chaînes] Erreur lors de la gestion du groupe: " + groupKey, e);
                }
            }
        }
        
        // Traiter les chaînes du batch actuel
        HashMap currentGroupDisplayOrder = this.groupDisplayOrders;
        
        for (JSONObject json : (ArrayList<JSONObject>) chunk) {
            if (!listener.isActive()) {
                break;
            }
            
            try {
                int streamId = json.optInt("stream_id", -1);
                
                // Entries without a numeric stream_id are neither counted nor recorded.
                if (streamId == -1) continue;
                
                seenStreamIds.add(streamId);
                processedCount[0]++;
                
                String contentHash = AppUtils.computeHash(json);
                String storedHash = (String) storedHashes.get(streamId);
                // The entry has already been counted and its id recorded when a null category
                // skips it. So it adds to processedCount but to none of the added, updated or
                // unchanged totals.
                String categoryId = UpdateServiceLogic.extractCategoryId(json);
                
                if (categoryId == null) continue;
                
                // Only changed streams are rebuilt and looked up; the others only raise the
                // unchanged counter at the bottom.
                if (AppUtils.hasChanged(storedHash, contentHash)) {
                    String originalCategoryName = (String) categoryNames.getOrDefault(categoryId, "Outros");
                    String groupKey = logic.playlistId + "_" + categoryId + "_" + originalCategoryName + "_" + "LIVE";
                    GroupEntity groupEntity = (GroupEntity) groupEntities.get(groupKey);
                    
                    // A missing group drops the entry without a hash record, as in the default
                    // path.
                    if (groupEntity != null && groupEntity.getId() > 0) {
                        // Unlike parseChannel in the default path, buildChannelEntity receives the
                        // category names itself and gets no processed count.
                        ChaineTVEntity chaine = logic.buildChannelEntity(json, categoryNames, logic.userId, logic.playlistId, groupEntity.getId());
                        
                        // Vérifier si c'est une chaîne valide avant de l'ajouter
                        if (!AppUtils.isValidChannel(chaine)) {
                            Log.v("UpdateServiceLogic", "[Chaînes][Logic] Canal ignoré (dummy ou vide): " + chaine.name);
                            continue; // Passer à la chaîne suivante
                        }
                        
                        // The row for this stream, user and playlist decides between update and
                        // insert.
                        ChaineTVEntity existing = logic.database.channelDao().findById(streamId, logic.userId, logic.playlistId);
                        
                        if (existing != null) {
                            // Préserver intégralement les préférences utilisateur
                            chaine.secondarySortKey = existing.secondarySortKey;        // Ordre d'affichage préservé
                            chaine.sortKey = existing.sortKey;        // Tri préservé
                            chaine.setTitle(existing.getTitle());     // Titre personnalisé préservé
                            chaine.favorite = existing.favorite;      // Favori préservé
                            updatedChannels.add(chaine);
                            updatedCount[0]++;
                            
                            if (storedHash == null) {
                                Log.v("UpdateServiceLogic", "[Chaînes] Chaîne réimportée: " + chaine.name + " (préférences préservées, hash absent)");
                            } else {
                                Log.v("UpdateServiceLogic", "[Chaînes] Chaîne modifiée: " + chaine.name + " (displayOrder préservé=" + chaine.secondarySortKey + ")");
                            }
                        } else {
                            Long groupId = groupEntity.getId();
                            // Per-group numbering works as in the default branch and carries on
                            // across calls.
                            int displayOrder = ((Integer) currentGroupDisplayOrder.computeIfAbsent(groupId, key -> maxDisplayOrder(logic.database, (Long) key))).intValue() + 1;
                            chaine.secondarySortKey = displayOrder;
                            // New channels take the running processed count as sortKey.
                            chaine.sortKey = processedCount[0];
                            chaine.favorite = false;
                            
                            currentGroupDisplayOrder.put(groupId, displayOrder);
                            
                            newChannels.add(chaine);
                            addedCount[0]++;
                            Log.v("UpdateServiceLogic", "[Chaînes] Nouvelle chaîne: " + chaine.name + " (groupe=" + groupEntity.getCustomName() + ", displayOrder=" + displayOrder + ")");
                        }
                        
                        // Queued for new and updated channels alike, so it is saved with them.
                        ContentHashEntity newHashEntity = new ContentHashEntity();
                        newHashEntity.contentType = "channel";
                        newHashEntity.contentId = streamId;
                        newHashEntity.userId = logic.userId;
                        newHashEntity.playlistId = logic.playlistId;
                        newHashEntity.hash = contentHash;
                        newHashEntity.lastChecked = System.currentTimeMillis();
                        hashEntities.add(newHashEntity);
                    }
                } else {
                    unchangedCount[0]++;
                }
            } catch (Exception e) {
                // A per-entry error is logged, and the entry is skipped.
                Log.e("UpdateServiceLogic", "[Chaînes] Erreur lors du traitement d'une chaîne", e);
            }
        }
        
        // Sauvegarder périodiquement
        if (newChannels.size() + updatedChannels.size() >= this.batchSize) {
            AppDatabase database = logic.database;
            try {
                // Channels and hash records are written in one transaction. If it fails, the
                // exception propagates and the lists keep their content.
                database.runInTransaction(new BatchSaveTask(newChannels, database, updatedChannels, hashEntities, this.contentHashDao, 4));
            } catch (Exception e) {
                Log.e("UpdateServiceLogic", "[Chaînes] Erreur lors de la sauvegarde du lot", e);
                throw new RuntimeException(e);
            }
            
            // As in the default branch, clearing happens only after a successful save; a failed
            // save aborts with an exception.
            newChannels.clear();
            updatedChannels.clear();
            hashEntities.clear();
            
            Log.d("UpdateServiceLogic", "[Chaînes] Batch " + batchNumber + " sauvegardé - " + addedCount[0] + " ajouts, " + 
                   updatedCount[0] + " mises à jour, " + unchangedCount[0] + " inchangées");
        }
        
        // Mise à jour du progrès
        if (processedCount[0] % 500 == 0) {
            String message = logic.context.getString(R.string.update_processing_channels, processedCount[0]);
            int progressPercent = 50 + Math.min(30, (processedCount[0] * 30) / Math.max(1, totalCount));
            listener.onProgress(progressPercent, message);
        }
    }

    /**
     * Seed of the per-group numbering of new channels: the highest display order already stored
     * for the group, 0 when it has none.
     */
    static int maxDisplayOrder(AppDatabase database, Long groupId) {
        // A null group id is queried as -1.
        Integer max = database.channelDao().getMaxDisplayOrder(groupId != null ? groupId : -1L);
        // With a null result the seed is 0, so the first new channel of that group is numbered 1.
        return max != null ? max : 0;
    }
}
