package health.service

import android.content.Intent
import android.location.LocationManager
import android.os.PowerManager
import app.services.SdkComponents
import app.services.ServiceHub
import app.tracking.DraneTec
import app.tracking.TrackingBroadcaster
import app.tracking.TrackingError
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Host
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class HealthReportingTest {

    private val app by lazy { Host.start() }
    private lateinit var sdk: SdkComponents

    @Before
    fun setUp() {
        app
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    }

    @After
    fun tearDown() {
        if (::sdk.isInitialized) sdk.eventDispatcher.stopTracking("test")
    }

    /** Each test has its own key, so the SDK instance is built on this test's application. */
    private fun initialize(key: String): DraneTec {
        backend.activate(key)
        return DraneTec.getInstance(key).also { sdk = ServiceHub.getOrCreateInstance(ServiceHub.account) }
    }

    /** The tracking session as the service starts it once its pipeline has passed. */
    private fun startTracking() {
        sdk.storage.setTrackingState(true)
        sdk.eventDispatcher.startTracking(StartEvent(StartTrigger.SDK_API, null))
    }

    private fun sent(vararg hints: String) =
        Host.idleUntil(10000) { hints.all { hint -> backend.events.any { hint in it.toString() } } }

    @Test
    fun batteryPowerSavingAndUpdateEventsAndPeriodicSyncWhileTracking() {
        initialize("pk_battery")
        assertTrue(Host.idleUntil { sdk.storage.getLastSyncTimeValue() > 0 })
        sdk.storage.setLastSyncTimeState(0)
        val syncs = backend.settingsRequests.size
        startTracking()
        assertTrue(Host.idleUntil(10000) { backend.settingsRequests.size > syncs })

        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        app.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertTrue(sent("battery.charging", "battery.power_saving_mode_enabled", "app.updated"))
    }

    @Test
    fun bootRestartsATrackingAccountAndShutdownIsAReboot() {
        initialize("pk_boot")
        sdk.storage.setTrackingState(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(Host.idleUntil {
            generateSequence { shadowOf(app).nextStartedService }.any {
                it.action == Intent.ACTION_BOOT_COMPLETED &&
                    it.getStringExtra("com.dranetec.sdk.service.EVENT_HINT_EXTRA") == StartTrigger.BOOT.extra
            }
        })

        startTracking()
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        assertTrue(sent("sdk.killed.by_os_reboot"))
        assertTrue(sdk.storage.isInRebootState())
    }

    @Test
    fun locationProviderOffAndOnGiveHealthEventsAndATrackingError() {
        val errors = CopyOnWriteArrayList<Int>()
        initialize("pk_provider").addTrackingListener(object : TrackingBroadcaster.TrackingListener {
            override fun onError2(error: TrackingError) { errors += error.code }
            override fun onStarted() {}
            override fun onStopped() {}
        })
        startTracking()
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setLocationEnabled(false)
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        assertTrue(sent("location.disabled"))
        assertTrue(Host.idleUntil { 4 in errors })

        locationManager.setLocationEnabled(true)
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        assertTrue(sent("location.enabled"))
    }

    companion object {
        // One stand-in backend for the class: restarting it on the same port between tests can
        // fail while the closed connections linger.
        private val backend by lazy { BackendServer.start(8089) }
    }
}
