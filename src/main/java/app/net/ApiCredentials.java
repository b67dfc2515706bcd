package app.net;

import android.net.Uri;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import app.ui.PendingRequestCompleter;
import app.ui.ResultMapper;
import app.util.HttpFetch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Client of an Xtream-style provider: player_api.php (login, categories, streams, VOD and series
 * info), xmltv.php for the EPG, and the stream URLs built from the same credentials.
 */
public final class ApiCredentials {
    private static final String TAG = "IdAPI";
    /** VOD info younger than this is answered from the cache without a request. */
    private static final long VOD_INFO_TTL_MS = 30 * 60 * 1000L;

    /** Requests in flight by key, so that the same VOD info is fetched once at a time. */
    public static final ConcurrentHashMap pendingRequests = new ConcurrentHashMap();
    private static final ConcurrentHashMap<Long, CacheEntry> vodInfoCache = new ConcurrentHashMap<>();
    private static final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "IdAPI");
        thread.setDaemon(true);
        return thread;
    });

    public final String baseUrl;
    public final String username;
    public final String password;
    /** Login response, set by the first series info request that needs it. */
    public volatile JSONObject authInfo;

    public ApiCredentials(String server, String user, String pass) {
        if (server == null || server.trim().isEmpty() || user == null || pass == null) {
            throw new IllegalArgumentException("Identifiants du fournisseur incomplets");
        }
        String url = server.trim();
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        try {
            new URL(url);
        } catch (IOException e) {
            throw new IllegalArgumentException("URL du serveur invalide: " + url, e);
        }
        this.baseUrl = url;
        this.username = user.trim();
        this.password = pass.trim();
    }

    /** Batch size of the streamed lists, smaller when the heap is small. */
    public static int getAdaptiveBatchSize() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        if (maxMemory <= 64L * 1024 * 1024) {
            return 200;
        }
        if (maxMemory <= 128L * 1024 * 1024) {
            return 500;
        }
        return maxMemory <= 256L * 1024 * 1024 ? 1000 : 2000;
    }

    /**
     * Opens a GET request with the given headers. A status of 400 or above throws: 407 as
     * ProxyAuthException, any other as HttpErrorException.
     */
    public static HttpURLConnection openConnection(int timeoutMs, String url, String action, Map headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setInstanceFollowRedirects(true);
        for (Object entry : headers.entrySet()) {
            Map.Entry header = (Map.Entry) entry;
            conn.setRequestProperty((String) header.getKey(), (String) header.getValue());
        }
        int code = conn.getResponseCode();
        if (code == HttpURLConnection.HTTP_PROXY_AUTH) {
            conn.disconnect();
            throw new ProxyAuthException(null);
        }
        if (code >= 400) {
            String message = conn.getResponseMessage();
            conn.disconnect();
            throw new HttpErrorException(code, action + (message != null ? " " + message : ""));
        }
        return conn;
    }

    String apiUrl(String action) {
        String url = baseUrl + "/player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
        return action == null ? url : url + "&action=" + action;
    }

    private static HashMap<String, String> jsonHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json, text/plain, */*");
        headers.put("User-Agent", "WaveIPTV/1.0");
        return headers;
    }

    /** Opens the response body of one action, gzip layers removed. */
    private InputStream openAction(String action, int timeoutMs) throws IOException {
        HttpURLConnection conn = openConnection(timeoutMs, apiUrl(action), action == null ? "login" : action, jsonHeaders());
        return new ResourceInputStream(conn, HttpFetch.unwrapGzipLayers(conn.getInputStream(), TAG));
    }

    /** Reads the body of one action and parses it as JSON: an object, an array or a plain value. */
    private Object requestJson(String action) {
        try (InputStream in = openAction(action, 30000)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            String body = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
            return body.isEmpty() ? null : new JSONTokener(body).nextValue();
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Exception lors de l'appel API " + action, e);
            throw new CompletionException(e);
        }
    }

    private CompletableFuture<Object> requestAsync(String action) {
        return CompletableFuture.supplyAsync(() -> requestJson(action), executor);
    }

    /** Login; the future fails unless the response describes an account that may log in. */
    public CompletableFuture<JSONObject> authenticate() {
        return requestAsync(null).thenApply(new ResultMapper(13));
    }

    /** Connection test: the raw login response (user_info and server_info). */
    public CompletableFuture<JSONObject> runTest() {
        return requestAsync(null).thenApply(result -> {
            if (result instanceof JSONObject) {
                return (JSONObject) result;
            }
            throw new CompletionException(new IOException("Réponse de connexion invalide"));
        });
    }

    public CompletableFuture<JSONArray> fetchLiveCategories() {
        return requestAsync("get_live_categories").thenApply(new ResultMapper(14));
    }

    public CompletableFuture<JSONArray> fetchVodCategories() {
        return requestAsync("get_vod_categories").thenApply(new ResultMapper(15));
    }

    public CompletableFuture<JSONArray> fetchSeriesCategories() {
        return requestAsync("get_series_categories").thenApply(new ResultMapper(16));
    }

    /** Whole VOD list in one array, the fallback when streaming fails. */
    public CompletableFuture<JSONArray> getVodStreams() {
        return requestAsync("get_vod_streams").thenApply(new ResultMapper(17));
    }

    /** Whole series list in one array, the fallback when streaming fails. */
    public CompletableFuture<JSONArray> getSeries() {
        return requestAsync("get_series").thenApply(new ResultMapper(18));
    }

    public void streamLiveStreams(BatchCallback callback) throws IOException {
        streamAction("get_live_streams", callback);
    }

    public void streamVodStreams(BatchCallback callback) throws IOException {
        streamAction("get_vod_streams", callback);
    }

    public void streamSeries(BatchCallback callback) throws IOException {
        streamAction("get_series", callback);
    }

    /**
     * Reads the action's JSON array object by object and hands them on in batches of
     * getAdaptiveBatchSize(), with the batch number and the running total, so a large catalogue
     * never stands whole in memory. A response that is not an array throws.
     */
    private void streamAction(String action, BatchCallback callback) throws IOException {
        int batchSize = getAdaptiveBatchSize();
        try (InputStream in = openAction(action, 60000);
             JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            reader.setLenient(true);
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                throw new IOException("Réponse inattendue pour " + action + ": " + reader.peek());
            }
            reader.beginArray();
            ArrayList batch = new ArrayList(batchSize);
            int batchNumber = 0;
            int total = 0;
            while (reader.hasNext()) {
                Object item = readValue(reader);
                if (!(item instanceof JSONObject)) {
                    continue;
                }
                batch.add(item);
                total++;
                if (batch.size() >= batchSize) {
                    callback.onBatch(batch, ++batchNumber, total);
                    batch = new ArrayList(batchSize);
                }
            }
            reader.endArray();
            if (!batch.isEmpty()) {
                callback.onBatch(batch, ++batchNumber, total);
            }
            Log.d(TAG, "[Streaming] " + action + ": " + total + " éléments en " + batchNumber + " lots");
        }
    }

    private static Object readValue(JsonReader reader) throws IOException {
        try {
            switch (reader.peek()) {
                case BEGIN_OBJECT: {
                    JSONObject object = new JSONObject();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        object.put(reader.nextName(), readValue(reader));
                    }
                    reader.endObject();
                    return object;
                }
                case BEGIN_ARRAY: {
                    JSONArray array = new JSONArray();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        array.put(readValue(reader));
                    }
                    reader.endArray();
                    return array;
                }
                case NUMBER: {
                    String number = reader.nextString();
                    try {
                        return Long.parseLong(number);
                    } catch (NumberFormatException e) {
                        return Double.parseDouble(number);
                    }
                }
                case BOOLEAN:
                    return reader.nextBoolean();
                case NULL:
                    reader.nextNull();
                    return JSONObject.NULL;
                default:
                    return reader.nextString();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Full XMLTV guide, gzip accepted. */
    public CompletableFuture<InputStream> fetchEpgOptimized() {
        return fetchXmltv(true);
    }

    /** Full XMLTV guide without gzip, used after a corrupt gzip stream. */
    public CompletableFuture<InputStream> fetchEpgPlain() {
        return fetchXmltv(false);
    }

    private CompletableFuture<InputStream> fetchXmltv(boolean acceptGzip) {
        String url = baseUrl + "/xmltv.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
        return CompletableFuture.supplyAsync(() -> {
            try {
                return HttpFetch.openStream(url, 15000, 60000, acceptGzip);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    public CompletableFuture<JSONObject> getSeriesInfo(long seriesId) {
        return CompletableFuture.supplyAsync(new InfoFetcher(this, (int) seriesId, 0), executor).thenApply(info -> (JSONObject) info);
    }

    /**
     * VOD info, from the cache while it is fresh. Concurrent requests for one film share one
     * fetch; a failed fetch falls back to a stale cached body when there is one.
     */
    public CompletableFuture<JSONObject> getVodInfo(long vodId) {
        CacheEntry cached = vodInfoCache.get(vodId);
        if (cached != null && System.currentTimeMillis() - cached.timestamp < VOD_INFO_TTL_MS) {
            return CompletableFuture.completedFuture(parseInfo(cached.value));
        }
        String key = "vod_info_" + vodId;
        CompletableFuture future = new CompletableFuture();
        CompletableFuture running = (CompletableFuture) pendingRequests.putIfAbsent(key, future);
        if (running == null) {
            running = future;
            CompletableFuture.supplyAsync(new InfoFetcher(this, (int) vodId, 1), executor)
                    .thenApply(body -> {
                        vodInfoCache.put(vodId, new CacheEntry((String) body, System.currentTimeMillis()));
                        return body;
                    })
                    .handle(new CacheFallback((int) vodId, cached != null ? cached.value : null))
                    .whenComplete(new PendingRequestCompleter(future, 2, key));
        }
        return running.thenApply(body -> parseInfo((String) body));
    }

    /** A body that is empty, not JSON or not an object gives an empty object. */
    private static JSONObject parseInfo(String body) {
        if (body == null || body.trim().isEmpty()) {
            return new JSONObject();
        }
        try {
            Object value = new JSONTokener(body.trim()).nextValue();
            return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
        } catch (JSONException e) {
            Log.e(TAG, "getVodInfo: erreur JSON", e);
            return new JSONObject();
        }
    }

    public String getLiveStreamUrl(int streamId) {
        return baseUrl + "/live/" + username + "/" + password + "/" + streamId + ".ts";
    }

    public String getVodStreamUrl(int streamId) {
        return baseUrl + "/movie/" + username + "/" + password + "/" + streamId + ".mp4";
    }
}
