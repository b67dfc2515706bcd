/*
 * Immutable pair of a cached string value and its timestamp.
 */
package app.net;

public final class CacheEntry {
    public final String value;
    public final long timestamp;

    public CacheEntry(String value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }
}
