/*
 * url and method are fixed at construction, and body stays null until a caller assigns a
 * FormBuilder.
 */
package request;

import multipart.FormBuilder;

/** A request: its address, method and (for a POST) the form body. */
public class HttpRequestBase {
    public final String url;
    public final String method;
    public FormBuilder body;

    public HttpRequestBase(String url, String method) {
        this.url = url;
        this.method = method;
    }
}
