package com.google.crypto.tink.internal;

import com.albevo.wave_iptv.AppDatabase;

/**
 * App class the minifier put in this package: the DAOs the cloud sync snapshot reads
 * (PlaylistSyncTask's push): a playlists, b sync mapping, c film, d series and e channel
 * favourites, f watch history.
 */
public final class s_2 {
    public final Object a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final Object e;
    public final Object f;

    public s_2(AppDatabase db) {
        a = db.playlistDao();
        b = db.playlistSyncMappingDao();
        c = db.movieFavoriteDao();
        d = db.serieFavoriteDao();
        e = db.chaineFavoriteDao();
        f = db.watchHistoryDao();
    }
}
