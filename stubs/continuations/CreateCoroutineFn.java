// Stand-in for Kotlin coroutine internals named under renamed packages: only the members the project calls.
package continuations;

import kotlin.coroutines.Continuation;

/** A suspend block that can build its own coroutine for a receiver. */
public interface CreateCoroutineFn {
    Continuation create(Object receiver, Continuation completion);
}
