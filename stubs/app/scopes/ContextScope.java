// Stand-in for kotlinx.coroutines' ContextScope, which the library keeps internal (Kotlin code outside it can't name
// it), named under a renamed package by PolaroidUtils.kt.
package app.scopes;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;

/** A scope over a given context. */
public class ContextScope implements CoroutineScope {
    /**
     * toString is Object's here; the library's prints its context.
     */
    public final CoroutineContext context;

    public ContextScope(CoroutineContext context) {
        this.context = context;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return context;
    }
}
