/*
 * An immutable holder; getBody returns the same stream object on every call, so all readers share
 * its position.
 */
package response;

import java.io.InputStream;

/** A response: its status code and body. */
public class HttpResponse {
    public final int statusCode;
    private final InputStream body;

    public HttpResponse(int statusCode, InputStream body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public InputStream getBody() {
        return body;
    }
}
