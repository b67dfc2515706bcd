/*
 * Looks up one playlist by its id through the activity's database playlist DAO on each call to
 * get; the supplier only stores the activity and the id.
 */
package app.ui;

import com.albevo.wave_iptv.M3ULoadingActivity;

import java.util.function.Supplier;

/**
 * Fournit l'entrée de playlist d'identifiant {@code playlistId}.
 */
public final class M3uLoadSupplier implements Supplier<Object> {

    public final M3ULoadingActivity activity;
    public final long playlistId;

    public M3uLoadSupplier(M3ULoadingActivity activity, long playlistId) {
        this.activity = activity;
        this.playlistId = playlistId;
    }

    @Override
    public Object get() {
        return activity.database.playlistDao().getPlaylistById(playlistId);
    }
}
