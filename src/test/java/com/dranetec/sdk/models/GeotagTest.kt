/*
 * Tests what addGeotag returns and how geotags are delivered. When not tracking, it returns a
 * NOT_TRACKING ReasonEvent and still sends the geotag with that reason. When tracking with a
 * current location, it returns a LocationEvent, or, given an expected location, a
 * LocationDistanceEvent whose distance is also sent as the deviation. With the backend stopped,
 * the geotag stays stored until a registered network callback reports a network, and then it is
 * sent and removed from the database.
 */
package com.dranetec.sdk.models

import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import app.services.DeviceUtils
import app.services.ServiceHub
import app.tracking.DraneTec
import backend.BackendServer
import com.dranetec.sdk.DraneTecEvents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Host

@RunWith(RobolectricTestRunner::class)
class GeotagTest {
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        backend = BackendServer.start(8089).also { it.activate(KEY) }
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Reasons in arrival order, with null for a geotag that has no outage_reason.
     */
    private fun sentReasons() = backend.geotags.map { it.asJsonObject.get("outage_reason")?.asString }

    private fun storedCount() = ServiceHub.dbHelper.getGeotags(100).first.size

    @Test
    fun geotagReturnsReasonOrLocationAndIsSentOrKeptUntilTheNetworkReturns() {
        val app = Host.start()
        val sdk = DraneTec.getInstance(KEY)

        val notTracking = sdk.addGeotag(mapOf("stop" to "a"), null) as DraneTecEvents.ReasonEvent
        assertEquals(DraneTecEvents.ReasonEvent.Reason.NOT_TRACKING, notTracking.reason)
        // The geotag was sent and is no longer stored.
        assertTrue(Host.idleUntil { sentReasons() == listOf("NOT_TRACKING") && storedCount() == 0 })
        assertEquals("a", backend.geotags[0].asJsonObject.getAsJsonObject("data").get("stop").asString)

        val state = ServiceHub.getOrCreateInstance(ServiceHub.account).sdkServiceState
        state.setTrackingState(true)
        state.onLocationChanged(Location("test").apply { latitude = 4.6; longitude = -74.08 })
        // Marking the location as updated now gives the state a fresh fix.
        state.onLocationUpdated(DeviceUtils.currentTimeMillis())
        val here = sdk.addGeotag(mapOf("stop" to "b"), null)
        // No expected location was given, so no distance is computed.
        assertFalse(here is DraneTecEvents.LocationDistanceEvent)
        assertEquals(4.6, (here as DraneTecEvents.LocationEvent).location.latitude, 1e-9)
        assertTrue(Host.idleUntil { backend.geotags.size == 2 && storedCount() == 0 })
        val expected = Location("test").apply { latitude = 4.61; longitude = -74.08 }
        val away = sdk.addGeotag(mapOf("stop" to "c"), expected) as DraneTecEvents.LocationDistanceEvent
        // The distance is in metres, truncated to Int; 0.01 degrees of latitude, from 4.6 to 4.61,
        // is about 1100 m.
        assertEquals(here.location.distanceTo(expected).toInt(), away.distance)
        assertTrue(Host.idleUntil { backend.geotags.size == 3 && storedCount() == 0 })
        assertEquals(away.distance, backend.geotags[2].asJsonObject.get("deviation").asInt)

        // No connection: the geotag stays stored and goes out once the network comes back.
        backend.stop()
        sdk.addGeotag(mapOf("stop" to "d"), null)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // After the failed send, a network callback is registered to wait for connectivity.
        assertTrue(Host.idleUntil { shadowOf(connectivity).networkCallbacks.isNotEmpty() })
        assertEquals(1, storedCount())
        // A fresh backend starts with no geotags, so the count below starts again at 1.
        backend = BackendServer.start(8089).also { it.activate(KEY) }
        // Each registered callback is told that a network is available, which triggers sending the
        // stored geotag.
        shadowOf(connectivity).networkCallbacks.toList().forEach { it.onAvailable(connectivity.activeNetwork!!) }
        assertTrue(Host.idleUntil { backend.geotags.size == 1 && storedCount() == 0 })
        assertEquals("d", backend.geotags[0].asJsonObject.getAsJsonObject("data").get("stop").asString)
    }

    private companion object {
        const val KEY = "pk_geotags"
    }
}
