package app.ui;

/**
 * Marker interface with no methods; implementers have nothing to supply.
 */
public interface PlaybackCallback {
}
