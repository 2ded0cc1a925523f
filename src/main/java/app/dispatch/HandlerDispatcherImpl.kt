/*
 * A coroutine dispatcher that posts every block to one Android Handler, so the coroutines run on
 * that handler's looper thread. delay() is served with postDelayed on the same handler instead of
 * a separate timer.
 */
@file:OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)

package app.dispatch

import android.os.Handler
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlin.coroutines.CoroutineContext

/**
 * Runs every block on the handler's looper; delays are posted to the same handler and removed when
 * the waiting coroutine is cancelled.
 */
internal class HandlerDispatcherImpl(private val handler: Handler) : HandlerDispatcher() {

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        // resumeUndispatched resumes the coroutine directly inside the posted Runnable, which
        // already runs on the handler thread, so no second post is made.
        val block = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        // Halving the cap keeps the handler's sum of uptime and delay from overflowing.
        // delay(Long.MAX_VALUE) therefore waits about 4.6e18 ms.
        handler.postDelayed(block, timeMillis.coerceAtMost(Long.MAX_VALUE / 2))
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }
}
