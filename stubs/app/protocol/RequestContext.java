// Stand-in for Apache HttpClient auth/connection internals named under renamed packages by PolaroidUtils.kt: only the
// members it calls.
package app.protocol;

import java.util.HashMap;
import java.util.Map;

/** Named values that belong to one request. */
public class RequestContext {
    public final Map<String, Object> attributes = new HashMap<String, Object>();

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
