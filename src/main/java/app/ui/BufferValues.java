package app.ui;

/** The four player buffer durations, in ms, of one buffer preset. */
public final class BufferValues {
    public final int playbackMs;
    public final int minMs;
    public final int maxMs;
    public final int rebufferMs;

    public BufferValues(int playbackMs, int minMs, int maxMs, int rebufferMs) {
        this.playbackMs = playbackMs;
        this.minMs = minMs;
        this.maxMs = maxMs;
        this.rebufferMs = rebufferMs;
    }
}
