/*
 * Adds nothing to HttpParam; it only gives the same pair a second type name.
 */
package http;

/** A request parameter (name and value) of a form or a graph API call. */
public class RequestParam extends HttpParam {
    public RequestParam(String name, String value) {
        super(name, value);
    }
}
