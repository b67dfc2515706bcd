/*
 * Runs one step of playlist sync as a Callable, and the mode picks the step. Mode 0 reads the
 * response of the pushPlaylists callable and records which remote UUID belongs to each local
 * playlist. Mode 1 reads a pulled response and merges its playlists, favorites and watch history
 * into the local database for the user. Any other mode snapshots the user's own playlists and
 * calls pushPlaylists. Push and pull share one wire format of playlist maps with favorites and
 * history lists under fixed keys. PlaylistPayload, PlaylistRecord and SyncRecord carry the data
 * between the parsing and the database work.
 */
package app.playlistsync;

import android.util.Log;

import androidx.emoji2.text.u_2;
import androidx.leanback.widget.c0_2;
import androidx.leanback.widget.k2;
import androidx.media3.exoplayer.analytics.InlineHelpers;

import app.sync.PlaylistSnapshot;

import com.google.android.gms.tasks.Task;
import com.google.crypto.tink.internal.s_2;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.albevo.wave_iptv.dao.ChaineFavoriteDao;
import com.albevo.wave_iptv.dao.MovieFavoriteDao;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.dao.PlaylistSyncMappingDao;
import com.albevo.wave_iptv.dao.SerieFavoriteDao;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.dao.WatchHistoryDao;
import com.albevo.wave_iptv.entity.ChaineFavoriteEntity;
import com.albevo.wave_iptv.entity.MovieFavoriteEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.PlaylistSyncMappingEntity;
import com.albevo.wave_iptv.entity.SerieFavoriteEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.entity.WatchHistoryEntity;

import app.ui.ChannelHistoryManager;
import app.ui.ImageCacheLoader;
import app.ui.MultiDispatcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import app.text.LogMessageBuilder;

public final class PlaylistSyncTask implements Callable {
    /**
     * Selects the branch in call(). Modes 0 and 1 expect input to be a Task holding an
     * HttpsCallableResult, and any other value expects input to be a session id String.
     */
    public final int mode;
    /**
     * Cast differently per branch: modes 0 and 1 use it directly as the repository holder, while
     * other modes read the holder from its field b.
     */
    public final Object repository;
    public final Object input;
    /**
     * Owner of every row written or read in all branches; in mode 1 a local user with this id is
     * created first if none exists.
     */
    public final long userId;

    public PlaylistSyncTask(Object repository, Object input, long userId, int mode) {
        this.mode = mode;
        this.repository = repository;
        this.input = input;
        this.userId = userId;
    }

    /**
     * Returns a RemoteMappingResult for mode 0, null for mode 1, and for other modes the Task of
     * the pushPlaylists call chained with a RemoteSyncContinuation.
     */
    @Override
    public final Object call() {
        switch (this.mode) {
            case 0: {
                // Stores the remote playlist UUIDs returned by pushPlaylists().
                u_2 metadataHolder = (u_2) this.repository;
                metadataHolder.getClass();
                // Task.getResult throws if the task has not finished or has failed, so the input
                // task must already have succeeded; a null result is accepted and gives an empty
                // mapping.
                HttpsCallableResult httpsCallableResult = (HttpsCallableResult) ((Task) this.input).getResult();
                RemoteMappingResult remoteMappingResult = new RemoteMappingResult();
                // A response that is not a Map, or that has no Map under remoteMapping, leaves
                // remoteUuidByLocalId null rather than empty.
                Object data = httpsCallableResult != null ? httpsCallableResult.getData() : null;
                Map map = data instanceof Map ? (Map) data : null;
                if (map != null) {
                    Object remoteMappingObject = map.get("remoteMapping");
                    Map map2 = remoteMappingObject instanceof Map ? (Map) remoteMappingObject : null;
                    if (map2 != null) {
                        HashMap<Long, String> catcherHashMap = new HashMap<Long, String>();
                        for (Map.Entry entry : (Set<Map.Entry>) map2.entrySet()) {
                            // Entries are converted into a Long key and a String value; if two
                            // entries convert to the same key, the later one wins.
                            catcherHashMap.put(u_2.v0(entry.getKey()), u_2.w0(entry.getValue()));
                        }
                        remoteMappingResult.remoteUuidByLocalId = catcherHashMap;
                    }
                }
                HashMap<Long, String> hashMap = remoteMappingResult.remoteUuidByLocalId;
                if (hashMap != null) {
                    for (Map.Entry<Long, String> map2Entry : hashMap.entrySet()) {
                        long playlistId = map2Entry.getKey();
                        String remotePlaylistUuid = map2Entry.getValue();
                        // Looks the mapping up by local playlist id, so an existing row is reused
                        // and updated in place; a new entity is built only when none exists.
                        PlaylistSyncMappingDao playlistSyncMappingDao = (PlaylistSyncMappingDao) metadataHolder.d;
                        PlaylistSyncMappingEntity playlistSyncMappingEntity = playlistSyncMappingDao.findByPlaylistId(playlistId);
                        if (playlistSyncMappingEntity == null) {
                            playlistSyncMappingEntity = new PlaylistSyncMappingEntity(playlistId, remotePlaylistUuid, this.userId);
                        }
                        // Reassigned even for a freshly built entity; for an existing row these
                        // two lines are what replace the stored UUID and owner before the upsert.
                        playlistSyncMappingEntity.remotePlaylistUuid = remotePlaylistUuid;
                        playlistSyncMappingEntity.userId = this.userId;
                        playlistSyncMappingDao.upsert(playlistSyncMappingEntity);
                    }
                }
                StringBuilder stringBuilder = new StringBuilder("pushPlaylists() success, mapped=");
                HashMap<Long, String> hashMap2 = remoteMappingResult.remoteUuidByLocalId;
                // Logs 0 when no mapping was received, and the result object is returned in that
                // case too.
                int mappedCount = hashMap2 != null ? hashMap2.size() : 0;
                LogMessageBuilder.logCount(stringBuilder, mappedCount, "PlaylistSyncRemoteRepo");
                return remoteMappingResult;
            }
            case 1: {
                // Parses the pulled playlists and merges them into the local database.
                u_2 metadataHolder = (u_2) this.repository;
                metadataHolder.getClass();
                HttpsCallableResult httpsCallableResult = (HttpsCallableResult) ((Task) this.input).getResult();
                // Every playlist is parsed into memory first, and the merge below starts only
                // after parsing is finished.
                ArrayList<PlaylistPayload> arrayList = new ArrayList<PlaylistPayload>();
                Object data = httpsCallableResult != null ? httpsCallableResult.getData() : null;
                Map map = data instanceof Map ? (Map) data : null;
                if (map != null) {
                    Object playlistsObject = map.get("playlists");
                    List list = playlistsObject instanceof List ? (List) playlistsObject : null;
                    if (list != null) {
                        // Each element is used as a Map. Its keys are the same ones the push
                        // branch writes, so a pushed playlist reads back field for field.
                        for (Map playlistMap : (List<Map>) list) {
                            PlaylistPayload payload = new PlaylistPayload();
                            payload.localPlaylistId = u_2.v0(playlistMap.get("localPlaylistId"));
                            payload.remotePlaylistUuid = u_2.w0(playlistMap.get("remotePlaylistUuid"));
                            payload.name = u_2.w0(playlistMap.get("name"));
                            payload.type = u_2.w0(playlistMap.get("type"));
                            payload.serverUrl = u_2.w0(playlistMap.get("serverUrl"));
                            payload.username = u_2.w0(playlistMap.get("username"));
                            payload.password = u_2.w0(playlistMap.get("password"));
                            payload.epgUrl = u_2.w0(playlistMap.get("epgUrl"));
                            payload.isActive = u_2.u0(playlistMap.get("isActive"));
                            payload.lastUpdatedAt = u_2.v0(playlistMap.get("lastUpdatedAt"));
                            Object favoritesObject = playlistMap.get("favorites");
                            List list3 = favoritesObject instanceof List ? (List) favoritesObject : null;
                            if (list3 != null) {
                                for (Map map3 : (List<Map>) list3) {
                                    // PlaylistRecord fields carry the wire keys under other names:
                                    // playlistId holds contentId, title holds contentType,
                                    // updatedAt holds addedAt and position holds displayOrder.
                                    PlaylistRecord playlistRecord = new PlaylistRecord();
                                    playlistRecord.playlistId = u_2.w0(map3.get("contentId"));
                                    playlistRecord.title = u_2.w0(map3.get("contentType"));
                                    playlistRecord.updatedAt = u_2.v0(map3.get("addedAt"));
                                    Object displayOrder = map3.get("displayOrder");
                                    // A missing or non-numeric displayOrder leaves position null,
                                    // and a numeric one is cut to an int, so 2.9 becomes 2.
                                    playlistRecord.position = displayOrder instanceof Number
                                            ? Integer.valueOf(((Number) displayOrder).intValue()) : null;
                                    payload.favorites.add(playlistRecord);
                                }
                            }
                            Object historyObject = playlistMap.get("history");
                            List list4 = historyObject instanceof List ? (List) historyObject : null;
                            if (list4 != null) {
                                for (Map historyMap : (List<Map>) list4) {
                                    // SyncRecord mapping: trackId holds contentId, title holds
                                    // contentType, addedAt holds watchedAt, durationMs holds
                                    // durationWatched, updatedAt holds totalDuration and deleted
                                    // holds finished.
                                    SyncRecord syncRecord = new SyncRecord();
                                    syncRecord.trackId = u_2.w0(historyMap.get("contentId"));
                                    syncRecord.title = u_2.w0(historyMap.get("contentType"));
                                    syncRecord.addedAt = u_2.v0(historyMap.get("watchedAt"));
                                    syncRecord.durationMs = u_2.v0(historyMap.get("durationWatched"));
                                    syncRecord.updatedAt = u_2.v0(historyMap.get("totalDuration"));
                                    syncRecord.deleted = u_2.u0(historyMap.get("finished"));
                                    payload.history.add(syncRecord);
                                }
                            }
                            arrayList.add(payload);
                        }
                    }
                }
                // The merge reaches its DAOs through the repository's field c, then its merger
                // field, and then the merger's own fields.
                ImageCacheLoader imageCacheLoader = (ImageCacheLoader) metadataHolder.c;
                imageCacheLoader.getClass();
                long userId = this.userId;
                Log.d("PlaylistSyncService", "applyPayload() userId=" + userId + " playlists=" + arrayList.size());
                k2 playlistSyncMerger = (k2) imageCacheLoader.merger;
                playlistSyncMerger.getClass();
                Log.d("PlaylistSyncMerger", "merge() start userId=" + userId + " playlists=" + arrayList.size());
                // Makes sure the user row exists before any playlist, favorite or history row is
                // written for this id. The placeholder name is User, and both timestamps are set
                // to the current time.
                UserDao userDao = (UserDao) playlistSyncMerger.j;
                if (userDao.findById(userId) == null) {
                    Log.d("PlaylistSyncMerger", "ensureLocalUser() creating userId=" + userId);
                    UserEntity userEntity = new UserEntity();
                    userEntity.userId = userId;
                    userEntity.name = "User";
                    userEntity.createdAt = new Date();
                    userEntity.lastActiveAt = new Date();
                    userDao.insert(userEntity);
                }
                // Payloads are merged one at a time in response order. Each one first gets its
                // local playlist id, then its favorites, then its history.
                for (PlaylistPayload payload : arrayList) {
                    PlaylistSyncMappingDao mappingDao = (PlaylistSyncMappingDao) playlistSyncMerger.b;
                    // A payload without a remote UUID skips this lookup. It is always inserted as
                    // a new playlist, and no mapping is stored for it.
                    PlaylistSyncMappingEntity playlistSyncMappingEntity = payload.remotePlaylistUuid != null
                            ? mappingDao.findByRemoteUuid(payload.remotePlaylistUuid) : null;
                    PlaylistDao playlistDao = (PlaylistDao) playlistSyncMerger.a;
                    PlaylistEntity playlistEntity;
                    long playlistId;
                    // The update path needs both a mapping and a local playlist that still exists.
                    // A mapping whose playlist row is gone falls through to the insert path, and
                    // the new id is then upserted under the same remote UUID.
                    if (playlistSyncMappingEntity != null
                            && (playlistEntity = playlistDao.getPlaylistById(playlistSyncMappingEntity.playlistId)) != null) {
                        LogMessageBuilder.appendAndLog(new StringBuilder("ensureLocalPlaylist() updating playlistId=")
                                .append(playlistEntity.getPlaylistId()).append(" remoteUuid="),
                                payload.remotePlaylistUuid, "PlaylistSyncMerger");
                        playlistEntity.setName(payload.name);
                        playlistEntity.setType(payload.type);
                        playlistEntity.setServerUrl(payload.serverUrl);
                        playlistEntity.setUsername(payload.username);
                        playlistEntity.setPassword(payload.password);
                        playlistEntity.setEpgUrl(payload.epgUrl);
                        playlistEntity.setActive(payload.isActive);
                        // lastUpdatedAt is used as epoch milliseconds without a zero check, so a
                        // playlist pushed with no update date (sent as 0) comes back dated at the
                        // epoch.
                        playlistEntity.setLastUpdateDate(new Date(payload.lastUpdatedAt));
                        playlistDao.updatePlaylist(playlistEntity);
                        // The active flag is applied per user through the DAO after the row
                        // update. An inactive payload makes no setActiveForUser call at all.
                        if (payload.isActive) {
                            playlistDao.setActiveForUser(userId, playlistEntity.getPlaylistId());
                            Log.d("PlaylistSyncMerger", "ensureLocalPlaylist() set active playlistId=" + playlistEntity.getPlaylistId());
                        }
                        playlistId = playlistEntity.getPlaylistId();
                    } else {
                        PlaylistEntity playlistEntity2 = new PlaylistEntity();
                        playlistEntity2.setUserOwnerId(userId);
                        playlistEntity2.setName(payload.name);
                        playlistEntity2.setType(payload.type);
                        playlistEntity2.setServerUrl(payload.serverUrl);
                        playlistEntity2.setUsername(payload.username);
                        playlistEntity2.setPassword(payload.password);
                        playlistEntity2.setEpgUrl(payload.epgUrl);
                        playlistEntity2.setActive(payload.isActive);
                        playlistEntity2.setLastUpdateDate(new Date(payload.lastUpdatedAt));
                        // The id returned by insertPlaylist becomes the target for this payload's
                        // favorites and history and for the new mapping row.
                        playlistId = playlistDao.insertPlaylist(playlistEntity2);
                        LogMessageBuilder.appendAndLog(LogMessageBuilder.startMessage(playlistId,
                                "ensureLocalPlaylist() inserted playlistId=", " remoteUuid="),
                                payload.remotePlaylistUuid, "PlaylistSyncMerger");
                        if (payload.isActive) {
                            playlistDao.setActiveForUser(userId, playlistId);
                            Log.d("PlaylistSyncMerger", "ensureLocalPlaylist() set active playlistId=" + playlistId);
                        }
                        if (payload.remotePlaylistUuid != null) {
                            mappingDao.upsert(new PlaylistSyncMappingEntity(playlistId, payload.remotePlaylistUuid, userId));
                        }
                    }
                    LogMessageBuilder.appendAndLog(new StringBuilder("merge() mapped remoteUuid=").append(payload.remotePlaylistUuid)
                            .append(" -> localId=").append(playlistId).append(" name=").append(payload.name)
                            .append(" type="), payload.type, "PlaylistSyncMerger");
                    // These counters are used only in the log line after the loop.
                    int movieCount = 0;
                    int serieCount = 0;
                    int liveCount = 0;
                    for (PlaylistRecord playlistRecord : (ArrayList<PlaylistRecord>) payload.favorites) {
                        String contentType = playlistRecord.title;
                        String normalizedType;
                        // A null type maps to the empty string, which matches no case below, so
                        // that favorite is dropped.
                        if (contentType == null) {
                            normalizedType = "";
                        } else {
                            // Uses a fixed locale so that upper-casing does not depend on the
                            // device language. For example, " series " becomes SERIE and "tv"
                            // becomes LIVE, while "podcast" stays PODCAST and is skipped below.
                            normalizedType = contentType.trim().toUpperCase(Locale.US);
                            switch (normalizedType) {
                                case "MOVIE": {
                                    normalizedType = "MOVIE";
                                    break;
                                }
                                case "SERIES":
                                case "SERIE": {
                                    normalizedType = "SERIE";
                                    break;
                                }
                                case "TV":
                                case "LIVE":
                                case "CHANNEL": {
                                    normalizedType = "LIVE";
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        switch (normalizedType) {
                            case "LIVE": {
                                int contentId = 0;
                                // A content id that is null or not a valid int, such as "abc", is
                                // stored as 0 and does not stop the merge.
                                try {
                                    contentId = Integer.parseInt(playlistRecord.playlistId);
                                } catch (Exception exception) {
                                }
                                ChaineFavoriteEntity chaineFavoriteEntity = new ChaineFavoriteEntity(userId, playlistId, contentId);
                                // An addedAt of 0 or less stores no date. Live favorites pushed by
                                // this class always carry 0, so they come back without a date.
                                chaineFavoriteEntity.addedDate = playlistRecord.updatedAt > 0L ? new Date(playlistRecord.updatedAt) : null;
                                // Only live favorites keep displayOrder.
                                chaineFavoriteEntity.displayOrder = playlistRecord.position;
                                ((ChaineFavoriteDao) playlistSyncMerger.e).insert(chaineFavoriteEntity);
                                ++liveCount;
                                break;
                            }
                            // Movie and serie favorites follow the live branch, except that
                            // displayOrder is not copied.
                            case "MOVIE": {
                                int contentId = 0;
                                try {
                                    contentId = Integer.parseInt(playlistRecord.playlistId);
                                } catch (Exception exception) {
                                }
                                MovieFavoriteEntity movieFavoriteEntity = new MovieFavoriteEntity(userId, playlistId, contentId);
                                movieFavoriteEntity.addedDate = playlistRecord.updatedAt > 0L ? new Date(playlistRecord.updatedAt) : null;
                                ((MovieFavoriteDao) playlistSyncMerger.c).insert(movieFavoriteEntity);
                                ++movieCount;
                                break;
                            }
                            case "SERIE": {
                                int contentId = 0;
                                try {
                                    contentId = Integer.parseInt(playlistRecord.playlistId);
                                } catch (Exception exception) {
                                }
                                SerieFavoriteEntity serieFavoriteEntity = new SerieFavoriteEntity(userId, playlistId, contentId);
                                serieFavoriteEntity.addedDate = playlistRecord.updatedAt > 0L ? new Date(playlistRecord.updatedAt) : null;
                                ((SerieFavoriteDao) playlistSyncMerger.d).insert(serieFavoriteEntity);
                                ++serieCount;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    Log.d("PlaylistSyncMerger", "upsertFavorites() playlistId=" + playlistId + " movies=" + movieCount
                            + " series=" + serieCount + " lives=" + liveCount);
                    int historyCount = 0;
                    // Each history entry is inserted in payload order under the merged local
                    // playlist id, whatever id the entry had on the sending side.
                    for (SyncRecord syncRecord : (ArrayList<SyncRecord>) payload.history) {
                        WatchHistoryEntity watchHistoryEntity = new WatchHistoryEntity();
                        watchHistoryEntity.userId = userId;
                        watchHistoryEntity.playlistId = playlistId;
                        watchHistoryEntity.contentType = syncRecord.title;
                        watchHistoryEntity.contentId = syncRecord.trackId;
                        // A watchedAt of 0 or less falls back to the current time; favorites in
                        // the same case keep no date instead.
                        watchHistoryEntity.watchedAt = syncRecord.addedAt > 0L ? new Date(syncRecord.addedAt) : new Date();
                        watchHistoryEntity.durationWatched = syncRecord.durationMs;
                        watchHistoryEntity.totalDuration = syncRecord.updatedAt;
                        watchHistoryEntity.isFinished = syncRecord.deleted;
                        ((WatchHistoryDao) playlistSyncMerger.f).insert(watchHistoryEntity);
                        ++historyCount;
                    }
                    Log.d("PlaylistSyncMerger", "upsertHistory() playlistId=" + playlistId + " entries=" + historyCount);
                }
                Log.d("PlaylistSyncMerger", "merge() completed for userId=" + userId);
                Log.d("PlaylistSyncRemoteRepo", "pullPlaylists() applied, playlists=" + arrayList.size());
                return null;
            }
            default: {
                // Builds the local snapshot and pushes it with pushPlaylists().
                u_2 metadataHolder = (u_2) ((c0_2) this.repository).b;
                metadataHolder.getClass();
                StringBuilder stringBuilder = new StringBuilder("pushPlaylists() start sessionId=");
                // The input is the session id, which is sent as the top-level sessionId of the
                // request.
                String sessionId = (String) this.input;
                StringBuilder stringBuilder2 = stringBuilder.append(sessionId).append(" userId=");
                long userId = this.userId;
                InlineHelpers.logAppended(stringBuilder2, userId, "PlaylistSyncRemoteRepo");
                ImageCacheLoader imageCacheLoader = (ImageCacheLoader) metadataHolder.c;
                imageCacheLoader.getClass();
                Log.d("PlaylistSyncService", "buildPayload() userId=" + userId);
                // The DAOs used for the snapshot come from the dispatcher's target.
                s_2 playlistSyncDaos = (s_2) ((MultiDispatcher) imageCacheLoader.dispatcher).target;
                // Only playlists owned by this user are snapshotted. An empty list still sends a
                // request, with an empty playlists array.
                ArrayList<PlaylistEntity> list = ((PlaylistDao) playlistSyncDaos.a).getPlaylistsByUserOwner(userId);
                ArrayList<PlaylistSnapshot> arrayList2 = new ArrayList<PlaylistSnapshot>();
                Log.d("PlaylistSyncSnapshot",
                        LogMessageBuilder.startMessage(userId, "collectSnapshot() userId=", " playlists=").append(list.size()).toString());
                for (PlaylistEntity playlistEntity : list) {
                    long playlistId = playlistEntity.playlistId;
                    // The remote UUID is null for a playlist that was never mapped, and it is sent
                    // as a null remotePlaylistUuid.
                    PlaylistSyncMappingEntity playlistSyncMappingEntity = ((PlaylistSyncMappingDao) playlistSyncDaos.b).findByPlaylistId(playlistId);
                    PlaylistSnapshot playlistSnapshot = new PlaylistSnapshot();
                    playlistSnapshot.movieFavorites = new ArrayList();
                    playlistSnapshot.serieFavorites = new ArrayList();
                    playlistSnapshot.channelFavorites = new ArrayList();
                    playlistSnapshot.history = new ArrayList();
                    playlistSnapshot.playlist = playlistEntity;
                    playlistSnapshot.remotePlaylistUuid = playlistSyncMappingEntity != null ? playlistSyncMappingEntity.remotePlaylistUuid : null;
                    playlistSnapshot.movieFavorites = ((MovieFavoriteDao) playlistSyncDaos.c).getFavorites(userId, playlistEntity.playlistId);
                    playlistSnapshot.serieFavorites = ((SerieFavoriteDao) playlistSyncDaos.d).getFavorites(userId, playlistEntity.playlistId);
                    playlistSnapshot.channelFavorites = ((ChaineFavoriteDao) playlistSyncDaos.e).getFavoriteChannelIds(userId, playlistEntity.playlistId);
                    long historyPlaylistId = playlistEntity.playlistId;
                    // History is read by passing 500 to getRecent together with the user and
                    // playlist ids.
                    playlistSnapshot.history = ((WatchHistoryDao) playlistSyncDaos.f).getRecent(500, userId, historyPlaylistId);
                    Log.d("PlaylistSyncSnapshot", "Snapshot playlist id=" + playlistEntity.playlistId + " movies="
                            + playlistSnapshot.movieFavorites.size() + " series=" + playlistSnapshot.serieFavorites.size()
                            + " channels=" + playlistSnapshot.channelFavorites.size() + " history="
                            + playlistSnapshot.history.size() + " remoteUuid=" + playlistSnapshot.remotePlaylistUuid);
                    arrayList2.add(playlistSnapshot);
                }
                ArrayList<PlaylistPayload> payloads = new ArrayList<PlaylistPayload>();
                Log.d("PlaylistSyncPayload",
                        LogMessageBuilder.startMessage(userId, "build() userId=", " playlists=").append(arrayList2.size()).toString());
                // A second pass turns each snapshot into a PlaylistPayload, using the same field
                // meanings as the pull branch.
                for (PlaylistSnapshot playlistSnapshot : arrayList2) {
                    PlaylistPayload payload = new PlaylistPayload();
                    ArrayList arrayList3 = payload.history;
                    ArrayList arrayList4 = payload.favorites;
                    PlaylistEntity playlist = playlistSnapshot.playlist;
                    payload.localPlaylistId = playlist.playlistId;
                    payload.remotePlaylistUuid = playlistSnapshot.remotePlaylistUuid;
                    String name = playlist.name;
                    // Null name and type become empty strings, while null server URL, username,
                    // password and EPG URL stay null.
                    if (name == null) {
                        name = "";
                    }
                    payload.name = name;
                    String type = playlist.type;
                    if (type == null) {
                        type = "";
                    }
                    payload.type = type;
                    payload.serverUrl = playlist.serverUrl;
                    payload.username = playlist.username;
                    payload.password = playlist.password;
                    payload.epgUrl = playlist.epgUrl;
                    payload.isActive = playlist.isActive;
                    Date lastUpdateDate = playlist.lastUpdateDate;
                    // A missing update date is sent as 0.
                    payload.lastUpdatedAt = lastUpdateDate != null ? lastUpdateDate.getTime() : 0L;
                    // Favorites of all three kinds share one list, in the order movies, series,
                    // channels. Each one is tagged with a contentType that the pull branch's
                    // normalization maps back to the same kind.
                    for (MovieFavoriteEntity movieFavoriteEntity : (List<MovieFavoriteEntity>) playlistSnapshot.movieFavorites) {
                        PlaylistRecord playlistRecord = new PlaylistRecord();
                        playlistRecord.playlistId = String.valueOf(movieFavoriteEntity.movieId);
                        playlistRecord.title = "MOVIE";
                        Date addedDate = movieFavoriteEntity.addedDate;
                        playlistRecord.updatedAt = addedDate != null ? addedDate.getTime() : 0L;
                        arrayList4.add(playlistRecord);
                    }
                    for (SerieFavoriteEntity serieFavoriteEntity : (List<SerieFavoriteEntity>) playlistSnapshot.serieFavorites) {
                        PlaylistRecord playlistRecord = new PlaylistRecord();
                        playlistRecord.playlistId = String.valueOf(serieFavoriteEntity.serieId);
                        playlistRecord.title = "SERIE";
                        Date addedDate = serieFavoriteEntity.addedDate;
                        playlistRecord.updatedAt = addedDate != null ? addedDate.getTime() : 0L;
                        arrayList4.add(playlistRecord);
                    }
                    // Channel favorites are read as bare ids, so no added time exists for them and
                    // 0 is sent.
                    for (Integer channelId : (List<Integer>) playlistSnapshot.channelFavorites) {
                        PlaylistRecord playlistRecord = new PlaylistRecord();
                        playlistRecord.playlistId = String.valueOf(channelId);
                        playlistRecord.title = "LIVE";
                        playlistRecord.updatedAt = 0L;
                        arrayList4.add(playlistRecord);
                    }
                    for (WatchHistoryEntity watchHistoryEntity : (List<WatchHistoryEntity>) playlistSnapshot.history) {
                        SyncRecord syncRecord = new SyncRecord();
                        // A null content id or type is sent as an empty string. On pull, history
                        // stores contentType as is, so it comes back empty rather than null.
                        syncRecord.trackId = watchHistoryEntity.contentId != null ? watchHistoryEntity.contentId : "";
                        syncRecord.title = watchHistoryEntity.contentType != null ? watchHistoryEntity.contentType : "";
                        Date watchedAt = watchHistoryEntity.watchedAt;
                        syncRecord.addedAt = watchedAt != null ? watchedAt.getTime() : 0L;
                        syncRecord.durationMs = watchHistoryEntity.durationWatched;
                        syncRecord.updatedAt = watchHistoryEntity.totalDuration;
                        syncRecord.deleted = watchHistoryEntity.isFinished;
                        arrayList3.add(syncRecord);
                    }
                    payloads.add(payload);
                    LogMessageBuilder.appendAndLog(new StringBuilder("build() playlistId=").append(playlist.playlistId)
                            .append(" favorites=").append(arrayList4.size()).append(" history=").append(arrayList3.size())
                            .append(" remoteUuid="), payload.remotePlaylistUuid, "PlaylistSyncPayload");
                }
                Log.d("PlaylistSyncRemoteRepo", "pushPlaylists() payload playlists=" + payloads.size());
                // The request nests the playlist list under payload, giving {sessionId, payload:
                // {playlists: [...]}}.
                HashMap request = new HashMap();
                request.put("sessionId", sessionId);
                HashMap requestPayload = new HashMap();
                ArrayList playlistMaps = new ArrayList();
                for (PlaylistPayload payload : payloads) {
                    HashMap hashMap = new HashMap();
                    hashMap.put("localPlaylistId", payload.localPlaylistId);
                    hashMap.put("remotePlaylistUuid", payload.remotePlaylistUuid);
                    hashMap.put("name", payload.name);
                    hashMap.put("type", payload.type);
                    hashMap.put("serverUrl", payload.serverUrl);
                    hashMap.put("username", payload.username);
                    hashMap.put("password", payload.password);
                    hashMap.put("epgUrl", payload.epgUrl);
                    hashMap.put("isActive", payload.isActive);
                    hashMap.put("lastUpdatedAt", payload.lastUpdatedAt);
                    ArrayList arrayList5 = new ArrayList();
                    for (PlaylistRecord playlistRecord : (ArrayList<PlaylistRecord>) payload.favorites) {
                        HashMap hashMap2 = new HashMap();
                        hashMap2.put("contentId", playlistRecord.playlistId);
                        hashMap2.put("contentType", playlistRecord.title);
                        hashMap2.put("addedAt", playlistRecord.updatedAt);
                        // position is written even when it is null; movie, serie and channel
                        // records built above never set it.
                        hashMap2.put("displayOrder", playlistRecord.position);
                        arrayList5.add(hashMap2);
                    }
                    hashMap.put("favorites", arrayList5);
                    ArrayList arrayList6 = new ArrayList();
                    for (SyncRecord syncRecord : (ArrayList<SyncRecord>) payload.history) {
                        HashMap hashMap3 = new HashMap();
                        hashMap3.put("contentId", syncRecord.trackId);
                        hashMap3.put("contentType", syncRecord.title);
                        hashMap3.put("watchedAt", syncRecord.addedAt);
                        hashMap3.put("durationWatched", syncRecord.durationMs);
                        hashMap3.put("totalDuration", syncRecord.updatedAt);
                        hashMap3.put("finished", syncRecord.deleted);
                        arrayList6.add(hashMap3);
                    }
                    hashMap.put("history", arrayList6);
                    playlistMaps.add(hashMap);
                }
                requestPayload.put("playlists", playlistMaps);
                request.put("payload", requestPayload);
                // The returned Task comes from continueWithTask, so it finishes with whatever Task
                // the RemoteSyncContinuation produces, which is built with mode 1.
                return ((FirebaseFunctions) metadataHolder.b).getHttpsCallable("pushPlaylists").call(request)
                        .continueWithTask(new RemoteSyncContinuation(metadataHolder, userId, 1));
            }
        }
    }
}
