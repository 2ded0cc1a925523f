/*
 * Follows one tracking session of an activated account and checks that system broadcasts become
 * health events at the backend, a tracking error for the listener, and a service start after boot.
 * Events are matched by a hint occurring anywhere in their JSON text. The setup before
 * startTracking (sync time, location, charging state) has to come first, and the shutdown has to
 * precede the boot it is checked against.
 */
package health.service

import android.content.Intent
import android.location.LocationManager
import android.os.BatteryManager
import android.os.PowerManager
import app.services.ServiceHub
import app.tracking.DraneTec
import app.tracking.TrackingBroadcaster
import app.tracking.TrackingError
import backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Host
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One test method: the SDK's process-wide objects keep the first test's application, so a
 * second method in this class would run on stale objects.
 */
@RunWith(RobolectricTestRunner::class)
class HealthReportingTest {

    @Test
    fun healthEventsWhileTracking() {
        val app = Host.start()
        val backend = BackendServer.start(8089)
        try {
            // Activated before getInstance, so the SDK's token requests succeed.
            backend.activate("pk_health")
            val errors = CopyOnWriteArrayList<Int>()
            DraneTec.getInstance("pk_health").addTrackingListener(object : TrackingBroadcaster.TrackingListener {
                override fun onError2(error: TrackingError) { errors += error.code }
                override fun onStarted() {}
                override fun onStopped() {}
            })
            val sdk = ServiceHub.getOrCreateInstance(ServiceHub.account)
            val state = sdk.sdkServiceState
            fun sent(vararg hints: String) =
                Host.idleUntil(10000) { hints.all { hint -> backend.events.any { hint in it.toString() } } }

            // A tracking session syncs at once and then periodically.
            assertTrue(Host.idleUntil { state.getLastSyncTimeValue() > 0 })
            state.setLastSyncTimeState(0)
            // Taking the count here lets the check after startTracking see only the settings
            // requests made from then on.
            val syncs = backend.settingsRequests.size
            val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
            // Location is on for the start; it is switched off only for the outage check below.
            locationManager.setLocationEnabled(true)
            state.setTrackingState(true)
            // On battery, as the stored charging state says: the start reports no battery change.
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0))
            sdk.eventDispatcher.startTracking(StartEvent(StartTrigger.SDK_API, null))
            assertTrue(Host.idleUntil(10000) { backend.settingsRequests.size > syncs })

            // Power, power saving and package replaced broadcasts become health events.
            app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
            // The power manager must already report power saving when the change broadcast
            // arrives.
            shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
            app.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
            app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
            assertTrue(sent("battery.charging", "battery.power_saving_mode_enabled", "app.updated"))
            assertTrue(backend.events.none { "battery.discharging" in it.toString() })

            // Location off gives an outage and a tracking error; on gives the resumption.
            locationManager.setLocationEnabled(false)
            app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
            assertTrue(sent("location.disabled"))
            assertTrue(Host.idleUntil { 4 in errors })
            locationManager.setLocationEnabled(true)
            app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
            assertTrue(sent("location.enabled"))

            // A shutdown is reported as a reboot outage ...
            app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
            assertTrue(sent("sdk.killed.by_os_reboot"))
            // A half-second looper run lets any repeated report arrive, so the count confirms the
            // shutdown was reported exactly once.
            Host.idleUntil(500) { false }
            assertEquals(1, backend.events.count { "sdk.killed.by_os_reboot" in it.toString() })
            assertTrue(state.isInRebootState())
            sdk.eventDispatcher.stopTracking("test")

            // ... and after boot an account that was tracking starts the service again.
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            assertTrue(Host.idleUntil {
                // generateSequence takes queued service intents until none is left, so each try
                // drains the queue, and any stops at the first boot start.
                generateSequence { shadowOf(app).nextStartedService }.any {
                    it.action == Intent.ACTION_BOOT_COMPLETED &&
                        it.getStringExtra("com.dranetec.sdk.service.EVENT_HINT_EXTRA") == StartTrigger.BOOT.extra
                }
            })
        } finally {
            backend.stop()
        }
    }
}
