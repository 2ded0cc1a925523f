/*
 * Holds two long-lived scopes, Default for CPU-bound work and IO for blocking work. Each scope has
 * its own SupervisorJob, so a failing child leaves the others running.
 */
package app.services

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * App-wide coroutine scopes. A failing job does not cancel its siblings; the returned Job lets a
 * caller cancel its own work (CoroutineBasedScheduler).
 */
object Scopes {
    internal val default = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * AsyncInit starts its eager loads on this scope.
     */
    internal val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmStatic
    fun launchOnDefault(block: suspend CoroutineScope.() -> Unit): Job = default.launch(block = block)

    @JvmStatic
    fun launchOnIo(block: suspend CoroutineScope.() -> Unit): Job = io.launch(block = block)
}
