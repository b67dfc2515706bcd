package app.util;

import java.util.HashMap;

/**
 * Thumbnails handed from a list to the details screen, keyed by the item id as text. Users lock
 * the map itself.
 */
public final class BitmapCache {
    public static final BitmapCache instance = new BitmapCache();

    public final HashMap<String, android.graphics.Bitmap> bitmaps = new HashMap<>();

    private BitmapCache() {
    }
}
