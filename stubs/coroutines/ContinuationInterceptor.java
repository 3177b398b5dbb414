// Stand-in for Kotlin coroutine internals named under renamed packages: only the members the project calls.
package coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

/** The context element that wraps continuations, for example to resume them on another thread. */
public interface ContinuationInterceptor extends CoroutineContext.Element {
    int keyId = 0;

    Continuation interceptContinuation(Continuation continuation);

    final class Key implements CoroutineContext.Key<ContinuationInterceptor> {
        public static final Key INSTANCE = new Key();

        private Key() {
        }
    }
}
