package app.cloudsync;

import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Cloud Functions of cloud sync pairing: a device that shares its playlists opens a session
 * and gets a code (createSyncPairing); the device that receives them confirms the code
 * (confirmSyncPairing, called from the connection menu).
 */
public final class CloudSyncRepository {
    public final FirebaseFunctions functions = FirebaseFunctions.getInstance();

    /** Opens a sync session for this device; the answer carries the code to enter elsewhere. */
    public Task<SyncSession> createPairing(String deviceId, Map<String, Object> deviceInfo, String userId) {
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("deviceId", deviceId);
        payload.put("deviceInfo", new HashMap<>(deviceInfo));
        payload.put("userId", userId);
        preparePayload(payload);
        return functions.getHttpsCallable("createSyncPairing").call(payload)
                .continueWith(new RepositoryContinuation(this, 0));
    }

    /**
     * Leaves in the payload only what a callable function can carry: null entries are dropped and
     * values other than text, numbers, booleans, maps and lists are sent as text.
     */
    @SuppressWarnings("unchecked")
    public static void preparePayload(Map<String, Object> payload) {
        for (Iterator<Map.Entry<String, Object>> it = payload.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> entry = it.next();
            Object value = entry.getValue();
            if (value == null) {
                it.remove();
            } else if (value instanceof Map) {
                preparePayload((Map<String, Object>) value);
            } else if (value instanceof List) {
                List<Object> items = new ArrayList<>();
                for (Object item : (List<Object>) value) {
                    if (item != null) items.add(isPlain(item) ? item : item.toString());
                }
                entry.setValue(items);
            } else if (!isPlain(value)) {
                entry.setValue(value.toString());
            }
        }
    }

    private static boolean isPlain(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Map || value instanceof List;
    }
}
