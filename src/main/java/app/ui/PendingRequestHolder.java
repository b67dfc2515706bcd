package app.ui;

/** A pending request of a list (id and slot); ChannelFavTask clears it when it is still the current one. */
public class PendingRequestHolder {
    public long pendingRequestId = -1L;
    public int pendingSlot;
}
