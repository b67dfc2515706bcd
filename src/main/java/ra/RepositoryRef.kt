/*
 * Keeps OpenSubtitles settings and the login session in two SharedPreferences files and talks to
 * the service's REST API through one private request helper. login stores the returned token,
 * which request then sends as a bearer token on authorized calls; clearSession removes it. search
 * and download build on the same helper and parse its JSON answer into the small value classes
 * declared here.
 */
package ra

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The OpenSubtitles repository: the app's settings (IPTVPrefs: enabled, language, connected), the
 * saved account (OpenSubtitlesPrefs: user name and session token) and the client of the
 * OpenSubtitles REST service. Its base URL and API key are settings ("open_subtitles_base_url",
 * "open_subtitles_api_key" in IPTVPrefs). Network calls block: callers run them off the main thread.
 */
class RepositoryRef(context: Context) {
    private val appContext: Context = context.applicationContext
    val settings = Settings(appContext.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE))
    val credentials = Credentials(appContext)

    class Settings(@JvmField val prefs: SharedPreferences)

    class Credentials(private val context: Context) {
        fun prefs(): SharedPreferences = context.getSharedPreferences("OpenSubtitlesPrefs", Context.MODE_PRIVATE)
    }

    class UserInfo(val username: String, val level: String, val allowedDownloads: Int, val remainingDownloads: Int, val vip: Boolean)

    class Language(val code: String, val name: String) {
        override fun toString(): String = "$name ($code)"
    }

    class SubtitleFile(val fileId: Long, val language: String, val fileName: String)

    /**
     * Trailing slashes are trimmed because each path starts with one; a stored base ending in '/'
     * would otherwise give a double slash.
     */
    val baseUrl: String
        get() = (settings.prefs.getString("open_subtitles_base_url", null) ?: DEFAULT_BASE_URL).trimEnd('/')

    /**
     * Empty when unset; the Api-Key header is still sent with that empty value.
     */
    val apiKey: String
        get() = settings.prefs.getString("open_subtitles_api_key", null) ?: ""

    fun isApiKeyConfigured(): Boolean = apiKey.isNotBlank()

    /**
     * Only the presence of a saved token counts; it is not checked with the service.
     */
    fun isLoggedIn(): Boolean = !credentials.prefs().getString("token", null).isNullOrEmpty()

    /** Logs in; a refusal of the service (wrong credentials) gives false, a failure throws. */
    suspend fun login(username: String, password: String): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject().put("username", username).put("password", password)
        val response = request("POST", "/login", body, false)
        // Wrong credentials come back as 401 or 403, which request returns instead of throwing.
        if (response.first == 401 || response.first == 403) return@withContext false
        // Other statuses of 400 and above already threw in request, so this catches the remaining
        // non-2xx codes below 400.
        if (response.first !in 200..299) throw IOException("OpenSubtitles login: HTTP ${response.first}")
        // A 2xx answer without a token field throws JSONException here, before anything is saved.
        credentials.prefs().edit()
            .putString("token", response.second.getString("token"))
            .putString("username", username)
            .apply()
        settings.prefs.edit().putBoolean("open_subtitles_connected", true).apply()
        true
    }

    suspend fun logout() {
        // Only tells the service; the saved token and flags stay until clearSession.
        withContext(Dispatchers.IO) { request("DELETE", "/logout", null, true) }
    }

    /** Forgets the account and marks OpenSubtitles disconnected and disabled. */
    fun clearSession() {
        credentials.prefs().edit().remove("token").remove("username").apply()
        settings.prefs.edit().putBoolean("open_subtitles_connected", false).putBoolean("open_subtitles_enabled", false).apply()
    }

    suspend fun fetchUserInfo(): UserInfo = withContext(Dispatchers.IO) {
        // A 401 or 403 here yields an empty object, so getJSONObject throws JSONException.
        val data = request("GET", "/infos/user", null, true).second.getJSONObject("data")
        // The username falls back to the one saved at login when the answer lacks it.
        UserInfo(
            data.optString("username", credentials.prefs().getString("username", "") ?: ""),
            data.optString("level"),
            data.optInt("allowed_downloads"),
            data.optInt("remaining_downloads"),
            data.optBoolean("vip")
        )
    }

    suspend fun fetchLanguages(): List<Language> = withContext(Dispatchers.IO) {
        // Languages are fetched without the session token.
        val data = request("GET", "/infos/languages", null, false).second.getJSONArray("data")
        (0 until data.length()).map {
            val item = data.getJSONObject(it)
            Language(item.getString("language_code"), item.optString("language_name"))
        }
    }

    /** Subtitle files for a film (tmdb id) or an episode (series tmdb id, season, episode). */
    fun search(tmdbId: String, type: ContentType?, season: Int?, episode: Int?, languages: List<String>): List<SubtitleFile> {
        val query = StringBuilder()
        // An episode is found by its series' id in parent_tmdb_id plus an optional season and
        // episode. For example, series 1399, season 2, episode 3 gives
        // parent_tmdb_id=1399&season_number=2&episode_number=3.
        if (type == ContentType.EPISODE) {
            query.append("parent_tmdb_id=").append(encode(tmdbId))
            if (season != null) query.append("&season_number=").append(season)
            if (episode != null) query.append("&episode_number=").append(episode)
        } else {
            query.append("tmdb_id=").append(encode(tmdbId))
        }
        // Codes are joined first and then encoded, so fr and en become languages=fr%2Cen.
        if (languages.isNotEmpty()) query.append("&languages=").append(encode(languages.joinToString(",")))
        val data = request("GET", "/subtitles?$query", null, true).second.getJSONArray("data")
        val files = ArrayList<SubtitleFile>()
        for (i in 0 until data.length()) {
            val attributes = data.getJSONObject(i).getJSONObject("attributes")
            val list = attributes.getJSONArray("files")
            for (j in 0 until list.length()) {
                val file = list.getJSONObject(j)
                // One subtitle can list several files, and each becomes an entry carrying the
                // subtitle's language.
                files.add(SubtitleFile(file.getLong("file_id"), attributes.optString("language"), file.optString("file_name")))
            }
        }
        return files
    }

    /** Asks the service for the file's link, then fetches the subtitle text. */
    fun download(fileId: Long): ByteArray {
        val link = request("POST", "/download", JSONObject().put("file_id", fileId), true).second.getString("link")
        // The link is fetched with a plain connection, without the API key or token headers.
        val connection = URL(link).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode !in 200..299) throw IOException("OpenSubtitles download: HTTP ${connection.responseCode}")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    /** One call to the service: the HTTP status and the JSON answer (empty when there is none). */
    private fun request(method: String, path: String, body: JSONObject?, authorized: Boolean): Pair<Int, JSONObject> {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.setRequestProperty("Api-Key", apiKey)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", USER_AGENT)
            val token = credentials.prefs().getString("token", null)
            // The token is sent only on authorized calls, and only once one is saved.
            if (authorized && token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Answers of 400 and above are read from the error stream, which may be null, giving
            // empty text.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            // 401 and 403 are returned to the caller as a status so login can report a refusal;
            // any other error status throws IOException.
            if (code >= 400 && code != 401 && code != 403) throw IOException("OpenSubtitles $path: HTTP $code")
            // A blank body becomes an empty JSONObject; non-blank text that is not JSON throws
            // JSONException.
            return Pair(code, if (text.isBlank()) JSONObject() else JSONObject(text))
        } finally {
            // The connection is closed whether the call returned or threw.
            connection.disconnect()
        }
    }

    /**
     * Form encoding, so a space becomes '+'.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    companion object {
        const val DEFAULT_BASE_URL = "https://api.opensubtitles.com/api/v1"
        const val USER_AGENT = "iptv-player v1"
    }
}
