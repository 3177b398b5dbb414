// Stand-in for kotlinx.coroutines internals named under renamed packages by PolaroidUtils.kt: only the members it calls.
package app.coroutines;

import app.coroutinecontext.CoroutineContext;

/** Something that runs coroutines in a context. */
public interface CoroutineScope {
    CoroutineContext getCoroutineContext();
}
