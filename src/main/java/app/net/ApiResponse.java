package app.net;

import java.util.HashMap;

public final class ApiResponse {
    public final int status;
    public final String url;
    public final String body;
    public final HashMap headers;

    public ApiResponse(int status, String url, String body, HashMap headers) {
        this.status = status;
        this.url = url;
        this.body = body;
        // The headers map is kept as passed, not copied, so later changes made by the caller show
        // through here.
        this.headers = headers;
    }
}
