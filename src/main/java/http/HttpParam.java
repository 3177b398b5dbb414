/*
 * Implements Apache's NameValuePair so instances can go into the lists that form-encoded request
 * bodies are built from. Both fields are final, so a pair never changes.
 */
package http;

import org.apache.http.NameValuePair;

/** A form field of a POST request: its name and value. */
public class HttpParam implements NameValuePair {
    public final String name;
    public final String value;

    public HttpParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
