/*
 * Fills one of two screens with data read from the app database, chosen by kind. Kind 1 reads the
 * favourite channels for a user and playlist, then on the UI thread replaces the fragment's
 * channel list and redraws it. Every other kind reads the user's custom film and series groups and
 * stores both lists in the films screen's cache under its lock. Each constructor sets only its own
 * screen and leaves the other null, so kind 1 needs the FavoriteChannelsFragment constructor and
 * any other kind the FilmsActivity one.
 */
package androidx.media3.exoplayer.source.preload;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FavoriteChannelsFragment;
import com.albevo.wave_iptv.FilmsActivity;

/**
 * Kind 3: loads, off the main thread, the user's custom groups for films ("VOD") and series
 * ("SERIE") into the films screen's cache, which the "add to group" picker offers. Kind 1: loads the
 * favourite channels, in their order, into the group management screen's favourites list.
 */
public final class i_2 implements Runnable {
    public final int kind;
    public final long userId;
    public final long playlistId;
    public final FilmsActivity activity;
    public final FavoriteChannelsFragment favorites;

    public i_2(int kind, long userId, long playlistId, FilmsActivity activity) {
        this.kind = kind;
        this.userId = userId;
        this.playlistId = playlistId;
        this.activity = activity;
        this.favorites = null;
    }

    /**
     * This constructor takes playlistId before userId, the reverse of the other one; the fields
     * are set by name, so callers must pass the two ids in this order.
     */
    public i_2(int kind, long playlistId, long userId, FavoriteChannelsFragment favorites) {
        this.kind = kind;
        this.userId = userId;
        this.playlistId = playlistId;
        this.activity = null;
        this.favorites = favorites;
    }

    @Override
    public void run() {
        if (kind == 1) {
            FavoriteChannelsFragment fragment = favorites;
            // Checked first because requireContext throws when the fragment is not attached.
            if (!fragment.isAdded()) {
                return;
            }
            java.util.List<com.albevo.wave_iptv.ChaineTVEntity> loaded = AppDatabase.getInstance(fragment.requireContext())
                    .chaineFavoriteDao().getFavoriteChannels(userId, playlistId);
            // The database query can take a while and the fragment may detach meanwhile, so the
            // activity is checked again before posting to it.
            if (fragment.getActivity() == null) {
                return;
            }
            // The list is changed on the UI thread, where the adapter reads it, and only after the
            // query has finished.
            fragment.getActivity().runOnUiThread(() -> {
                fragment.channels.clear();
                fragment.channels.addAll(loaded);
                // Focus and edit mode are reset so that no position or edit state from the old
                // list carries over to the reloaded one.
                fragment.focusedPosition = -1;
                fragment.editMode = false;
                fragment.refreshChannelIds();
                fragment.channelAdapter.notifyDataSetChanged();
            });
            return;
        }
        // Any kind other than 1 takes this path, so activity must be set.
        AppDatabase db = AppDatabase.getInstance(activity.getApplicationContext());
        java.util.List films = db.groupDao().listCustomByUserPlaylistType(userId, playlistId, "VOD");
        java.util.List series = db.groupDao().listCustomByUserPlaylistType(userId, playlistId, "SERIE");
        // Both puts are made under the cache's own lock, so code that locks the same object sees
        // either both old lists or both new ones.
        synchronized (activity.favoriteCache) {
            activity.favoriteCache.put("VOD", films);
            activity.favoriteCache.put("SERIE", series);
        }
    }
}
