/*
 * Checks how tracking events posted on the default EventBus reach TrackingListeners and
 * broadcasts. An error posted before any listener exists is held and given to the first listener
 * added. Later events go to every listener registered at that moment. Each state change is also
 * sent as an implicit TRACKING_STATE broadcast carrying an integer code.
 */
package app.tracking

import app.events.ErrorEvent
import app.events.StartEvent
import app.events.StopEvent
import backend.BackendServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Host

@RunWith(RobolectricTestRunner::class)
class TrackingListenersTest {
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        backend = BackendServer.start(8089)
        backend.activate(KEY)
    }

    @After
    fun tearDown() = backend.stop()

    private class Recorder : TrackingBroadcaster.TrackingListener {
        val calls = mutableListOf<String>()
        override fun onError2(error: TrackingError) { calls += "error ${error.code}" }
        override fun onStarted() { calls += "started" }
        override fun onStopped() { calls += "stopped" }
    }

    @Test
    fun errorsWaitForTheFirstListenerAndStateReachesListenersAndBroadcasts() {
        val app = Host.start()
        val sdk = DraneTec.getInstance(KEY)
        val bus = EventBus.getDefault()
        val first = Recorder()
        val second = Recorder()

        // Posted before any listener exists, so it reaches first only, when first is added.
        bus.post(ErrorEvent(TrackingError(4)))
        sdk.addTrackingListener(first).addTrackingListener(second)
        bus.post(StartEvent())
        bus.post(ErrorEvent(TrackingError(5)))
        // Removed before the stop, so second never records "stopped".
        sdk.removeTrackingListener(second)
        bus.post(StopEvent())

        assertEquals(listOf("error 4", "started", "error 5", "stopped"), first.calls)
        assertEquals(listOf("started", "error 5"), second.calls)
        val states = shadowOf(app).broadcastIntents
            .filter { it.action == "com.dranetec.sdk.TRACKING_STATE" && it.component == null }
            .map { it.getIntExtra("code", 0) }
        // Errors carry their own codes, while start and stop appear as -1 and -2; the held error 4
        // was broadcast as well.
        assertEquals(listOf(4, -1, 5, -2), states)
    }

    private companion object {
        const val KEY = "pk_listeners"
    }
}
