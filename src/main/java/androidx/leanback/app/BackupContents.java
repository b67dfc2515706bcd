package androidx.leanback.app;

import java.util.HashMap;
import java.util.Set;

/**
 * What a backup holds (the app's own class under this package name): whether the settings are
 * included, and the table groups, each with the tables it saves.
 */
public final class BackupContents {
    public final boolean includeSettings;
    public final HashMap<String, Set<String>> tableGroups;

    public BackupContents(boolean includeSettings, HashMap<String, Set<String>> groups) {
        this.includeSettings = includeSettings;
        this.tableGroups = groups;
    }
}
