/*
 * Checks that CollectLambda, invoked with a coroutine scope, collects a flow and hands every
 * emitted value, nulls included, to a Dispatcher callback in emission order. It also checks that
 * an exception thrown by the flow propagates out of invoke, and that values emitted before the
 * throw were already delivered.
 */
package app.flow

import app.dispatcher.Dispatcher
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CollectLambdaTest {
    @Test
    fun collectingHandsEachValueToTheDispatcherInOrder() {
        val seen = mutableListOf<Any?>()
        runBlocking { CollectLambda(flowOf(1, null, "x"), Dispatcher { seen.add(it) }).invoke(this) }
        assertEquals(listOf(1, null, "x"), seen)
    }

    @Test
    fun theFlowsExceptionReachesTheCaller() {
        val seen = mutableListOf<Any?>()
        val source = flow<Any?> { emit(1); throw IllegalStateException("source broke") }
        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking { CollectLambda(source, Dispatcher { seen.add(it) }).invoke(this) }
        }
        assertEquals("source broke", error.message)
        // The value emitted before the throw was delivered, and nothing after it.
        assertEquals(listOf<Any?>(1), seen)
    }
}
