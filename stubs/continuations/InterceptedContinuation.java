// Stand-in for Kotlin coroutine internals named under renamed packages: only the members the project calls.
package continuations;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

/** A continuation that remembers the interceptor's wrapper of itself once asked for. */
public abstract class InterceptedContinuation implements Continuation<Object> {
    public CoroutineContext context;
    /**
     * Never set here; Kotlin's intercepted() caches the wrapper here.
     */
    public Continuation intercepted;

    public InterceptedContinuation(CoroutineContext context) {
        this.context = context;
    }

    @Override
    public CoroutineContext getContext() {
        return context;
    }
}
