package app.ui;

import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;

/**
 * One track of an audio group of the live player, as the track list shows it: its group, its index
 * there, and how the device supports it (4 handled, 3 beyond the device's capabilities, 2 and 0
 * not handled, 1 only passed through to the receiver).
 */
public final class TrackItem {
    public final Tracks.Group group;
    public final TrackGroup trackGroup;
    public final int trackIndex;
    public final int support;
    /** 1 for a track that can only be passed through (compressed audio), else 0. */
    public final int type;

    public TrackItem(Tracks.Group group, int trackIndex, int support) {
        this.group = group;
        this.trackGroup = group.getMediaTrackGroup();
        this.trackIndex = trackIndex;
        this.support = support;
        this.type = support == 1 ? 1 : 0;
    }
}
