/*
 * Both checks rely on Android's Uri parsing. isXtreamUrl is a quick test of the path ending and
 * the username parameter. parse requires a scheme, a host and both credentials, then rebuilds the
 * server as scheme plus authority, dropping the path and query.
 */
package app.ui.xtream;

import android.net.Uri;

import app.ui.parsing.ParseResult;

/** Recognises an Xtream playlist address (…/get.php?username=…&password=…) and splits it. */
public final class XtreamUrlParser {
    private XtreamUrlParser() {
    }

    public static boolean isXtreamUrl(String url) {
        Uri uri = Uri.parse(url);
        // Only the path ending and username are tested; password is not, so parse can still fail
        // for an address that passes here.
        return uri.getPath() != null && uri.getPath().endsWith("get.php") && uri.getQueryParameter("username") != null;
    }

    public static ParseResult parse(String url) {
        Uri uri = Uri.parse(url);
        String username = uri.getQueryParameter("username");
        String password = uri.getQueryParameter("password");
        // The scheme and host are checked before the credentials, so an address lacking both
        // problems reports the server reason.
        if (uri.getScheme() == null || uri.getHost() == null) {
            return ParseResult.failure("adresse du serveur absente");
        }
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return ParseResult.failure("identifiants absents");
        }
        return ParseResult.ok(uri.getScheme() + "://" + uri.getEncodedAuthority(), username, password);
    }
}
