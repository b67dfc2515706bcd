/*
 * Fetches one item's info over HTTP on the calling thread, as a Supplier whose kind picks the
 * request. Kind 0 calls get_series_info for the id and returns a JSONObject. Before that, it
 * authenticates through the shared ApiCredentials if the client holds no auth info yet, and it
 * sends the token as a Bearer header. Any other kind calls get_vod_info and returns the body as a
 * raw string. Both branches build the URL from client.apiUrl plus an id parameter, open it through
 * ApiCredentials.openConnection, read the whole body and disconnect in a finally block.
 */
package app.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InfoFetcher implements Supplier {
    /**
     * Selects the request: 0 for series info, any other value for VOD info.
     */
    public final int kind;
    public final ApiCredentials client;
    /**
     * Series id for kind 0 and VOD id otherwise; it is appended to the URL as a plain number.
     */
    public final int id;

    public InfoFetcher(ApiCredentials client, int id, int kind) {
        this.kind = kind;
        this.client = client;
        this.id = id;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0: {
                final ApiCredentials client = this.client;
                // authInfo is stored on the shared client, so a later series fetch with the same
                // client skips authentication; get() blocks this thread until authenticate()
                // finishes.
                if (client.authInfo == null) {
                    try {
                        client.authInfo = (JSONObject) client.authenticate().get();
                    } catch (Exception e) {
                        Log.e("IdAPI", "Échec de l'authentification pour getSeriesInfo", e);
                        // A failed authentication aborts the fetch with an unchecked exception
                        // before any request is sent.
                        throw new RuntimeException(e);
                    }
                }

                final Locale locale = Locale.US;
                final StringBuilder sb = new StringBuilder(client.apiUrl("get_series_info"));
                final int seriesId = this.id;
                final String endpoint = sb.append("&series_id=").append(seriesId).toString();

                HttpURLConnection conn = null;
                try {
                    final HashMap hashMap = new HashMap();
                    hashMap.put("Accept", "application/json, text/plain, */*");
                    hashMap.put("User-Agent", "WaveIPTV/1.0");
                    final JSONObject auth = client.authInfo;
                    if (auth != null) {
                        try {
                            // The token is read from user_info.auth. A missing auth key gives an
                            // empty string and no Authorization header. A missing user_info object
                            // throws JSONException, which is only logged, so the request still
                            // goes out without the header.
                            final String token = auth.getJSONObject("user_info").optString("auth", "");
                            if (!token.isEmpty()) {
                                hashMap.put("Authorization", "Bearer ".concat(token));
                            }
                        } catch (JSONException e) {
                            Log.e("IdAPI", "Erreur lors de la lecture du token d'authentification", e);
                        }
                    }
                    conn = ApiCredentials.openConnection(30000, endpoint, "get_series_info", hashMap);

                    try (final java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()))) {
                        final StringBuilder json = new StringBuilder();
                        // Lines are joined with no separator, so line breaks in the body are
                        // dropped; JSON parsing is unaffected because they only separate tokens.
                        for (String line; (line = br.readLine()) != null; json.append(line)) {
                        }
                        String content = json.toString();
                        JSONObject seriesInfo;
                        if (content == null) {
                            content = "";
                        }
                        content = content.trim();

                        try {
                            // An empty body or [] yields an empty object, so callers always get a
                            // JSONObject; for example, a body of "  []  " trims to "[]" and takes
                            // this branch.
                            if (content.isEmpty() || "[]".equals(content)) {
                                Log.w("IdAPI", "getSeriesInfo: réponse vide/[] pour seriesId=" + seriesId);
                                seriesInfo = new JSONObject();
                            } else if (content.startsWith("[")) {
                                final JSONArray arr = new JSONArray(content);
                                final JSONObject first = arr.optJSONObject(0);
                                if (first != null) {
                                    Log.w("IdAPI", "getSeriesInfo: JSONArray (len=" + arr.length() + ") pour seriesId=" + seriesId + " -> utilisation du 1er objet");
                                    seriesInfo = first;
                                } else {
                                    Log.w("IdAPI", "getSeriesInfo: JSONArray (len=" + arr.length() + ") sans objet pour seriesId=" + seriesId);
                                    seriesInfo = new JSONObject();
                                }
                            } else {
                                seriesInfo = new JSONObject(content);
                            }
                        } catch (JSONException e) {
                            Log.e("IdAPI", "getSeriesInfo: erreur JSON pour seriesId=" + seriesId, e);
                            seriesInfo = new JSONObject();
                        }
                        return seriesInfo;
                    }
                } catch (Exception e) {
                    Log.e("IdAPI", "Exception lors de l'appel API", e);
                    throw new RuntimeException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            default: {
                final ApiCredentials client = this.client;
                String info = "";
                client.getClass();
                Locale locale = Locale.US;
                StringBuilder C = new StringBuilder(client.apiUrl("get_vod_info"));
                HttpURLConnection conn = null;
                try {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("Accept", "application/json, text/plain, */*");
                    hashMap.put("User-Agent", "WaveIPTV/1.0");
                    // Unlike the series branch, this request adds no Authorization header and
                    // attempts no authentication.
                    String raw = C.append("&vod_id=").append(this.id).toString();
                    conn = ApiCredentials.openConnection(30000, raw, "get_vod_info", hashMap);
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        StringBuilder json = new StringBuilder();
                        for (String line; (line = br.readLine()) != null; json.append(line)) {
                        }
                        // The body is returned unparsed; an empty body gives an empty string.
                        info = (String) json.toString();
                    }
                    return info;
                } catch (Exception e) {
                    Log.e("IdAPI", "Exception lors de l'appel API", e);
                    // Failures here are wrapped in CompletionException, whereas the series branch
                    // wraps them in RuntimeException.
                    throw new CompletionException(e);
                } finally {
                    // The connection is released on success and failure alike; try-with-resources
                    // has already closed the reader.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }
    }
}
