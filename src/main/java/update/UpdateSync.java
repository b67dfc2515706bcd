/*
 * Writes parsed channels (mode 0) or films (mode 1) to the database in batches for one id range
 * held by the shared SyncContext. The constructor loads the rows already stored in that range into
 * existingById and seenIds and reports the preparation step. flushBatch writes the items in
 * pending through the DAO's insertAll, clears pending and reports progress. finish runs last: it
 * writes any leftover items, calls deleteByStreamIds for the range with seenIds, and reports the
 * phase as complete. Channels report progress from 20 to 40, and films from 40 to 60.
 */
package update;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ChaineTVDao;
import com.albevo.wave_iptv.FilmDao;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.FilmEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

public final class UpdateSync {
    /** Contexte partagé : dépendances et contexte Android. */
    public final SyncContext session;
    /** Buffer interne, vidé après chaque flush. */
    public final ArrayList pending;
    /**
     * Used in progress messages, and finish calls the delete step only when this is above zero.
     */
    public int insertedCount;
    /**
     * Rows already stored in the range, keyed by film id or channel id depending on mode.
     */
    public final HashMap existingById;
    /**
     * Ids of the rows loaded in the constructor; finish passes them to deleteByStreamIds.
     */
    public final HashSet seenIds;
    public final ProgressListener listener;
    /**
     * Set once in the constructor: 0 selects channels and 1 selects films.
     */
    public final int mode;

    public UpdateSync(SyncContext session, ProgressListener listener, int kind) {
        this.mode = kind;
        switch (mode) {
            case 1:
                {
                    this.session = session;
                    // Presized to session.batchSize, so a full batch fits without the list
                    // regrowing.
                    this.pending = new ArrayList(session.batchSize);
                    this.insertedCount = 0;
                    this.listener = listener;
                    long start = session.rangeStart;
                    long end = session.rangeEnd;
                    // Only the films returned by findFilmsWithoutInfo for the range are indexed,
                    // so both collections cover that query's result rather than every film in the
                    // range.
                    java.util.List<FilmEntity> existing = session.filmDao.findFilmsWithoutInfo(start, end);
                    this.existingById = new HashMap<>(existing.size());
                    this.seenIds = new HashSet<>();
                    for (FilmEntity film : existing) {
                        // For a duplicate id, the map keeps the last entity, and the set holds the
                        // id once.
                        this.existingById.put(film.id, film);
                        this.seenIds.add(film.id);
                    }

                    // The film phase starts its progress at 40, where the channel phase ends.
                    listener.onProgress(40, session.context.getString(R.string.update_films_preparation));
                    break;
                }
            default:
                {
                    this.session = session;
                    this.pending = new ArrayList(session.batchSize);
                    this.insertedCount = 0;
                    this.listener = listener;
                    long start = session.rangeStart;
                    long end = session.rangeEnd;
                    java.util.List<ChaineTVEntity> records = session.channelDao.findBetween(start, end);
                    this.existingById = new HashMap<>(records.size());
                    this.seenIds = new HashSet<>();
                    for (ChaineTVEntity entity : records) {
                        this.existingById.put(entity.channelId, entity);
                        this.seenIds.add(entity.channelId);
                    }

                    // The channel phase starts its progress at 20.
                    listener.onProgress(20, session.context.getString(R.string.update_channels_preparation));
                    break;
                }
        }
    }

    public final void finish() {
        switch (mode) {
            case 0: {
                // Whatever remains in pending is written first, so the delete call runs only after
                // every insert.
                if (!pending.isEmpty()) {
                    flushBatch();
                }

                // Skipped when seenIds is empty, so an empty range issues no chunked call, and
                // when nothing was received, so an empty playlist never wipes the channels.
                if (!seenIds.isEmpty() && insertedCount > 0) {
                    ChaineTVDao chaineDao = this.session.channelDao;
                    long start = this.session.rangeStart;
                    long end = this.session.rangeEnd;
                    // Copies the set into a list, the form that deleteByStreamIds takes.
                    ArrayList idsToDelete = new ArrayList<>(seenIds);
                    chaineDao.deleteByStreamIds(start, end, idsToDelete);
                }

                String text = this.session.context.getString(R.string.update_channels_completed);
                // Reports 40, the top of the channel range, whatever value flushBatch last
                // reported.
                listener.onProgress(40, text);
                break;
            }
            default: {
                if (!pending.isEmpty()) {
                    flushBatch();
                }

                // Same guard as the channel branch: no delete call without known ids or inserted
                // items.
                if (!seenIds.isEmpty() && insertedCount > 0) {
                    FilmDao filmDao = this.session.filmDao;
                    long start = this.session.rangeStart;
                    long end = this.session.rangeEnd;
                    ArrayList idsToDelete = new ArrayList<>(seenIds);
                    filmDao.deleteByStreamIds(start, end, idsToDelete);
                }

                String text = this.session.context.getString(R.string.update_films_completed);
                // 60 marks the films as complete, above the ceiling of 55 that flushBatch can
                // reach.
                listener.onProgress(60, text);
                break;
            }
        }
    }

    public final void flushBatch() {
        switch (mode) {
            case 0: {
                SyncContext session = this.session;
                ArrayList pending = this.pending;
                try {
                    ChaineTVDao chaineDao = session.channelDao;
                    // If the session has no channel DAO, this fails fast, and the catch below
                    // rethrows the error as the channel-batch failure.
                    Objects.requireNonNull(chaineDao);
                    java.util.function.Consumer<ArrayList> operation = list -> chaineDao.insertAll(list);

                    SyncContext.insertBatch(pending, operation, "[Streaming][Channels]");
                    // Cleared only after insertBatch returns, so if the insert throws, the items
                    // stay in pending.
                    pending.clear();

                    int insert = insertedCount;
                    // Progress rises one point per 500 channels, capped at 40: 4,000 gives 20 + 8
                    // = 28, and 10,000 or more gives 40.
                    int progress = 20 + Math.min(20, insert / 500);
                    String text = String.format(Locale.getDefault(),
                            session.context.getString(R.string.text_chaines_tv_traitees),
                            insertedCount);
                    listener.onProgress(progress, text);
                    break;
                } catch (Exception exception) {
                    // Any insert or formatting failure becomes unchecked with a channel-specific
                    // message, and the cause is kept.
                    throw new RuntimeException("Failed to insert channel batch", exception);
                }
            }
            default: {
                SyncContext session = this.session;
                ArrayList pending = this.pending;
                try {
                    FilmDao filmDao = session.filmDao;
                    Objects.requireNonNull(filmDao);
                    java.util.function.Consumer<ArrayList> operation = list -> filmDao.insertAll(list);

                    SyncContext.insertBatch(pending, operation, "[Streaming][Films]");
                    // As in the channel branch, pending is emptied only after a successful insert.
                    pending.clear();

                    int insert = insertedCount;
                    // Progress rises one point per 400 films, capped at 55: 2,000 gives 40 + 5 =
                    // 45, and 6,000 or more gives 55.
                    int progress = 40 + Math.min(15, insert / 400);
                    String text = String.format(Locale.getDefault(),
                            session.context.getString(R.string.text_films_traites),
                            insertedCount);
                    listener.onProgress(progress, text);
                    break;
                } catch (Exception exception) {
                    // Failures surface unchecked with the cause kept, and pending is left as it
                    // was.
                    throw new RuntimeException("Failed to insert film batch", exception);
                }
            }
        }
    }
}
