/*
 * Drives the tracking and location services built by ServiceFactory with a FakeSensor and a
 * ManualScheduler, so locations arrive and timed checks run only when a test triggers them. The
 * tests cover mock locations being dropped until allowed, an activity-recognition broadcast
 * switching the activity and the sensor interval, and the sequence of location update, outage
 * detection, stuck-GPS restart and resumption. Most tests build their own SdkServiceState with
 * newState, while the mock test uses the components' shared state. Every started service is
 * stopped after each test, and queued events are checked by polling the database helper.
 */
package app.location

import android.content.Intent
import android.location.Location
import android.os.SystemClock
import app.events.LocationRestartEvent
import app.scheduling.Scheduler
import app.scheduling.Scheduler.TaskType
import app.service.SdkService
import app.service.SdkServiceState
import app.service.Sensor
import app.service.ServiceFactory
import app.services.SdkComponents
import app.services.ServiceHub
import app.tracking.DraneTec
import com.dranetec.sdk.models.ActivityType
import com.dranetec.sdk.service.activity.ActivityRecognitionBroadcastReceiver
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Host

@RunWith(RobolectricTestRunner::class)
class LocationTrackingTest {

    /** The stand-in location sensor: records each subscription and feeds locations to it. */
    private class FakeSensor : Sensor<Location> {
        /**
         * Priorities passed to subscribe, in order; the last entry is the interval currently
         * requested.
         */
        val intervals = mutableListOf<Int>()
        /**
         * Counts clear calls, so a restart of location updates can be detected as one more clear.
         */
        var clears = 0
        private var listener: ((Location) -> Unit)? = null
        /**
         * Throws, so any one-shot read by the services would fail the test.
         */
        override suspend fun awaitValue(): Location = throw UnsupportedOperationException()
        override fun subscribe(priority: Int, listener: (Location) -> Unit) {
            intervals += priority
            this.listener = listener
        }
        override fun clear() {
            clears++
            listener = null
        }
        /**
         * Throws a null pointer exception if no subscription is active. ageMillis moves the fix's
         * time into the past; for example, 3_600_000 makes it an hour old.
         */
        fun emit(latitude: Double, ageMillis: Long = 0, mock: Boolean = false) = listener!!(Location("gps").also {
            it.latitude = latitude
            it.time = System.currentTimeMillis() - ageMillis
            it.isMock = mock
        })
    }

    /** Runs the state's timed checks when the test says so. */
    private class ManualScheduler : Scheduler {
        /**
         * Holds one pending runnable per task type, and scheduling the same type again replaces
         * it.
         */
        val tasks = mutableMapOf<TaskType, Runnable>()
        override fun schedule(runnable: Runnable, delayMillis: Long, taskType: TaskType) { tasks[taskType] = runnable }
        override fun cancel(taskType: TaskType) { tasks.remove(taskType) }
        /**
         * Removes the task before running it, so a task that reschedules itself while running is
         * kept. Throws if none is pending.
         */
        fun run(taskType: TaskType) = tasks.remove(taskType)!!.run()
    }

    private val sensor = FakeSensor()
    private val scheduler = ManualScheduler()
    /**
     * Kept so that tearDown can stop every service a test started.
     */
    private val services = mutableListOf<SdkService>()
    private lateinit var sdk: DraneTec
    private lateinit var components: SdkComponents

    @Before
    fun setUp() {
        Host.start()
        sdk = DraneTec.getInstance("pk_location")
        components = ServiceHub.getOrCreateInstance(ServiceHub.account)
    }

    @After
    fun tearDown() = services.forEach { it.stop() }

    private fun startServices(state: SdkServiceState) {
        val factory = ServiceFactory(Host.start(), sensor)
        services += factory.createTrackingService(components.config, state, components.eventsQueue)
        services += factory.createLocationService(components.config, state, components.eventsQueue)
        services.forEach { it.start() }
    }

    private fun newState() = SdkServiceState(ServiceHub.dataStore, scheduler, ServiceHub.configRepository)

    /**
     * Polls the stored events until one of the given type appears, since events reach the database
     * asynchronously.
     */
    private fun queued(type: String) = Host.idleUntil {
        ServiceHub.dbHelper.getEvents(100, emptySet()).first.any { it.type == type }
    }

    @Test
    fun mockLocationsAreDroppedUntilAllowMockLocations() {
        val state = components.sdkServiceState
        startServices(state)
        sensor.emit(11.0, mock = true)
        // The mock fix is dropped, so the state's latitude is not 11.
        assertNotEquals(11.0, state.getLocation()?.latitude)
        sdk.allowMockLocations()
        sensor.emit(11.0, mock = true)
        assertEquals(11.0, state.getLocation()!!.latitude, 0.0)
    }

    @Test
    fun activityResultChangesTheActivityAndTheLocationInterval() {
        // A separate state whose timed checks go to the ManualScheduler.
        val state = newState()
        startServices(state)
        val config = components.config.locationConfig
        // Before any activity result, the interval is the one configured for unknown activity.
        assertEquals(config.intervalForStateSeconds(ActivityType.unknown), sensor.intervals.last())
        val result = ActivityRecognitionResult(
            DetectedActivity(DetectedActivity.IN_VEHICLE, 90), System.currentTimeMillis(), SystemClock.elapsedRealtime()
        )
        val intent = Intent()
        // The receiver gets an in-vehicle result with confidence 90.
        SafeParcelableSerializer.serializeToIntentExtra(result, intent, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT")
        ActivityRecognitionBroadcastReceiver().onReceive(Host.start(), intent)
        assertEquals(ActivityType.drive, state.getCurrentActivity())
        // Drive has its own configured interval, and the sensor is subscribed again with it.
        assertEquals(config.intervalForStateSeconds(ActivityType.drive), sensor.intervals.last())
        assertTrue(queued("activity.change"))
    }

    @Test
    fun locationsUpdateStateOutageOpensAndClosesAndStuckGpsRestarts() {
        // Counts LocationRestartEvent posts on the default EventBus; it is unregistered at the end
        // so later tests are unaffected.
        val restarts = object {
            var count = 0
            @Subscribe fun on(event: LocationRestartEvent) { count++ }
        }
        EventBus.getDefault().register(restarts)
        val state = newState()
        startServices(state)
        // A location updates the state and is queued; it is an hour old, so the check finds an outage.
        sensor.emit(4.0, ageMillis = 3_600_000)
        assertEquals(4.0, state.getLocation()!!.latitude, 0.0)
        assertTrue(queued("location.update"))
        // Runs the single pending CHECK task once.
        scheduler.run(TaskType.CHECK)
        assertTrue(queued("outage.unavailable"))
        // Movement seen during the outage: the stuck-GPS check restarts the location updates.
        state.changeActivity(ActivityType.walk)
        // The outage began well within gps_waiting_timeout (seconds): the GPS is not stuck yet.
        Thread.sleep(300)
        assertFalse(state.isGpsStuck())
        // Captured before the check, so the one clear that the restart causes can be counted.
        val clears = sensor.clears
        scheduler.run(TaskType.CHECK_FOR_STUCK_GPS)
        assertEquals(clears + 1, sensor.clears)
        assertEquals(1, restarts.count)
        // A new location closes the outage.
        sensor.emit(5.0)
        assertTrue(queued("resumption.available"))
        EventBus.getDefault().unregister(restarts)
    }
}
