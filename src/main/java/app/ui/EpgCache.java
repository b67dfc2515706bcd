package app.ui;

import java.util.Map;

/** The programmes of the older guide (EPGGuideActivity) by channel key, as last loaded by EpgLoadTask. */
public final class EpgCache {
    public static Map cache;

    private EpgCache() {
    }
}
