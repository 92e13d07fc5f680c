/*
 * A continuation that records its single completion. Success stores the value itself, and failure
 * stores a CompletedExceptionally with handled false. makeCompletingOnce is synchronized, and a
 * second completion fails its check with IllegalStateException.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

open class ScopeCoroutine(override val context: CoroutineContext) : Continuation<Any?> {
    @JvmField
    var state: Any? = null
    @JvmField
    var completing = false

    override fun resumeWith(result: Result<Any?>) {
        makeCompletingOnce(result.fold({ it }, { CompletedExceptionally(it, false) }))
    }

    @Synchronized
    fun makeCompletingOnce(result: Any?): Any? {
        check(!completing) { "Job $this is already complete or completing, but is being completed with $result" }
        completing = true
        state = result
        return result
    }
}
