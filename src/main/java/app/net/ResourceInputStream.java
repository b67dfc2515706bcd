/*
 * Input stream wrapper that releases its network resource when closed. Mode 0 reads a
 * PushbackInputStream over an HttpURLConnection and disconnects the connection after closing the
 * stream, even if that close throws. Mode 1 reads an OkHttp ResponseBody's byte stream and closes
 * the body after the stream.
 */
package app.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

public final class ResourceInputStream extends FilterInputStream {
    public final int mode;
    /**
     * Holds the HttpURLConnection in mode 0 or the ResponseBody in mode 1; close() casts it
     * according to mode.
     */
    public final Object resource;

    public ResourceInputStream(HttpURLConnection conn, PushbackInputStream wrappedStream) {
        super(wrappedStream);
        this.mode = 0;
        this.resource = conn;
    }

    public ResourceInputStream(ResponseBody body) {
        super(body.byteStream());
        this.mode = 1;
        this.resource = body;
    }

    @Override
    public final void close() throws IOException {
        switch (this.mode) {
            case 0: {
                final HttpURLConnection conn = (HttpURLConnection) this.resource;
                try {
                    super.close();
                } finally {
                    conn.disconnect();
                }
                break;
            }
            default: {
                super.close();
                ((ResponseBody) this.resource).close();
                break;
            }
        }
    }
}
