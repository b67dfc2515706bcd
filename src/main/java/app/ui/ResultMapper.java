/*
 * A java.util.function.Function whose behavior is picked by an integer kind, and the input's
 * runtime type must match what that kind casts to. Kinds 0 to 2 and 4 extract a key from a channel
 * entry, EPG entity or group. Kinds 3, 5, 6, 11 and 12 log a Throwable and return null as a
 * fallback value. The remaining kinds either ignore their input and return a fresh empty list,
 * concurrent set or concurrent map, start an async session call, turn non-array input into an
 * empty JSONArray, or check an authentication response.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

import session.ApiCall;
import app.session.SessionManager2;

public final class ResultMapper implements Function {

    public final int kind;

    public ResultMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                // Kinds 0 and 2 both return the channel's tvgId.
                return ((ChannelEntry2) obj).channel.tvgId;
            case 1:
                return ((EPGEntity) obj).channelKey;
            case 2:
                return ((ChannelEntry2) obj).channel.tvgId;
            case 3:
                // The error is logged as a warning and null is returned, so a failed fetch yields
                // a null result instead of an exception.
                Throwable error = (Throwable) obj;
                Log.w("FilmDetailsActivity", "startMetadataFetch: erreur API lors de la récupération des détails film", error);
                return null;
            case 4:
                return ((GroupEntity) obj).getOriginalName();
            case 5:
                Throwable error2 = (Throwable) obj;
                Log.w("FilmsActivity", "ensureSerieDetails: API error", error2);
                return null;
            case 6:
                Throwable error3 = (Throwable) obj;
                Log.w("FilmsActivity", "ensureFilmDetails: API error", error3);
                return null;
            case 7:
                Integer seasonNumber = (Integer) obj;
                // Kinds 7 to 9 ignore the number and return a new empty list on every call.
                return new ArrayList();
            case 8:
                Integer episodeNumber = (Integer) obj;
                return new ArrayList();
            case 9:
                Integer seasonNumber2 = (Integer) obj;
                return new ArrayList();
            case 10:
                SessionManager2 manager = (SessionManager2) obj;
                // ApiCall is used as the Supplier, run on the session manager's own executor; the
                // future is returned without waiting.
                return CompletableFuture.supplyAsync(new ApiCall(manager, 0), manager.executor);
            case 11:
                Throwable error4 = (Throwable) obj;
                Log.e("FilmsHistoryAdapter", "Erreur lors de l'appel API pour le film", error4);
                return null;
            case 12:
                Throwable error5 = (Throwable) obj;
                Log.e("FilmsHistoryAdapter", "Erreur lors de l'appel API pour la série", error5);
                return null;
            case 13:
                // A response passes when user_info is an object whose status is active in any
                // case, is empty, or sits beside a username; any other status becomes
                // EXPIRED_ACCOUNT, DISABLED_ACCOUNT or INVALID_CREDENTIALS. Example:
                // {"user_info":{"status":"Expired"}} throws EXPIRED_ACCOUNT. A response without
                // user_info passes on a non-null server_info alone. All other input, including a
                // non-object user_info or non-JSONObject input, ends in AUTHENTICATION_FAILED.
                if (obj instanceof JSONObject) {
                    JSONObject response = (JSONObject) obj;
                    if (response.has("user_info") && !response.isNull("user_info")) {
                        JSONObject userInfo = response.optJSONObject("user_info");
                        if (userInfo != null) {
                            String status = userInfo.optString("status", "");
                            if (!"Active".equalsIgnoreCase(status) && !"active".equalsIgnoreCase(status) && !status.isEmpty() && !userInfo.has("username")) {
                                if ("Expired".equalsIgnoreCase(status)) throw new RuntimeException("EXPIRED_ACCOUNT");
                                else if ("Disabled".equalsIgnoreCase(status) || "Banned".equalsIgnoreCase(status)) throw new RuntimeException("DISABLED_ACCOUNT");
                                else throw new RuntimeException("INVALID_CREDENTIALS");
                            }
                            return response;
                        }
                    } else if (response.has("server_info") && !response.isNull("server_info")) return response;
                }
                throw new RuntimeException("AUTHENTICATION_FAILED");
            case 14:
                // Kinds 14 to 19 turn null or non-array input into an empty JSONArray, so callers
                // can iterate without null checks.
                return obj instanceof JSONArray ? (JSONArray) obj : new JSONArray();
            case 15:
                return obj instanceof JSONArray ? (JSONArray) obj : new JSONArray();
            case 16:
                return obj instanceof JSONArray ? (JSONArray) obj : new JSONArray();
            case 17:
                return obj instanceof JSONArray ? (JSONArray) obj : new JSONArray();
            case 18:
                return obj instanceof JSONArray ? (JSONArray) obj : new JSONArray();
            case 19:
                return obj instanceof JSONArray ? (JSONArray) obj : new JSONArray();
            case 20:
                // Kinds 20 and the default return a new ArrayList, 21 a set backed by a
                // ConcurrentHashMap, and 22 a ConcurrentHashMap, each ignoring the key.
                String key3 = (String) obj;
                return new ArrayList();
            case 21:
                String key2 = (String) obj;
                return Collections.newSetFromMap(new ConcurrentHashMap());
            case 22:
                String key = (String) obj;
                return new ConcurrentHashMap();
            default:
                String key4 = (String) obj;
                return new ArrayList();
        }
    }
}
