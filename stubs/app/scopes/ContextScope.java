// Stand-in for kotlinx.coroutines internals named under renamed packages by PolaroidUtils.kt: only the members it calls.
package app.scopes;

import app.coroutinecontext.CoroutineContext;
import app.coroutines.CoroutineScope;

/** A scope over a given context. */
public class ContextScope implements CoroutineScope {
    public final CoroutineContext context;

    public ContextScope(CoroutineContext context) {
        this.context = context;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return context;
    }
}
