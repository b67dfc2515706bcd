package app.ui;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

/** Identifiants en attente, accumulés puis récupérés en une seule fois. */
public abstract class PendingIds {

    /**
     * Insertion order is kept and duplicates collapse. Access goes through the synchronized
     * methods below.
     */
    public static final LinkedHashSet<Long> pendingIds = new LinkedHashSet<>();

    // Renvoie une copie des identifiants en attente et vide la liste
    public static final synchronized Set<Long> takePending() {
        // An empty set returns without copying or clearing.
        if (pendingIds.isEmpty()) return SetsKt.emptySet();
        Set<Long> snapshot = CollectionsKt.toSet(pendingIds);
        pendingIds.clear();
        return snapshot;
    }

    // Ajoute un identifiant strictement positif à la liste d'attente
    public static final synchronized void addPending(long id) {
        // Zero and negative ids are silently dropped.
        if (id > 0L) {
            pendingIds.add(id);
        }
    }

}
