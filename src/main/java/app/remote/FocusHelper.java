package app.remote;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.EnumMap;

/** Stores the remote key mapping in "IPTVPrefs" under "remote_mapping_<zone>". */
public final class FocusHelper {
    private FocusHelper() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
    }

    /** Every zone with its chosen action, or the zone's default when none or an unknown one is saved. */
    public static EnumMap<FocusZone, FocusTarget> getMapping(Context context) {
        SharedPreferences prefs = prefs(context);
        EnumMap<FocusZone, FocusTarget> mapping = new EnumMap<>(FocusZone.class);
        for (FocusZone zone : FocusZone.values()) {
            FocusTarget target = zone.defaultTarget;
            String saved = prefs.getString("remote_mapping_" + zone.name(), null);
            if (saved != null) {
                try {
                    target = FocusTarget.valueOf(saved);
                } catch (IllegalArgumentException ignored) {
                    // Unknown saved value: the default stays.
                }
            }
            mapping.put(zone, target);
        }
        return mapping;
    }

    public static void setMapping(Context context, FocusZone zone, FocusTarget target) {
        prefs(context).edit().putString("remote_mapping_" + zone.name(), target.name()).apply();
    }

    public static void resetMapping(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (FocusZone zone : FocusZone.values()) {
            editor.remove("remote_mapping_" + zone.name());
        }
        editor.apply();
    }
}
