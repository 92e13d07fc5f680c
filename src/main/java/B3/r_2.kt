package B3

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import w3.o_2

open class r_2(override val context: CoroutineContext) : Continuation<Any?> {
    @JvmField
    var a: Any? = null
    @JvmField
    var b = false

    override fun resumeWith(result: Result<Any?>) {
        J(result.fold({ it }, { o_2(it, false) }))
    }

    @Synchronized
    fun J(result: Any?): Any? {
        check(!b) { "Job $this is already complete or completing, but is being completed with $result" }
        b = true
        a = result
        return result
    }
}
