package app.sync;

import com.albevo.wave_iptv.entity.MovieFavoriteEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.SerieFavoriteEntity;
import com.albevo.wave_iptv.entity.WatchHistoryEntity;

import java.util.List;

/**
 * A local playlist with its favourites and latest history, read before a cloud sync push.
 */
public final class PlaylistSnapshot {
    public PlaylistEntity playlist;
    public String remotePlaylistUuid;
    public List<MovieFavoriteEntity> movieFavorites;
    public List<SerieFavoriteEntity> serieFavorites;
    public List<Integer> channelFavorites;
    public List<WatchHistoryEntity> history;
}
