package app.model;

import com.albevo.wave_iptv.entity.PlaylistEntity;

/** A row of the playlist management list: the playlist and whether it is the session's one. */
public final class PlaylistEntry {
    public final PlaylistEntity playlist;
    public final boolean current;

    public PlaylistEntry(PlaylistEntity playlist, boolean current) {
        this.playlist = playlist;
        this.current = current;
    }
}
