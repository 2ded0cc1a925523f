/*
 * Verifies that MainDispatchers.dispatcher runs coroutine bodies on the Android main looper and
 * resumes them there after delay. Robolectric's paused looper drives it: nothing runs until the
 * looper is idled, each delay needs the looper clock advanced by its length, and cancelling the
 * job stops any resumption still pending.
 */
package app.dispatch

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainDispatchersTest {

    @Test
    fun dispatcherRunsCoroutinesAndDelaysOnTheMainLooper() {
        val steps = mutableListOf<String>()
        val job = CoroutineScope(MainDispatchers.dispatcher!!).launch {
            steps += "start on main: ${Looper.myLooper() == Looper.getMainLooper()}"
            delay(1000)
            steps += "after delay"
            delay(1000)
            steps += "never"
        }
        // launch only queues the start; the body waits for the looper to run.
        assertEquals(listOf<String>(), steps)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("start on main: true"), steps)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(listOf("start on main: true", "after delay"), steps)
        job.cancel()
        // Two more seconds would pass the second delay, but the cancelled job never adds "never".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(2, steps.size)
    }
}
