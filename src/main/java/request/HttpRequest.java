/*
 * Fixes the method to POST; the body is set afterwards on the base class.
 */
package request;

/** A POST request to the given address. */
public class HttpRequest extends HttpRequestBase {
    public HttpRequest(String url) {
        super(url, "POST");
    }
}
