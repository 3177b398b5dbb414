/*
 * Runs the same two-step receiver-block state machine as the context-carrying variant. It extends
 * RestrictedContinuationImpl, whose context is always empty, so it fits only restricted
 * suspension.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutine.impl

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

/**
 * Runs [block] with [receiver] on the first resume and hands back the result on the second.
 */
internal class ReceiverBlockCoroutine(
    completion: Continuation<Any?>,
    private val block: Function2<Any?, Continuation<Any?>, Any?>,
    private val receiver: Any?
) : RestrictedContinuationImpl (completion) {
    private var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (this.label) {
            0 -> {
                label = 1
                result.getOrThrow()
                // A suspended block later resumes this object with its outcome, which enters the
                // next branch.
                return block(receiver, this)
            }
            1 -> {
                this.label = 2
                // This rethrows a failure from the block instead of returning it as a value.
                result.getOrThrow()
                return result.getOrNull()
            }
            else -> error("This coroutine had already completed")
        }
    }
}
