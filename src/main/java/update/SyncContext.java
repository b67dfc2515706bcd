/*
 * Streams the playlist through M3uParser and sorts each entry by its URL: /movie/ entries go to
 * films, /series/ entries to series and episodes, and anything else to live channels, each only
 * when UpdateOptions includes that kind. offer queues channels and films into their UpdateSync
 * sinks and writes full batches while parsing goes on; finish is called on each sink after the
 * last line. Series and episodes stay in memory, because one series gathers episodes from across
 * the file, and saveSeries writes them in one transaction at the end. The groups cache and
 * groupDisplayOrder persist across calls, so a second syncPlaylist on the same instance reuses
 * cached groups and continues the display counts.
 */
package update;

import android.content.Context;
import android.util.Log;

import com.oscar.flix.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVDao;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.FilmDao;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.entity.GroupEntity;

import app.net.ApiCredentials;
import app.util.HttpFetch;
import app.util.HttpsFallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.UpdateOptions;

/**
 * Imports a plain M3U playlist (the M3U path of UpdateService.importPlaylist) for one user and
 * playlist: live entries become channels, /movie/ entries films and /series/ entries series with
 * their episodes, each in a group named by group-title. Channels and films go through UpdateSync,
 * which also removes those no longer listed. rangeStart and rangeEnd are the user and playlist ids.
 */
public final class SyncContext {
    private static final String TAG = "SyncContext";
    /**
     * The lazy first group stops at the separators before S and E: "Show Name S01 E02 Pilot" gives
     * Show Name, season 1 and number 2, while "S01E02" with nothing before it gives an empty name
     * and is treated as unnumbered.
     */
    private static final Pattern EPISODE = Pattern.compile("(?i)^(.*?)[\\s._-]*S(\\d{1,3})[\\s._-]*E(\\d{1,4})\\b.*$");
    /**
     * Matches a numeric last segment with an optional extension, such as /12345.ts or /12345.
     */
    private static final Pattern NUMERIC_ID = Pattern.compile("/(\\d+)(\\.[A-Za-z0-9]+)?$");

    public final Context context;
    public final AppDatabase database;
    public final long rangeStart;
    public final long rangeEnd;
    public final int batchSize;
    public final ChaineTVDao channelDao;
    public final FilmDao filmDao;
    /** The guide address named in the playlist's #EXTM3U header, once it is read. */
    public String epgUrl;

    /**
     * Keyed by type, underscore and name, so a LIVE group and a VOD group of the same name stay
     * apart.
     */
    private final HashMap<String, GroupEntity> groups = new HashMap<>();
    /**
     * For each group id, holds how many channels this run has placed in it; createChannel numbers
     * channels from 1 inside each group.
     */
    private final HashMap<Long, Integer> groupDisplayOrder = new HashMap<>();

    public SyncContext(Context context, AppDatabase database, long userId, long playlistId) {
        this.context = context;
        this.database = database;
        this.rangeStart = userId;
        this.rangeEnd = playlistId;
        this.batchSize = ApiCredentials.getAdaptiveBatchSize();
        this.channelDao = database.channelDao();
        this.filmDao = database.filmDao();
    }

    /** Writes one batch through the DAO operation; a failure is logged with the tag and rethrown. */
    public static void insertBatch(ArrayList batch, Consumer operation, String tag) {
        long start = System.currentTimeMillis();
        try {
            // The operation receives a new list copied from batch, not batch itself.
            operation.accept(new ArrayList(batch));
        } catch (RuntimeException e) {
            Log.e(TAG, tag + " Échec d'insertion d'un lot de " + batch.size(), e);
            // The failure is rethrown after logging so the caller still sees it; the timing line
            // below is written only on success.
            throw e;
        }
        Log.d(TAG, tag + " Lot de " + batch.size() + " inséré en " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Downloads and imports the playlist. Returns false when it cannot be read, when the listener
     * asks to stop, or when storing fails; the listener hears the outcome through onItemState.
     */
    public boolean syncPlaylist(String playlistUrl, UpdateOptions options, ProgressListener listener) {
        listener.onProgress(5, context.getString(R.string.update_preparation));
        // A sink exists only for an included kind; when it is null, entries of that kind are read
        // and dropped.
        UpdateSync channels = options.getIncludeChannels() ? new UpdateSync(this, listener, 0) : null;
        UpdateSync films = options.getIncludeFilms() ? new UpdateSync(this, listener, 1) : null;
        LinkedHashMap<Long, SerieEntity> series = new LinkedHashMap<>();
        HashMap<Long, ArrayList<EpisodeEntity>> episodes = new HashMap<>();
        M3uParser parser = new M3uParser();
        // A one-element array lets the lambda advance the counter; it counts only live entries,
        // giving each channel its position among channels.
        int[] index = {0};
        try (InputStream raw = openPlaylist(playlistUrl);
             BufferedReader reader = new BufferedReader(new InputStreamReader(HttpFetch.unwrapGzipLayers(raw, TAG), StandardCharsets.UTF_8))) {
            parser.parse(reader, entry -> {
                // Thrown inside the handler, the exception leaves parse, and the try closes both
                // streams; batches that offer has already written stay written.
                if (listener.isCancelled()) {
                    throw new CancellationException();
                }
                // The test runs on the lowercased URL, so /Movie/ counts; a URL holding both
                // /movie/ and /series/ becomes a film.
                String path = entry.url.toLowerCase(Locale.ROOT);
                if (path.contains("/movie/")) {
                    if (films != null) {
                        FilmEntity film = createFilm(entry);
                        offer(films, film.id, film);
                    }
                } else if (path.contains("/series/")) {
                    if (options.getIncludeSeries()) {
                        addEpisode(entry, series, episodes);
                    }
                } else if (channels != null) {
                    ChaineTVEntity channel = createChannel(entry, index[0]++);
                    // Matching is by channelId, so a changed URL that changes streamId is treated
                    // as a new channel without the user's settings.
                    ChaineTVEntity existing = (ChaineTVEntity) channels.existingById.get(channel.channelId);
                    if (existing != null) {
                        // Display order, sort key, custom title and favourite stay the user's.
                        channel.groupId = existing.groupId;
                        channel.sortKey = existing.sortKey;
                        channel.setTitle(existing.getTitle());
                        channel.favorite = existing.favorite;
                    }
                    offer(channels, channel.channelId, channel);
                }
            });
            // finish runs only after the whole file is read, once every listed id has been
            // offered.
            if (channels != null) {
                channels.finish();
            }
            if (films != null) {
                films.finish();
            }
            // Series are written last, after channels and films are finished.
            if (options.getIncludeSeries()) {
                saveSeries(series, episodes, listener);
            }
        } catch (CancellationException e) {
            // This catch must stay before the one for Exception, since CancellationException is a
            // RuntimeException.
            Log.w(TAG, "[M3U] Import annulé");
            listener.onItemState(context.getString(R.string.update_cancelled), false);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "[M3U] Échec de l'import de " + HttpsFallback.sanitize(playlistUrl), e);
            // getMessage may be null, which String.valueOf turns into the text null.
            listener.onItemState(String.valueOf(e.getMessage()), false);
            return false;
        }
        // The guide address is kept only when the import succeeded.
        epgUrl = parser.epgUrl;
        String summary = parser.entryCount + " entrées, " + parser.skippedCount + " ignorées";
        Log.i(TAG, "[M3U] " + summary);
        listener.onProgress(80, context.getString(R.string.update_series_completed));
        listener.onItemState(summary, true);
        return true;
    }

    /** Opens the playlist; an https address that fails is tried once more over http. */
    private static InputStream openPlaylist(String url) throws IOException {
        try {
            return HttpFetch.openStream(url, 15000, 60000, true);
        } catch (IOException e) {
            String fallback = HttpsFallback.toHttp(url);
            // null means there is no http form, and an unchanged address would only fail again, so
            // in both cases the first error is rethrown.
            if (fallback == null || fallback.equals(url.trim())) {
                throw e;
            }
            Log.d(TAG, "Fallback HTTPS→HTTP pour M3U: " + HttpsFallback.sanitize(fallback));
            // A failure of this second attempt propagates to syncPlaylist.
            return HttpFetch.openStream(fallback, 15000, 60000, true);
        }
    }

    /** Queues one record: its id is no longer stale, and a full batch is written at once. */
    private void offer(UpdateSync sink, Object id, Object record) {
        sink.seenIds.remove(id);
        sink.pending.add(record);
        sink.insertedCount++;
        if (sink.pending.size() >= batchSize) {
            sink.flushBatch();
        }
    }

    /** The numeric last path segment of Xtream-style URLs, else a stable id from the URL. */
    static int streamId(String url) {
        Matcher matcher = NUMERIC_ID.matcher(url);
        if (matcher.find()) {
            try {
                // A URL ending in /12345.ts gives 12345.
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException ignored) {
                // Too long for an int: fall through to the URL hash.
            }
        }
        // Masking the sign bit keeps the id between 0 and 2147483647; two different URLs can still
        // share an id.
        return url.hashCode() & 0x7fffffff;
    }

    private static String extension(String url) {
        int dot = url.lastIndexOf('.');
        int slash = url.lastIndexOf('/');
        // An extension counts only after the last slash and only with at most four characters:
        // .../12345.mkv gives mkv, while .../live/12345 gives "".
        return dot > slash && url.length() - dot <= 5 ? url.substring(dot + 1) : "";
    }

    /** Finds or creates the group of a type (LIVE, VOD, SERIE) named by the entry's group-title. */
    private GroupEntity groupFor(String type, String title) {
        // Entries with no group-title all land in one group named Outros.
        String name = title == null || title.isEmpty() ? "Outros" : title;
        String key = type + "_" + name;
        GroupEntity group = groups.get(key);
        if (group != null) {
            return group;
        }
        // The database is consulted only on a cache miss, so it is queried once per group per run;
        // the name serves as both category id and name.
        group = database.groupDao().findByPlaylistCategoryNameType(rangeEnd, name, name, type);
        if (group == null) {
            group = new GroupEntity();
            group.playlistId = rangeEnd;
            group.categoryId = name;
            group.originalName = name;
            group.customName = name;
            group.type = type;
            group.addedOn = new Date();
            group.isVisible = true;
            group.userId = rangeStart;
            // The order counts the groups cached so far in this run across all types, so the third
            // distinct group met gets 3; a group found in the database keeps its stored order.
            group.order = groups.size() + 1;
            long id = database.groupDao().insertGroup(group);
            // The id is taken only when the insert returns a positive row id.
            if (id > 0) {
                group.id = id;
            }
        }
        // Found and created groups are both cached.
        groups.put(key, group);
        return group;
    }

    private ChaineTVEntity createChannel(M3uParser.Entry entry, int index) {
        GroupEntity group = groupFor("LIVE", entry.groupTitle);
        ChaineTVEntity channel = new ChaineTVEntity();
        // Same columns as UpdateService.parseChannel: startTime and endTime hold the user and
        // playlist ids, programTitle the stream URL, streamUrl the logo and logo the category.
        channel.channelId = streamId(entry.url);
        channel.startTime = rangeStart;
        channel.endTime = rangeEnd;
        channel.setName(entry.title);
        channel.programTitle = entry.url;
        channel.setStreamUrl(entry.tvgLogo);
        channel.setTvgId(entry.tvgId);
        channel.setLogo(group.categoryId);
        channel.playlistId = group.id;
        // index is the channel's position among live entries in file order, starting at 0.
        channel.sortKey = index;
        // The first channel of a group gets 1 and the next 2; the value goes to groupId, and
        // syncPlaylist overwrites it with the stored one for known channels.
        int order = groupDisplayOrder.getOrDefault(group.id, 0) + 1;
        groupDisplayOrder.put(group.id, order);
        channel.groupId = order;
        channel.favorite = false;
        return channel;
    }

    private FilmEntity createFilm(M3uParser.Entry entry) {
        GroupEntity group = groupFor("VOD", entry.groupTitle);
        FilmEntity film = new FilmEntity();
        film.id = streamId(entry.url);
        film.userId = rangeStart;
        film.playlistId = rangeEnd;
        film.title = entry.title;
        film.plot = "";
        film.streamUrl = entry.url;
        film.posterUrl = entry.tvgLogo;
        film.rating = "0";
        film.categoryId = group.categoryId;
        // A film takes its group's order, not a position within the group.
        film.order = group.order;
        film.containerExtension = extension(entry.url);
        film.groupId = group.id;
        return film;
    }

    /** Series entries are episodes: "Name S01 E02" gives the series, its season and number. */
    private void addEpisode(M3uParser.Entry entry, LinkedHashMap<Long, SerieEntity> series, HashMap<Long, ArrayList<EpisodeEntity>> episodes) {
        Matcher matcher = EPISODE.matcher(entry.title);
        String name = entry.title;
        int season = 1;
        int number = 0;
        // Titles that don't match, or that start with the SxxEyy part, keep the full title as the
        // series name, with season 1 and number 0.
        if (matcher.matches() && !matcher.group(1).trim().isEmpty()) {
            name = matcher.group(1).trim();
            season = Integer.parseInt(matcher.group(2));
            number = Integer.parseInt(matcher.group(3));
        }
        GroupEntity group = groupFor("SERIE", entry.groupTitle);
        // Hashing name and category keeps same-named series of two groups apart; the mask makes
        // the id non-negative and below 2^31, so saveSeries can cast it to int without loss.
        long seriesId = (name + "_" + group.categoryId).hashCode() & 0x7fffffffL;
        SerieEntity serie = series.get(seriesId);
        // The cover, URL and group of a series come from its first episode in the file.
        if (serie == null) {
            serie = new SerieEntity();
            serie.setSeriesId(seriesId);
            serie.userId = rangeStart;
            serie.playlistId = rangeEnd;
            serie.title = name;
            serie.originalName = name;
            serie.plot = "";
            serie.cover = entry.tvgLogo;
            serie.streamUrl = entry.url;
            serie.categoryId = group.categoryId;
            serie.groupOrder = group.order;
            serie.groupId = group.id;
            series.put(seriesId, serie);
        }
        ArrayList<EpisodeEntity> list = episodes.computeIfAbsent(seriesId, key -> new ArrayList<>());
        EpisodeEntity episode = new EpisodeEntity();
        episode.id = String.valueOf(streamId(entry.url));
        episode.userId = rangeStart;
        episode.playlistId = rangeEnd;
        episode.seriesId = String.valueOf(seriesId);
        episode.seasonNumber = season;
        // An unnumbered episode takes the next slot in its series list: with two episodes already
        // listed it becomes 3.
        episode.episodeNumber = number > 0 ? number : list.size() + 1;
        episode.name = entry.title;
        episode.streamUrl = entry.url;
        episode.containerExtension = extension(entry.url);
        episode.coverUrl = entry.tvgLogo;
        list.add(episode);
    }

    /** Replaces the playlist's series and their episodes in one transaction. */
    private void saveSeries(LinkedHashMap<Long, SerieEntity> series, HashMap<Long, ArrayList<EpisodeEntity>> episodes, ProgressListener listener) {
        listener.onProgress(60, context.getString(R.string.update_series_preparation));
        // The transaction makes the deletes and inserts take effect together or not at all.
        database.runInTransaction(() -> {
            // Stored ids of this user and playlist, minus those seen in this run, are the series
            // to delete.
            HashSet<Integer> stale = new HashSet<>(database.serieDao().getIds(rangeStart, rangeEnd));
            for (Long seriesId : series.keySet()) {
                // Series ids are below 2^31, so unboxing and the int cast keep the value.
                stale.remove((int) (long) seriesId);
            }
            if (!stale.isEmpty()) {
                database.serieDao().deleteByIds(rangeStart, rangeEnd, new ArrayList<>(stale));
            }
            if (!series.isEmpty()) {
                database.serieDao().insertAll(new ArrayList<>(series.values()));
            }
            ArrayList<EpisodeEntity> all = new ArrayList<>();
            for (Long seriesId : series.keySet()) {
                // Each series seen has its episodes deleted and re-added, so episodes are rebuilt
                // rather than merged; episodes.get is never null here, since addEpisode creates a
                // list for every series it adds.
                database.episodeDao().deleteEpisodesBySeries(String.valueOf(seriesId));
                all.addAll(episodes.get(seriesId));
            }
            if (!all.isEmpty()) {
                database.episodeDao().insertAll(all);
            }
        });
        Log.d(TAG, "[M3U] " + series.size() + " séries enregistrées");
    }
}
