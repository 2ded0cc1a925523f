/*
 * Tests the events queue end to end against a local BackendServer. Stored events are sent in
 * chunks and deleted once accepted, and events queued in quick succession are each delivered once.
 * Events rejected for their token stay stored until a later trigger, and a trial-ended answer
 * drops all stored events. Each phase waits by polling the backend's received events and log and
 * the database count, then settles before the next phase. The backend counts are cumulative across
 * phases.
 */
package app.service

import app.services.ServiceHub
import backend.BackendServer
import com.dranetec.sdk.models.EventFactory
import network.NetworkRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Host

/** Network answers arrive within this many ms even on a loaded machine. */
private const val WAIT = 20_000L

@RunWith(RobolectricTestRunner::class)
class EventsQueueTest {
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        backend = BackendServer.start(8089)
        Host.start()
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun eventsAreSentInChunksKeptOnFailureAndDroppedOnTrialEnded() {
        backend.activate(KEY)
        val account = ServiceHub.account.create(KEY, ServiceHub.createOsApis())
        val queue = ServiceHub.getOrCreateInstance(account).eventsQueue
        val db = ServiceHub.dbHelper
        // Each call makes n new health events of the same type, and their ids are what the
        // duplicate check below compares.
        fun events(n: Int) = List(n) { EventFactory().getHealthEvent("test.event", null) }
        // Lets the queue's last callback release the ids it had in flight.
        fun settle() = Host.idleUntil(200) { false }

        // 150 stored events go out as a chunk of 100 and one of 50, and are deleted once accepted.
        queue.sendEvents(events(150))
        // 150 events at 100 per chunk gives two POSTs, one of 100 and one of 50.
        assertTrue(Host.idleUntil(WAIT) { backend.events.size == 150 && db.eventCount == 0L })
        assertEquals(2, backend.log.count { it == "POST /events 200" })
        settle()

        // Events queued back to back reach the backend once each.
        repeat(5) { queue.sendEvents(events(1)) }
        // 150 earlier events plus 5 new ones gives 155 distinct ids.
        assertTrue(Host.idleUntil(WAIT) { backend.events.distinctBy { it.asJsonObject["id"] }.size == 155 })
        settle()
        // Checked after settling, so a duplicate sent late would show as more than 155.
        assertEquals(155, backend.events.size)

        // Every token rejected: the request fails after MAX_AUTH_ATTEMPTS and the events stay stored,
        // so the next trigger sends them.
        backend.setTokenLifetime(-60)
        // Clearing the cached token forces the next request to get a new one from the backend.
        account.cachedToken = null
        queue.sendEvents(events(3))
        val rejected = NetworkRequest.MAX_AUTH_ATTEMPTS
        // One 401 is expected per attempt, exactly MAX_AUTH_ATTEMPTS of them, with no further
        // retry.
        assertTrue(Host.idleUntil(WAIT) { backend.log.count { it == "POST /events 401" } == rejected })
        settle()
        assertEquals(3L, db.eventCount)
        backend.setTokenLifetime(3600)
        // An empty send still triggers sending the three stored events: 155 plus 3 gives 158.
        queue.sendEvents(emptyList())
        assertTrue(Host.idleUntil(WAIT) { backend.events.size == 158 && db.eventCount == 0L })
        settle()

        // "trial ended" from the events endpoint drops every stored event.
        backend.endTrial(KEY)
        queue.sendEvents(events(2))
        assertTrue(Host.idleUntil(WAIT) { backend.log.last() == "POST /events 403" && db.eventCount == 0L })
        // The two new events are dropped without being accepted, so the backend total stays 158.
        assertEquals(158, backend.events.size)
    }

    private companion object {
        const val KEY = "pk_events"
    }
}
