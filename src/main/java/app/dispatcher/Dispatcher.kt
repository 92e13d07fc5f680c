/*
 * Passes each dispatched value to the handler given at construction.
 */
package app.dispatcher

class Dispatcher(private val handler: (Any?) -> Unit) {
    fun dispatch(value: Any?) = handler(value)
}
