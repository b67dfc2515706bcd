package app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * TMDB access shared by the film and series screens. The base URL and the API key are settings
 * ("tmdb_base_url", "tmdb_api_key" in IPTVPrefs), read by {@link #init}. A base URL other than
 * TMDB's own is a proxy that holds the key itself: requests then go without a key (keyless mode).
 * Image URLs use the base given by the service's /configuration, TMDB's image host by default.
 */
public final class TmdbApi {
    public static final String DEFAULT_BASE_URL = "https://api.themoviedb.org/3";
    public static final String DEFAULT_IMAGE_BASE_URL = "https://image.tmdb.org/t/p/";

    public static String TMDB_BASE_URL = DEFAULT_BASE_URL;
    public static volatile String imageBaseUrl = DEFAULT_IMAGE_BASE_URL;
    private static volatile String apiKey = "";
    private static volatile boolean configurationLoaded;

    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    private TmdbApi() {
    }

    /** Reads the base URL and key settings. */
    public static void init(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        String base = prefs.getString("tmdb_base_url", "");
        String newBase = TextUtils.isEmpty(base) ? DEFAULT_BASE_URL : trimSlash(base.trim());
        if (!newBase.equals(TMDB_BASE_URL)) {
            configurationLoaded = false;
            imageBaseUrl = DEFAULT_IMAGE_BASE_URL;
        }
        TMDB_BASE_URL = newBase;
        apiKey = prefs.getString("tmdb_api_key", "");
    }

    private static String trimSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public static String getApiKey() {
        return apiKey != null ? apiKey : "";
    }

    /** True when requests go to a proxy base URL, which takes no key. */
    public static boolean isKeyless() {
        return !DEFAULT_BASE_URL.equals(TMDB_BASE_URL);
    }

    /** TMDB can be asked: through a proxy, or with a key. */
    public static boolean isAvailable() {
        return isKeyless() || !TextUtils.isEmpty(getApiKey());
    }

    /**
     * Reads images.secure_base_url from /configuration once; it becomes the image base. Runs on
     * the calling (background) thread, failures keep the default.
     */
    public static void loadConfiguration() {
        if (configurationLoaded) return;
        configurationLoaded = true;
        String url = TMDB_BASE_URL + "/configuration";
        String key = getApiKey();
        if (!isKeyless()) {
            if (TextUtils.isEmpty(key)) return;
            if (key.matches("(?i)[a-f0-9]{32}")) url += "?api_key=" + key;
        }
        Request.Builder request = new Request.Builder().url(url).header("Accept", "application/json");
        if (!isKeyless() && !key.matches("(?i)[a-f0-9]{32}")) {
            request.header("Authorization", key.regionMatches(true, 0, "Bearer ", 0, 7) ? key : "Bearer " + key);
        }
        try (Response response = client.newCall(request.build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) return;
            JSONObject images = new JSONObject(response.body().string()).optJSONObject("images");
            String base = images != null ? images.optString("secure_base_url", images.optString("base_url", "")) : "";
            if (!TextUtils.isEmpty(base)) imageBaseUrl = base.endsWith("/") ? base : base + "/";
        } catch (Exception e) {
            android.util.Log.w("TmdbApi", "TMDB configuration indisponible", e);
        }
    }

    /** Full image URL for a path such as "/abc.jpg", or null without a path. */
    public static String imageUrl(String size, String path) {
        if (TextUtils.isEmpty(path) || "null".equals(path)) return null;
        loadConfiguration();
        return imageBaseUrl + size + (path.startsWith("/") ? path : "/" + path);
    }

    /** Null for null, blank or "null"; otherwise the trimmed text. */
    public static String cleanText(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() || "null".equalsIgnoreCase(t) ? null : t;
    }

    /** Best image: the wanted language first, then no language, then the first one. */
    private static String pickImage(JSONArray images, String language, boolean preferNoLanguage) {
        if (images == null || images.length() == 0) return null;
        String lang = TextUtils.isEmpty(language) ? null : language;
        String noLanguage = null, english = null, first = null;
        for (int i = 0; i < images.length(); i++) {
            JSONObject o = images.optJSONObject(i);
            if (o == null) continue;
            String path = cleanText(o.optString("file_path", null));
            if (path == null) continue;
            String iso = o.isNull("iso_639_1") ? null : o.optString("iso_639_1", null);
            if (first == null) first = path;
            if (lang != null && lang.equalsIgnoreCase(iso)) return path;
            if (iso == null && noLanguage == null) noLanguage = path;
            if ("en".equalsIgnoreCase(iso) && english == null) english = path;
        }
        if (preferNoLanguage && noLanguage != null) return noLanguage;
        if (english != null) return english;
        return noLanguage != null ? noLanguage : first;
    }

    public static String pickBackdrop(JSONArray backdrops, String language) {
        return pickImage(backdrops, language, true);
    }

    public static String pickLogo(JSONArray logos, String language) {
        return pickImage(logos, language, false);
    }

    /** YouTube key of the first trailer (then teaser) on YouTube. */
    public static String pickTrailer(JSONArray videos) {
        if (videos == null) return null;
        String teaser = null;
        for (int i = 0; i < videos.length(); i++) {
            JSONObject v = videos.optJSONObject(i);
            if (v == null || !"YouTube".equalsIgnoreCase(v.optString("site", ""))) continue;
            String key = cleanText(v.optString("key", null));
            if (key == null) continue;
            if ("Trailer".equalsIgnoreCase(v.optString("type", ""))) return key;
            if (teaser == null && "Teaser".equalsIgnoreCase(v.optString("type", ""))) teaser = key;
        }
        return teaser;
    }

    private static String joinNames(JSONArray array, int max) {
        if (array == null) return null;
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < array.length() && names.size() < max; i++) {
            JSONObject o = array.optJSONObject(i);
            String name = o != null ? cleanText(o.optString("name", null)) : null;
            if (name != null) names.add(name);
        }
        return names.isEmpty() ? null : TextUtils.join(", ", names);
    }

    public static String joinGenres(JSONArray genres) {
        return joinNames(genres, Integer.MAX_VALUE);
    }

    /** The first five cast names. */
    public static String joinCast(JSONArray cast) {
        return joinNames(cast, 5);
    }

    public static String joinCreators(JSONArray creators) {
        return joinNames(creators, Integer.MAX_VALUE);
    }
}
