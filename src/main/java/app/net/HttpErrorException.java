/*
 * Builds its message from the status code through LogMessageBuilder, then appends the given text,
 * or nothing when that text is null.
 */
package app.net;

import java.io.IOException;

import app.text.LogMessageBuilder;

public final class HttpErrorException extends IOException {
    public HttpErrorException(int statusCode, String message) {
        super(LogMessageBuilder.build(statusCode, "HTTP Error: ", " - ").append((message != null) ? message : "").toString());
    }
}
