/*
 * Property delegate whose load starts eagerly on the IO scope. A read blocks only when it comes
 * before the load has finished.
 */
package app.services

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Starts [load] in the background as soon as the delegate is made (that is, when its owner is
 * built); the first read waits for it. A write replaces the value, loaded or not.
 */
fun <T> asyncInit(load: () -> T): AsyncInit<T> = AsyncInit(load)

class AsyncInit<T>(load: () -> T) : ReadWriteProperty<Any?, T> {
    // The load starts at construction and keeps running even after a write. An exception thrown in
    // load comes out at the first read that awaits it.
    private val loading = Scopes.io.async { load() }

    @Volatile
    private var written = false
    @Volatile
    private var value: T? = null

    // Both fields are volatile and value is written before written, so a reader that sees the flag
    // also sees the value. runBlocking blocks the reading thread, the main thread included, until
    // the load finishes.
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        if (written) value as T else runBlocking { loading.await() }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        written = true
    }
}
