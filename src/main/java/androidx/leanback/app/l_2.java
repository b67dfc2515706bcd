package androidx.leanback.app;

import java.util.HashMap;
import java.util.Set;

/**
 * What a backup holds (the app's own class under this package name): a = whether the settings are
 * included, b = the table groups, each with the tables it saves.
 */
public final class l_2 {
    public final boolean a;
    public final HashMap<String, Set<String>> b;

    public l_2(boolean includeSettings, HashMap<String, Set<String>> groups) {
        this.a = includeSettings;
        this.b = groups;
    }
}
