/*
 * Routes the standard library's suppressed-exception hook to Throwable.addSuppressed by extending
 * its internal implementation class.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.suppression

import kotlin.internal.PlatformImplementations

open class ThrowableSuppressor : PlatformImplementations() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
