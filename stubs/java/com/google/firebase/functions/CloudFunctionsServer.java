/*
 * Answers each callable function by name from state held only in this process's memory, so
 * pairings, sessions and pushed playlists are gone when the process ends, unlike a cloud
 * backend's. The one lazily created instance runs every call through the synchronized handle, one
 * at a time. Requests are deep-copied on the way in and pulled playlists on the way out, so a
 * caller never shares a map with the stored data.
 */
package com.google.firebase.functions;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app's Cloud Functions backend (a cloud service, not rebuilt here), doing its work
 * in this process: pairing codes, sync sessions and the playlists pushed to them, so that a push
 * then a pull gives back what was pushed. Sync is a premium service: an account is premium only
 * when the backend knows it so, and this stand-in knows no premium account (premiumAccounts is
 * empty; only a test may put one there), so every account is refused with FAILED_PRECONDITION
 * "not_premium". Device revocation is the licence backend's and can't be checked here: it is
 * always refused.
 */
final class CloudFunctionsServer {
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static CloudFunctionsServer instance;

    private final SecureRandom random = new SecureRandom();
    private final Set<String> premiumAccounts = new HashSet<>();
    private final Map<String, Pairing> pairings = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    private static final class Pairing {
        String sessionId;
        long expiresAt;
    }

    private static final class Session {
        String ownerUid;
        final Map<String, Map<String, Object>> playlists = new HashMap<>();
    }

    static synchronized CloudFunctionsServer get() {
        if (instance == null) instance = new CloudFunctionsServer();
        return instance;
    }

    synchronized Object handle(String name, Object data) throws FirebaseFunctionsException {
        Map<String, Object> request = data instanceof Map ? copyMap((Map<?, ?>) data) : new HashMap<>();
        switch (name) {
            case "createSyncPairing":
                return createSyncPairing(request);
            case "confirmSyncPairing":
                return confirmSyncPairing(request);
            case "pushPlaylists":
                return pushPlaylists(request);
            case "pullPlaylists":
                return pullPlaylists(request);
            case "revokeDeviceAccess":
                throw error(FirebaseFunctionsException.Code.UNAVAILABLE, "licence backend unreachable");
            default:
                throw error(FirebaseFunctionsException.Code.NOT_FOUND, "function " + name + " not found");
        }
    }

    /** The caller: the signed-in account, else the device that asks. */
    private static String caller(Map<String, Object> request) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) return user.getUid();
        Object uid = request.get("userId");
        if (uid instanceof String && !((String) uid).isEmpty()) return (String) uid;
        Object device = request.get("deviceId");
        return device instanceof String && !((String) device).isEmpty() ? (String) device : null;
    }

    private void requirePremium(String account) throws FirebaseFunctionsException {
        if (account == null) throw error(FirebaseFunctionsException.Code.UNAUTHENTICATED, "unauthenticated");
        if (!premiumAccounts.contains(account)) throw error(FirebaseFunctionsException.Code.FAILED_PRECONDITION, "not_premium");
    }

    private Map<String, Object> createSyncPairing(Map<String, Object> request) throws FirebaseFunctionsException {
        String owner = caller(request);
        requirePremium(owner);
        Session session = new Session();
        session.ownerUid = owner;
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, session);
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
            code = sb.toString();
        } while (pairings.containsKey(code));
        Pairing pairing = new Pairing();
        pairing.sessionId = sessionId;
        pairing.expiresAt = System.currentTimeMillis() + CODE_LIFETIME_MS;
        pairings.put(code, pairing);
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("sessionId", sessionId);
        result.put("ownerUid", owner);
        result.put("expiresAt", pairing.expiresAt);
        return result;
    }

    private Map<String, Object> confirmSyncPairing(Map<String, Object> request) throws FirebaseFunctionsException {
        Object sent = request.get("code");
        String code = sent instanceof String ? ((String) sent).trim().toUpperCase() : "";
        Pairing pairing = pairings.get(code);
        if (pairing == null) throw error(FirebaseFunctionsException.Code.NOT_FOUND, "invalid_code");
        if (System.currentTimeMillis() > pairing.expiresAt) {
            pairings.remove(code);
            throw error(FirebaseFunctionsException.Code.DEADLINE_EXCEEDED, "code_expired");
        }
        Session session = sessions.get(pairing.sessionId);
        requirePremium(session.ownerUid);
        pairings.remove(code);
        Map<String, Object> result = new HashMap<>();
        result.put("sessionId", pairing.sessionId);
        result.put("ownerUid", session.ownerUid);
        result.put("playlistCount", session.playlists.size());
        result.put("pairedAt", System.currentTimeMillis());
        return result;
    }

    private Session session(Map<String, Object> request) throws FirebaseFunctionsException {
        Object sessionId = request.get("sessionId");
        Session session = sessionId instanceof String ? sessions.get(sessionId) : null;
        if (session == null) throw error(FirebaseFunctionsException.Code.NOT_FOUND, "session_not_found");
        requirePremium(session.ownerUid);
        return session;
    }

    private Map<String, Object> pushPlaylists(Map<String, Object> request) throws FirebaseFunctionsException {
        Session session = session(request);
        Object payload = request.get("payload");
        Object playlists = payload instanceof Map ? ((Map<?, ?>) payload).get("playlists") : null;
        if (!(playlists instanceof List)) throw error(FirebaseFunctionsException.Code.INVALID_ARGUMENT, "payload.playlists missing");
        Map<String, Object> mapping = new HashMap<>();
        for (Object item : (List<?>) playlists) {
            if (!(item instanceof Map)) throw error(FirebaseFunctionsException.Code.INVALID_ARGUMENT, "playlist is not an object");
            @SuppressWarnings("unchecked")
            Map<String, Object> playlist = (Map<String, Object>) item;
            Object uuid = playlist.get("remotePlaylistUuid");
            String remoteUuid = uuid instanceof String && !((String) uuid).isEmpty() ? (String) uuid : UUID.randomUUID().toString();
            playlist.put("remotePlaylistUuid", remoteUuid);
            session.playlists.put(remoteUuid, playlist);
            mapping.put(String.valueOf(playlist.get("localPlaylistId")), remoteUuid);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("remoteMapping", mapping);
        return result;
    }

    private Map<String, Object> pullPlaylists(Map<String, Object> request) throws FirebaseFunctionsException {
        Session session = session(request);
        List<Object> playlists = new ArrayList<>();
        for (Map<String, Object> playlist : session.playlists.values()) {
            playlists.add(copyMap(playlist));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("playlists", playlists);
        return result;
    }

    private static FirebaseFunctionsException error(FirebaseFunctionsException.Code code, String message) {
        return new FirebaseFunctionsException(message, code, null);
    }

    /** A deep copy, as a request or an answer crosses the wire. */
    private static Map<String, Object> copyMap(Map<?, ?> map) {
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            copy.put(String.valueOf(entry.getKey()), copyValue(entry.getValue()));
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Map) return copyMap((Map<?, ?>) value);
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(copyValue(item));
            return list;
        }
        return value;
    }
}
