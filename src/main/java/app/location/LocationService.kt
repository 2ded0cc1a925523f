/*
 * Drives location tracking for one session. start registers on the EventBus and as a state
 * listener, then subscribes the sensor at the interval set for the current activity. Each accepted
 * location updates the service state and is queued as an event when it lies far enough from the
 * last queued one. An activity change resubscribes at the new interval, and a stuck GPS event
 * clears and resubscribes the sensor and then announces the restart.
 */
package app.location

import android.location.Location
import app.events.LocationRestartEvent
import app.events.StuckGpsEvent
import app.logging.Logger
import app.settings.SdkConfig
import app.service.EventsQueue
import app.service.SdkService
import app.service.SdkServiceState
import app.service.Sensor
import com.dranetec.sdk.models.EventFactory
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Receives locations at the current activity's interval, hands them to the state and queues a
 * location event whenever the device moved the activity's distance since the last one queued.
 */
internal class LocationService(
    private val config: SdkConfig,
    private val eventsQueue: EventsQueue,
    private val sdkServiceState: SdkServiceState,
    private val locationSensor: Sensor<Location>
) : SdkService, SdkServiceState.StateListener {

    private val eventFactory = EventFactory()
    /**
     * Distance is measured from this value, not from the last location received. stop does not
     * reset it, so after a restart the first location is compared with the old one.
     */
    private var lastQueued: Location? = null

    override fun start() {
        // The guard matters because EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        sdkServiceState.addListener(this)
        subscribe()
    }

    override fun stop() {
        EventBus.getDefault().unregister(this)
        sdkServiceState.removeListener(this)
        locationSensor.clear()
    }

    private fun subscribe() {
        // The interval is read on every call, so it follows whatever activity is current when the
        // subscription is made.
        val interval = config.locationConfig.intervalForStateSeconds(sdkServiceState.getCurrentActivity())
        Logger.debug(TAG, "Requesting locations every $interval s")
        locationSensor.subscribe(interval) { onLocation(it) }
    }

    /**
     * Mock locations count only after allowMockLocations.
     */
    private fun onLocation(location: Location) {
        @Suppress("DEPRECATION")
        if (location.isFromMockProvider && !sdkServiceState.isMockLocationsAllowed()) {
            Logger.debug(TAG, "Dropped mock location")
            return
        }
        // Every non-mock location updates the state, queued or not. The activity is read after
        // these updates, so any change that onLocationChanged makes applies to this location's
        // threshold.
        sdkServiceState.onLocationUpdated(location.time)
        sdkServiceState.onLocationChanged(location)
        val activity = sdkServiceState.getCurrentActivity()
        val previous = lastQueued
        // The first location is always queued. For example, with 50 m set for the activity, a fix
        // 30 m from the last queued one is not sent and lastQueued stays put, so a slow walk
        // queues about one event per 50 m.
        if (previous == null || previous.distanceTo(location) >= config.locationConfig.distanceForState(activity)) {
            lastQueued = location
            eventsQueue.sendEvents(listOf(eventFactory.getLocationEvent(location, activity)))
        }
    }

    /**
     * An activity change, or an outage opening, asks for locations at the new interval.
     */
    override fun onStateChanged(serviceState: SdkServiceState, key: String) {
        // Other keys are ignored.
        if (key == "last_activity") subscribe()
    }

    @Subscribe
    fun onStuckGps(event: StuckGpsEvent) {
        Logger.info(TAG, "GPS looks stuck, restarting location updates")
        locationSensor.clear()
        subscribe()
        // The restart is announced only after the new subscription has been made.
        EventBus.getDefault().post(LocationRestartEvent())
    }

    companion object {
        private const val TAG = "LocationService"
    }
}
