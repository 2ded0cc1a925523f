/*
 * Checks the asyncInit property delegate. The loader starts on another thread as soon as the owner
 * is built, without waiting for a read. A first read blocks until the load finishes, and a write
 * replaces the value even if the load finishes later. Owner's gate latch lets a test hold a load
 * open.
 */
package app.services

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class AsyncInitTest {

    private class Owner(gate: CountDownLatch) {
        val loaded = CountDownLatch(1)
        /**
         * Records the loading thread's name and signals that the load ran.
         */
        val loaderThread: String by asyncInit { Thread.currentThread().name.also { loaded.countDown() } }
        var gated: String by asyncInit { gate.await(); "loaded" }
        /**
         * The delegate object is held in a property of its own before being delegated to.
         */
        private val keptState = asyncInit { 5 }
        var kept by keptState
    }

    @Test(timeout = 5000)
    fun loadsInBackgroundWhenBuiltAndAWriteReplacesTheValue() {
        val gate = CountDownLatch(1)
        val owner = Owner(gate)
        // Loaded without any read, off the building thread.
        assertTrue(owner.loaded.await(2, TimeUnit.SECONDS))
        assertNotEquals(Thread.currentThread().name, owner.loaderThread)
        // A write wins over a load that has not finished, and the read does not wait for it.
        owner.gated = "written"
        assertEquals("written", owner.gated)
        gate.countDown()
        // Gives the released load time to finish; the written value must still win.
        Thread.sleep(50)
        assertEquals("written", owner.gated)
        // A delegate kept in a val and delegated to later.
        assertEquals(5, owner.kept)
        owner.kept = 6
        assertEquals(6, owner.kept)
    }

    @Test(timeout = 5000)
    fun firstReadWaitsForTheLoad() {
        val gate = CountDownLatch(1)
        val owner = Owner(gate)
        // Releases the load after 200 ms, so the read below has to block until then.
        Thread { Thread.sleep(200); gate.countDown() }.start()
        assertEquals("loaded", owner.gated)
    }
}
