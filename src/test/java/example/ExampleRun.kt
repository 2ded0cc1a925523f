/*
 * Runs the SDK's public calls once against a local BackendServer, printing each result and, at the
 * end, everything the backend received. Inputs come from system properties with defaults, and
 * state keeps the listener's last callback so the waits can follow it. The finally block stops the
 * backend on every way out, including the early return after a rejected key.
 */
package example

import android.location.Location
import app.tracking.DraneTec
import app.tracking.TrackingBroadcaster
import app.tracking.TrackingError
import backend.BackendServer
import co.com.elrifen.alfreddriverapp.MainActivity
import com.dranetec.sdk.DraneTecEvents
import com.google.gson.Gson
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.Host

/**
 * The README's start: the backend stand-in, the app as Android starts it, then what the app's
 * own UI code (not in this repository) would do with the SDK, with the command line's inputs:
 * -Dkey, -Dname, -Dmetadata (JSON), -Dgeotag (JSON). Left out of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        val backend = BackendServer.start(8089)
        try {
            // The providers run before MainActivity is built, as they would on a process start.
            Host.start()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            println("app started: ${activity.javaClass.name}")
            val sdk = try {
                DraneTec.getInstance(System.getProperty("key", ""))
            } catch (e: IllegalArgumentException) {
                println("getInstance: ${e.message}")
                return
            }
            // Empty until the first listener callback; the callbacks set it and the wait
            // conditions read it.
            var state = ""
            sdk.setDeviceName(System.getProperty("name", ""))
                .setDeviceMetadata(json(System.getProperty("metadata", "{}")))
                .addTrackingListener(object : TrackingBroadcaster.TrackingListener {
                    override fun onError2(error: TrackingError) { state = "error"; println("listener onError: ${error.code} ${error.message}") }
                    override fun onStarted() { state = "started"; println("listener onStarted") }
                    override fun onStopped() { state = "stopped"; println("listener onStopped") }
                })
            println("device id: ${sdk.deviceId}")
            sdk.start()
            // Waits up to 10 s for any callback. The result is ignored, so the run goes on even if
            // none arrives.
            Host.idleUntil(10_000) { state.isNotEmpty() }
            println("isRunning: ${sdk.isRunning}")
            println("addGeotag: ${describe(sdk.addGeotag(json(System.getProperty("geotag", "{}")), null))}")
            sdk.syncDeviceSettings()
            // A fixed 3 s pause that keeps the main looper running, so the sync's network answer
            // can arrive.
            Host.idleUntil(3_000) { false }
            sdk.stop()
            Host.idleUntil(3_000) { state == "stopped" }
            println("isRunning after stop: ${sdk.isRunning}")
            println("backend received: ${backend.log}")
            println("  token requests: ${backend.tokenRequests}")
            println("  registrations: ${backend.registrations}")
            println("  events: ${backend.events}")
            println("  geotags: ${backend.geotags}")
        } finally {
            backend.stop()
        }
    }

    private fun json(text: String): Map<String, Any> =
        @Suppress("UNCHECKED_CAST") (Gson().fromJson(text, Map::class.java) as Map<String, Any>)

    /**
     * The when has no else, so the compiler holds it to covering every DraneTecEvents subtype, and
     * a new subtype stops this compiling.
     */
    private fun describe(event: DraneTecEvents): String = when (event) {
        is DraneTecEvents.LocationDistanceEvent -> "location ${place(event.location)}, ${event.distance} m away"
        is DraneTecEvents.LocationEvent -> "location ${place(event.location)}"
        is DraneTecEvents.ReasonEvent -> "reason ${event.reason}"
    }

    private fun place(location: Location) = "${location.latitude},${location.longitude}"
}
