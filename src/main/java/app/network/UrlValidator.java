package app.network;

import android.net.Uri;

import java.util.Locale;

import app.validation.ValidationResult;

/**
 * Checks the playlist, server and guide addresses a user types. An address without a scheme gets
 * "http://"; only http and https with a host are accepted, and no spaces.
 */
public final class UrlValidator {
    private UrlValidator() {
    }

    public static ValidationResult validate(String input) {
        String url = input == null ? "" : input.trim();
        if (url.isEmpty()) {
            return ValidationResult.failure("L'URL ne peut pas être vide.");
        }
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return ValidationResult.failure("URL invalide : seuls http:// et https:// sont acceptés.");
        }
        String host = uri.getHost();
        if (host == null || host.isEmpty() || url.contains(" ") || (!host.contains(".") && !host.equalsIgnoreCase("localhost") && !host.contains(":"))) {
            return ValidationResult.failure("URL invalide : adresse du serveur incorrecte.");
        }
        return ValidationResult.ok(url);
    }

    /** The player API address of an Xtream server for these credentials. */
    public static String buildXtreamUrl(String server, String username, String password) {
        String base = server.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
    }

    /** The address without its query (which may hold credentials), for the logs. */
    public static String sanitizeForLog(String url) {
        if (url == null) {
            return "null";
        }
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query) + "?…";
    }
}
