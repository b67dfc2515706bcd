/*
 * IOException whose message falls back to a proxy-authentication text when given null.
 */
package app.net;

import java.io.IOException;

public final class ProxyAuthException extends IOException {
    public ProxyAuthException(String message) {
        super((message != null) ? message : "HTTP Proxy authentication required");
    }
}
