/*
 * Holds one candidate audio track, with its group, index, format, rank and selected flag, and
 * compares it with another candidate to pick the better one.
 */
package app.ui;

/**
 * Piste audio candidate, comparée aux autres pour choisir la meilleure.
 */
public final class TrackCandidate {
    public final androidx.media3.common.Tracks.Group group;
    public final int groupIndex;
    public final androidx.media3.common.Format format;
    public final int rank;
    public final boolean selected;

    public TrackCandidate(androidx.media3.common.Tracks.Group group, int groupIndex,
                          androidx.media3.common.Format format, int rank, boolean selected) {
        this.group = group;
        this.groupIndex = groupIndex;
        this.format = format;
        this.rank = rank;
        this.selected = selected;
    }

    /**
     * The first difference decides: lower rank, then the selected track when preferDefault is set,
     * then more channels, then higher sample rate, then higher bitrate. Sample rate and bitrate
     * are skipped when either side is NO_VALUE. For example, at equal rank a 6-channel track beats
     * a 2-channel one. A full tie returns false both ways.
     */
    public boolean isBetterThan(TrackCandidate other, boolean preferDefault) {
        if (this.rank != other.rank) return this.rank < other.rank;
        if (preferDefault && this.selected != other.selected) return this.selected;
        if (this.format.channelCount != other.format.channelCount) return this.format.channelCount > other.format.channelCount;
        if (this.format.sampleRate != androidx.media3.common.Format.NO_VALUE && other.format.sampleRate != androidx.media3.common.Format.NO_VALUE && this.format.sampleRate != other.format.sampleRate) return this.format.sampleRate > other.format.sampleRate;
        if (this.format.bitrate != androidx.media3.common.Format.NO_VALUE && other.format.bitrate != androidx.media3.common.Format.NO_VALUE && this.format.bitrate != other.format.bitrate) return this.format.bitrate > other.format.bitrate;
        return false;
    }
}
