package app.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.GroupLockDao;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Group state kept for the session, and the parental PIN store.
 * <ul>
 * <li>visibilityCache: per user and playlist ({@link #cacheKey}), groupId to visible;</li>
 * <li>groupIdsByScope: per user and playlist ({@link #scopeKey}), the groups the user may open
 * without the PIN (not locked, or unlocked with it during this session);</li>
 * <li>dao / mainHandler: the ParentalCodeDao and the main-thread Handler that ProfileTask kinds 2
 * (check) and 3 (save) use; {@link #hashPin} is the stored form of a PIN.</li>
 * </ul>
 */
public final class GroupCacheStore {
    private static volatile GroupCacheStore instance;

    public final Object visibilityCache = new ConcurrentHashMap<String, Map<Long, Boolean>>();
    public final Object groupIdsByScope = new ConcurrentHashMap<String, Set<Long>>();
    public final Object dao;
    public final Object mainHandler = new Handler(Looper.getMainLooper());
    public final GroupLockDao lockDao;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public GroupCacheStore(Context context) {
        AppDatabase database = AppDatabase.getInstance(context.getApplicationContext());
        this.dao = database.parentalCodeDao();
        this.lockDao = database.groupLockDao();
    }

    public static GroupCacheStore getInstance(Context context) {
        if (instance == null) {
            synchronized (GroupCacheStore.class) {
                if (instance == null) {
                    instance = new GroupCacheStore(context);
                }
            }
        }
        return instance;
    }

    public static String cacheKey(long userId, long playlistId) {
        return userId + ":" + playlistId;
    }

    public static String scopeKey(long userId, long playlistId) {
        return userId + "_" + playlistId;
    }

    /** SHA-256 of the PIN in lower-case hex, or null when it can't be computed. */
    public static String hashPin(String pin) {
        if (pin == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Marks a group as open for the user and playlist (not locked, or unlocked with the PIN). */
    @SuppressWarnings("unchecked")
    public void save(long userId, long playlistId, long groupId) {
        ((ConcurrentHashMap<String, Set<Long>>) groupIdsByScope)
                .computeIfAbsent(scopeKey(userId, playlistId), k -> ConcurrentHashMap.newKeySet())
                .add(groupId);
    }

    /**
     * Reads the group's lock off the main thread and hands "locked" to the callback on the main
     * thread. A failed read counts as not locked.
     */
    public void addGroup(long userId, long playlistId, long groupId, Consumer<Boolean> callback) {
        executor.execute(() -> {
            boolean locked;
            try {
                Boolean state = lockDao.isLocked(userId, playlistId, groupId);
                locked = state != null && state;
            } catch (Exception e) {
                locked = false;
            }
            final boolean result = locked;
            ((Handler) mainHandler).post(() -> callback.accept(result));
        });
    }
}
