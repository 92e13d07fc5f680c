package app.flow

import app.collector.Subscriber
import app.dispatcher.Dispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Acts as a suspend (CoroutineScope) -> Unit lambda, so instances fit wherever such blocks are
 * expected.
 */
class CollectLambda(
    val source: Flow<Any?>,
    val owner: Dispatcher,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until source finishes; each call makes a fresh Subscriber.
        source.collect(Subscriber(1, owner))
    }
}
