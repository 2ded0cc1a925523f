/*
 * Supplies values of type T, awaited once or pushed to prioritised subscribers.
 */
package app.service

 interface Sensor<T> {
    suspend fun awaitValue(): T
    fun subscribe(priority: Int, listener: (T) -> Unit)
    fun clear()
}
