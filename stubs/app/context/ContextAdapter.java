// Stand-in for Apache HttpClient auth/connection internals named under renamed packages by PolaroidUtils.kt: only the
// members it calls.
package app.context;

import app.protocol.RequestContext;

/** Typed access to a request context's values. */
public class ContextAdapter {
    public final RequestContext context;

    public ContextAdapter(RequestContext context) {
        this.context = context;
    }

    public static ContextAdapter adapt(RequestContext context) {
        return new ContextAdapter(context);
    }

    /** The value under name if it has the given type, else null. */
    public <T> T getAttribute(String name, Class<T> type) {
        Object value = context.getAttribute(name);
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
