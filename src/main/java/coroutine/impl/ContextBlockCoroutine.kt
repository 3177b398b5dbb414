/*
 * Runs a suspending block with a receiver as a two-step state machine that carries the given
 * coroutine context. The label decides whether a resume starts the block or returns the value it
 * resumed with. The file-level suppression lets the class extend the standard library's internal
 * ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutine.impl

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Runs [block] with [receiver] on the first resume and hands back the result on the second.
 */
internal class ContextBlockCoroutine(
    completion: Continuation<Any?>,
    context: CoroutineContext,
    private val block: Function2<Any?, Continuation<Any?>, Any?>,
    private val receiver: Any?
) : ContinuationImpl (completion, context) {
    /**
     * Set to 0 before the start, 1 while the block is running, and 2 once it is done; any further
     * resume fails.
     */
    private var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (this.label) {
            0 -> {
                label = 1
                result.getOrThrow()
                // If the block returns COROUTINE_SUSPENDED, the caller suspends, and the block's
                // later resume lands in branch 1.
                return block(receiver, this)
            }
            1 -> {
                label = 2
                result.getOrThrow()
                return result.getOrNull()
            }
            else -> error("This coroutine had already completed")
        }
    }
}
