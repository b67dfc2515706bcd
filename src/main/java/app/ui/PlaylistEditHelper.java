/*
 * Pairs an EditPlaylistActivity with an action code; the class holds both values and has no
 * behaviour.
 */
package app.ui;

import com.albevo.wave_iptv.EditPlaylistActivity;

public final class PlaylistEditHelper {

    public final int action;
    public final EditPlaylistActivity activity;

    public PlaylistEditHelper(EditPlaylistActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
}
