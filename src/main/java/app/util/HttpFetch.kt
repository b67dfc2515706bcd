/*
 * Opens remote resources in two ways. fetchBody uses a shared OkHttp client (HTTP/2 then HTTP/1.1,
 * redirects on) cloned per call with the given timeouts. openConnection and openStream use
 * URLConnection. openConnection follows up to five redirects by hand, except for URLs whose path
 * or query contains xmltv, which let HttpURLConnection redirect by itself. openStream adds gzip
 * decoding from Content-Encoding, while unwrapGzipLayers peels nested gzip layers by sniffing
 * magic bytes. A failing status, a missing body, a redirect without Location, or too many
 * redirects or layers all surface as IOException.
 */
package app.util

import android.util.Log
import app.net.ResourceInputStream
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import java.io.IOException
import java.io.InputStream
import java.io.PushbackInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

/**
 * Utility for consistent HTTP(S) fetches using OkHttp or HttpURLConnection with redirect handling.
 */
object HttpFetch {
    /**
     * HTTP_1_1 is present, which is what lets the first require below pass.
     */
    private val protocols: List<Protocol> = Collections.unmodifiableList(
        listOf(Protocol.HTTP_2, Protocol.HTTP_1_1)
    )

    /**
     * Built on first use of HttpFetch; a failing require here would throw while the object itself
     * is being initialized.
     */
    private val client: OkHttpClient = run {
        val builder = OkHttpClient.Builder()
        // Protocol list validation as applied by the client builder
        val protocolsCopy = protocols.toMutableList()
        require(Protocol.H2_PRIOR_KNOWLEDGE in protocolsCopy || Protocol.HTTP_1_1 in protocolsCopy) {
            "protocols must contain h2_prior_knowledge or http/1.1: $protocolsCopy"
        }
        require(Protocol.H2_PRIOR_KNOWLEDGE !in protocolsCopy || protocolsCopy.size <= 1) {
            "protocols containing h2_prior_knowledge cannot use other protocols: $protocolsCopy"
        }
        require(Protocol.HTTP_1_0 !in protocolsCopy) {
            "protocols must not contain http/1.0: $protocolsCopy"
        }
        require(null !in protocolsCopy as List<Protocol?>) { "protocols must not contain null" }
        @Suppress("DEPRECATION")
        protocolsCopy.remove(Protocol.SPDY_3)
        builder.protocols(Collections.unmodifiableList(protocolsCopy))
        builder.followRedirects(true)
        builder.build()
    }

    // Unwrap single OR multiple GZIP layers safely (up to a safe limit)
    @JvmStatic
    @Throws(IOException::class)
    fun unwrapGzipLayers(input: InputStream?, tag: String): PushbackInputStream? {
        // A null input gives null rather than an exception.
        if (input == null) return null
        var current: InputStream = input
        var layers = 0
        var pbis: PushbackInputStream
        while (true) {
            // Each layer gets a 2-byte pushback buffer so the sniffed header can be unread before
            // GZIPInputStream or the caller reads it.
            pbis = PushbackInputStream(current, 2)
            val sig = ByteArray(2)
            // Fewer than 2 bytes may arrive; only those are pushed back, and a stream of 0 or 1
            // bytes leaves the loop unchanged.
            val read = pbis.read(sig)
            if (read > 0) pbis.unread(sig, 0, read)
            if (read == 2) {
                val magic1 = sig[0].toInt() and 0xFF
                val magic2 = sig[1].toInt() and 0xFF
                // The bytes 0x1F, 0x8B give (0x8B shl 8) or 0x1F = 0x8B1F, the gzip magic.
                val magic = (magic2 shl 8) or magic1
                if (magic == 0x8B1F) {
                    // A sixth layer throws, so at most five are decompressed.
                    layers++
                    if (layers > 5) throw IOException("Too many GZIP layers detected (>5)")
                    Log.d(tag, "Flux GZIP détecté (couche $layers), décompression...")
                    current = GZIPInputStream(pbis)
                    continue
                }
            }
            break
        }
        if (layers > 0) {
            Log.d(tag, "Flux décompressé ($layers couche(s) GZIP)")
        }
        // The outermost pushback stream, positioned at the first non-gzip byte.
        return pbis
    }

    /**
     * Fetch a remote resource as an [InputStream].
     */
    @Suppress("SameParameterValue")
    @JvmStatic
    @Throws(IOException::class)
    fun openStream(
        url: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        acceptGzip: Boolean = true
    ): InputStream {
        // Redirects and error statuses are already handled inside openConnection, and its
        // exceptions propagate.
        val conn = openConnection(URL(url), connectTimeoutMs, readTimeoutMs, acceptGzip)
        val baseStream = conn.getInputStream()
        return wrapStream(conn, baseStream)
    }

    /**
     * Fetch a remote resource's body using OkHttp.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun fetchBody(
        url: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        acceptGzip: Boolean
    ): ResourceInputStream {
        val requestBuilder = Request.Builder()
        requestBuilder.url(url)
        requestBuilder.header("User-Agent", "Mozilla/5.0 (Android; Mobile; rv:13.0) Gecko/13.0 Firefox/13.0")
        requestBuilder.header("Accept-Encoding", if (acceptGzip) "gzip" else "identity")
        val request = requestBuilder.build()

        // Create a new client with custom timeouts
        val customBuilder = client.newBuilder()
        // The derived builder keeps the base client's settings and changes only the timeouts; the
        // shared client stays untouched.
        customBuilder.connectTimeout(connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
        customBuilder.readTimeout(readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
        customBuilder.followSslRedirects(true)
        val customClient = customBuilder.build()

        // execute() blocks the calling thread until the response headers arrive.
        val response = customClient.newCall(request).execute()
        // Any non-2xx response is closed to free its connection before throwing.
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP ${response.code} while fetching $url")
        }

        val body = response.body
        if (body == null) {
            response.close()
            throw IOException("Empty body for $url")
        }

        // The response is left open here; the returned stream holds its body.
        return ResourceInputStream(body)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun wrapStream(conn: URLConnection, input: InputStream): InputStream {
        var result = input
        // Non-HTTP connections have no encoding and are returned as they are.
        val enc = if (conn is HttpURLConnection) conn.contentEncoding else null
        // This is a substring match, so "x-gzip" also turns on decoding.
        val isGzipEnc = enc?.lowercase(Locale.ROOT)?.contains("gzip") == true
        if (isGzipEnc) {
            result = GZIPInputStream(result)
        }
        return result
    }

    @JvmStatic
    @Throws(IOException::class)
    fun openConnection(
        url: URL,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        acceptGzip: Boolean
    ): URLConnection {
        val path = url.path
        val queryLower = url.query?.lowercase(Locale.ROOT)
        // The check is a case-insensitive substring match, e.g. "/epg/XMLTV.xml" or "?src=xmltv".
        val isXmltvUrl = (path != null && path.lowercase(Locale.ROOT).contains("xmltv")) || queryLower?.contains("xmltv") == true
        val encoding = if (acceptGzip) "gzip" else "identity"

        // This branch checks no status: an error response comes back connected and surfaces when
        // the stream is read. HttpURLConnection also does not follow redirects that switch between
        // http and https.
        if (isXmltvUrl) {
            // XMLTV sources let the connection follow redirects itself
            val conn = url.openConnection() as HttpURLConnection
            conn.setConnectTimeout(connectTimeoutMs)
            conn.setReadTimeout(readTimeoutMs)
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile; rv:13.0) Gecko/13.0 Firefox/13.0")
            conn.setRequestProperty("Accept-Encoding", encoding)
            conn.instanceFollowRedirects = true
            conn.connect()
            return conn
        } else {
            var current = url
            var redirects = 0
            // This allows the first request plus five redirects: if the sixth response still
            // redirects, redirects reaches 6 and the loop exits to throw.
            while (redirects <= 5) {
                val conn = current.openConnection()
                conn.setConnectTimeout(connectTimeoutMs)
                conn.setReadTimeout(readTimeoutMs)
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile; rv:13.0) Gecko/13.0 Firefox/13.0")
                conn.setRequestProperty("Accept-Encoding", if (acceptGzip) "gzip" else "identity")
                // For non-HTTP schemes the connection is returned without any status check.
                if (conn !is HttpURLConnection) {
                    return conn
                }
                conn.instanceFollowRedirects = false
                // Reading responseCode sends the request.
                val code = conn.responseCode
                if (code in 300..399) {
                    val location = conn.getHeaderField("Location")
                    conn.disconnect()
                    if (location.isNullOrBlank()) {
                        throw IOException("Redirect without Location header when fetching $current")
                    }
                    // Location is resolved against the current URL, so relative redirects work.
                    current = URL(current, location)
                    redirects++
                    continue
                }
                // Codes below 300 are returned connected, so the caller can read the body.
                if (code >= 400) {
                    conn.disconnect()
                    throw IOException("HTTP $code while fetching $current")
                }
                return conn
            }
            throw IOException("Too many redirects while fetching $url")
        }
    }
}
