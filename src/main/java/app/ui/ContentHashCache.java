/*
 * Exposes stored content hashes as a read-only Map from integer id to hash string, scoped by name,
 * playlistId and contentId. A lookup goes first to an in-memory LruCache and falls back to the
 * DAO, and only non-null results are cached. size asks the DAO, so it counts stored rows rather
 * than cached entries. clear only empties the memory cache, and every other mutating or bulk-view
 * method throws UnsupportedOperationException.
 */
package app.ui;

import android.util.Log;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.albevo.wave_iptv.dao.ContentHashDao;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public final class ContentHashCache implements Map<Integer, String> {

    public final ContentHashDao dao;
    public final String name;
    public final long playlistId;
    public final long contentId;
    public final String logTag;


    /**
     * LruCache's default sizeOf counts each entry as 1, so the limit of 15000 is an entry count.
     * The least recently used id is evicted when that count is exceeded.
     */
    public final LruCache<Integer, String> cache;

    public ContentHashCache(@NonNull ContentHashDao dao,
                            @NonNull String name,
                            long playlistId,
                            long contentId) {
        this.dao = dao;
        this.name = name;
        this.playlistId = playlistId;
        this.contentId = contentId;
        // For example, the name "films" gives the tag "[FILMS HashCache]", which prefixes the log
        // line and the stats text.
        this.logTag = "[" + name.toUpperCase() + " HashCache]";

        // Init cache LRU : stocke uniquement les contentId/hashCode récemment utilisés
        this.cache = new LruCache<>(15000);

        Log.d("UpdateService", logTag + " Cache LRU initialisé - max size: 15000");
    }
    // =========================================================================
    // LECTURE — consultation uniquement (lookup hash)
    // =========================================================================

    @Nullable
    @Override
    public String get(Object key) {
        // Non-Integer keys, including null, are answered with null without touching the cache or
        // the database.
        if (!(key instanceof Integer)) return null;
        int id = (Integer) key;

        // Vérifier cache LRU d'abord
        String cached = cache.get(id);
        if (cached != null) return cached;

        // Fallback base de données
        String hash = dao.getHash(name, playlistId, contentId, id);
        // Null results are not cached, so an id with no stored hash reaches the database on every
        // call.
        if (hash != null) cache.put(id, hash);
        return hash;
    }

    @NonNull
    public String stats() {
        // The counters come from LruCache, so a memory miss counts as a miss even when the
        // database then supplies the hash.
        return String.format("%s Cache stats - hits: %d, misses: %d, size: %d",
                logTag,
                cache.hitCount(),
                cache.missCount(),
                cache.size());
    }

    // =========================================================================
    // ÉCRITURE — nettoyage uniquement (clear)
    // =========================================================================

    @Override
    public void clear() {
        // Only the memory cache is emptied; stored hashes remain and are reloaded by later get
        // calls.
        cache.evictAll();
    }

    // =========================================================================
    // Taille et présence via la base ; lecture globale et écriture non supportées
    // =========================================================================

    @Override
    public int size() {
        // Returns the database count for this name, playlist and content, not the number of cached
        // entries, so it can exceed 15000.
        return dao.countHashes(playlistId, contentId, name);
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public boolean containsKey(Object key) {
        // Goes through get, so a positive check also loads the hash into the memory cache.
        return get(key) != null;
    }

    @Override
    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException("Use for hash lookup only");
    }

    @Nullable
    @Override
    public String put(Integer key, String value) {
        throw new UnsupportedOperationException("Read-only cache");
    }

    @Override
    public String remove(Object key) {
        throw new UnsupportedOperationException("Read-only cache");
    }

    @Override
    public void putAll(@NonNull Map<? extends Integer, ? extends String> m) {
        throw new UnsupportedOperationException("Read-only cache");
    }

    @NonNull
    @Override
    public Set<Integer> keySet() {
        throw new UnsupportedOperationException("Use for hash lookup only");
    }

    @NonNull
    @Override
    public Collection<String> values() {
        throw new UnsupportedOperationException("Use for hash lookup only");
    }

    @NonNull
    @Override
    public Set<Entry<Integer, String>> entrySet() {
        throw new UnsupportedOperationException("Use for hash lookup only");
    }
}
