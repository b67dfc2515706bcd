package app.util;

import android.content.Context;

/**
 * The interface language chosen in the preferences ("selected_language" in "wave_iptv_prefs").
 */
public final class LocaleHelper {
    private LocaleHelper() {
    }

    /** The saved language code, or "sys_def" to keep the system locale when none is saved. */
    public static String getLanguage(Context context) {
        String saved = context.getSharedPreferences("wave_iptv_prefs", Context.MODE_PRIVATE).getString("selected_language", "");
        return saved == null || saved.isEmpty() ? "sys_def" : saved;
    }
}
