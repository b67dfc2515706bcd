package app.util;

import java.util.Locale;

/**
 * HTTPS to HTTP fallback for provider and EPG URLs whose TLS side fails, and a form of a URL that
 * is safe to log.
 */
public final class HttpsFallback {
    private HttpsFallback() {
    }

    /** Returns the URL with an https scheme turned into http; any other URL comes back trimmed. */
    public static String toHttp(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        if (trimmed.toLowerCase(Locale.ROOT).startsWith("https://")) {
            return "http://" + trimmed.substring("https://".length());
        }
        return trimmed;
    }

    /** Masks passwords in the query and in the user-info part, so the URL can go to the log. */
    public static String sanitize(String url) {
        if (url == null) {
            return "null";
        }
        return url.replaceAll("(?i)([?&](password|pass|pwd)=)[^&]*", "$1***")
                .replaceAll("://([^/@:]+):[^/@]*@", "://$1:***@");
    }
}
