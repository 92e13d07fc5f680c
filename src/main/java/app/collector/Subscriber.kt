/*
 * Forwards each collected flow value to the owner's dispatch; mode is only stored.
 */
package app.collector

import app.dispatcher.Dispatcher
import kotlinx.coroutines.flow.FlowCollector

class Subscriber(val mode: Int, val owner: Dispatcher) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = owner.dispatch(value)
}
