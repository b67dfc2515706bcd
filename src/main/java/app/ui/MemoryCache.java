package app.ui;

import android.util.LruCache;

/**
 * Memory cache of the series data, sized in KB: kind 0 holds series info JSON, kind 1 image URLs.
 * An entry weighs its text length in KB (at least 1).
 */
public final class MemoryCache extends LruCache<Object, Object> {
    public final int kind;

    public MemoryCache(int maxSizeKb, int kind) {
        super(Math.max(1, maxSizeKb));
        this.kind = kind;
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        return Math.max(1, String.valueOf(value).length() * 2 / 1024);
    }
}
