/*
 * Holds the tracking service's runtime state in memory, with most fields loaded lazily from
 * DataStore through asyncInit. Setters change the field right away and write DataStore later in a
 * coroutine started by Scopes.launchOnDefault. Outage detection runs on the Scheduler.
 * onLocationUpdated and scheduleActivityCheck queue checkRunnable as the CHECK task. If that task
 * finds no location inside the allowed window, onActivityCheck posts a TrackingEvent(false) and
 * opens an outage. The next location update posts TrackingEvent(true) and closes it.
 * StateListeners are called synchronously with a key string naming the value that changed.
 */
package app.service

import android.location.Location
import android.os.Build
import app.config.ConfigRepository
import app.events.StuckGpsEvent
import app.events.TrackingEvent
import app.logging.Logger
import app.scheduling.NotificationState
import app.scheduling.Scheduler
import app.scheduling.Scheduler.TaskType
import app.services.DeviceUtils
import app.services.Scopes
import app.services.ServiceHub
import app.services.asyncInit
import app.persistence.DataStore
import app.tracking.Either
import com.dranetec.sdk.OutageReason
import com.dranetec.sdk.models.ActivityType
import com.dranetec.sdk.models.GeoJSONLocation
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArraySet
import org.greenrobot.eventbus.EventBus

/**
 * The scheduler runs the CHECK and CHECK_FOR_STUCK_GPS tasks. configRepository supplies the
 * per-config locationConfig that sets every timeout used here.
 */
internal class SdkServiceState(
        private val dataStore: DataStore,
        private val timedScheduler: Scheduler,
        private val configRepository: ConfigRepository
) {

    /**
     * key is the DataStore key of the changed value, or "last_activity" when the current activity
     * changes or an outage starts.
     */
    interface StateListener {
        fun onStateChanged(serviceState: SdkServiceState, key: String)
    }

    /**
     * Because this is a copy-on-write set, adding the same listener twice has no effect. A
     * listener can also add or remove listeners during notifyListeners without disturbing the loop
     * in progress.
     */
    private val listeners = CopyOnWriteArraySet<StateListener>()

    /**
     * Not persisted, so it is unknown for each new instance. It selects the per-activity interval
     * through intervalForStateSeconds.
     */
    private var currentActivity: ActivityType = ActivityType.unknown

    /**
     * Non-null only while an outage is open. onActivityCheck sets it and onLocationUpdated clears
     * it. While it is set, scheduleActivityCheck does nothing.
     */
    private var outageStartTime: Long? = null
    /**
     * Activities seen since the outage began, starting with the one current when it was detected.
     * hasNonStopActivities reads it to decide whether GPS is stuck.
     */
    private val activityHistory = ArrayList<ActivityType>()

    /**
     * A single Runnable is reused so that cancel(TaskType.CHECK) can drop any pending check before
     * a new one is queued.
     */
    private val checkRunnable: Runnable = Runnable { this.onActivityCheck() }

    /**
     * Stored as a string and parsed back to Long. ServiceConstants.LAST_ACTIVE_UNKNOWN is used
     * when nothing is stored.
     */
    private var lastAlive: Long by asyncInit { dataStore.getString("last_checked_time", null)?.toLong()
        ?: ServiceConstants.LAST_ACTIVE_UNKNOWN }

    /**
     * A value of 0 means no location has been recorded, and scheduleActivityCheck handles that
     * case separately.
     */
    private var lastLocationUpdateTime: Long by asyncInit { dataStore.getLong(
        "last_known_location_time",
        0L
    ) }

    private var whitelisted: Boolean by asyncInit { dataStore.getBoolean(
        "whitelisting_shown",
        false
    ) }

    private var inReboot: Boolean  by asyncInit { dataStore.getBoolean("in_reboot", false) }

    private var isTracking: Boolean  by asyncInit { dataStore.getBoolean(
        "is_tracking_on",
        false
    ) }

    /**
     * Permission and provider flags default to true, so they count as granted or enabled until
     * something stores false.
     */
    private var locationProviderEnabled: Boolean by asyncInit {
        dataStore.getBoolean(
            "location_provider_enabled",
            true
        )
    }

    private var locationPermission: Boolean by asyncInit {
        dataStore.getBoolean(
            "is_location_enabled",
            true
        )
    }

    private var activityEnabled: Boolean by asyncInit { dataStore.getBoolean(
        "activity_enabled",
        true
    ) }

    private var canStartFromBackground: Boolean by asyncInit { dataStore.getBoolean(
        "can_start_from_background",
        true
    ) }

    private var inForeground: Boolean by asyncInit { dataStore.getBoolean(
        "is_in_foreground",
        false
    ) }

    /**
     * Not persisted; it starts from DeviceUtils.isRealDevice() on every construction.
     */
    private var firstStart: Boolean = DeviceUtils.isRealDevice()

    /**
     * Not persisted either: mock locations are dropped until allowMockLocations is called.
     */
    private var mockLocationsAllowed: Boolean = false

    private var backgroundLocationRequired: Boolean by asyncInit { dataStore.getBoolean(
        "ask_background_location",
        true
    ) }

    /**
     * Battery flags are stored as ints through readFlag and writeFlag. A missing key reads as
     * null, which becomes false here.
     */
    private var charging: Boolean by asyncInit {  readFlag("is_battery_charging") ?: false }


    private var lowBattery: Boolean by asyncInit { readFlag("is_low_battery") ?: false }

    // Renamed on the JVM: the public getter of the same name reads it.
    @get:JvmName("sessionStartValue")
    private var sessionStart: Long by asyncInit { dataStore.getLong("tracking_session_started", -1L) }

    private var lastSyncTime: Long by asyncInit { dataStore.getLong("last_sync_time", 0L) }

    /**
     * A null id is passed to the config repository as an empty string by readLocationConfig.
     */
    private var currentConfigId: String? by asyncInit { dataStore.getString("current_config_id", null)
    }

    /**
     * A fixed fallback timestamp is used when none is stored.
     */
    // Renamed on the JVM: the public getter of the same name reads it.
    @get:JvmName("stopIntentTimeValue")
    private var stopIntentTime: String by asyncInit { dataStore.getString("last_stop_event_timestamp", null)
        ?: "1999-09-20T20:00:00.000Z" }

    // Renamed on the JVM: the public getter of the same name reads it.
    @get:JvmName("startIntentTimeValue")
     private var startIntentTime: String by asyncInit { dataStore.getString("last_start_event_timestamp", null)
        ?: "1999-09-20T20:00:00.000Z" }

    /**
     * Stored JSON that cannot be parsed yields null instead of failing.
     */
    // Renamed on the JVM: the public getter of the same name reads it.
    @get:JvmName("locationValue")
    private var location: GeoJSONLocation? by asyncInit {
        // If the key is missing, getString yields null and Gson's fromJson returns null for null
        // input, so location stays null.
        try {
            ServiceHub.gson.fromJson(
                dataStore.getString("last_location", null),
                GeoJSONLocation::class.java
            )
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Shares this instance's DataStore. clearState resets its title, body and icons.
     */
    private val stateStore: NotificationState = NotificationState(dataStore)

    fun getStartIntentTime() = startIntentTime

    /**
     * The field is assigned before the write is launched, so reads straight after the call see the
     * new value even before it is stored.
     */
    fun setInForegroundState(foreground: Boolean) {
        inForeground = foreground
        Scopes.launchOnDefault {
            dataStore.putBoolean("is_in_foreground", foreground)
        }
    }

    fun getStopIntentTime() = stopIntentTime

    fun setInRebootState(
        inReboot: Boolean
    ) {
        this.inReboot = inReboot
        Scopes.launchOnDefault {
            dataStore.putBoolean("in_reboot", inReboot)
        }
    }

    fun isWhitelistedState() = whitelisted

    /**
     * Rescheduling passes no previous activity, so the check waits the full window of the current
     * activity.
     */
    fun setLocationPermissionsGranted(granted: Boolean) {
        setLocationPermissionState(granted)
        notifyListeners("is_location_enabled")
        if (granted) {
            scheduleActivityCheck(null, currentActivity)
        }
    }

    fun setLastAliveState(t: Long) {
        lastAlive = t
        Scopes.launchOnDefault {
            dataStore.putString("last_checked_time", t.toString())
        }
    }

    /**
     * Restarts the availability timer from the location's timestamp t. It also ends any open
     * outage, and cancels a pending stuck-GPS check before doing so.
     */
    fun onLocationUpdated(t: Long) {
        lastLocationUpdateTime = t
        val locationConfig = readLocationConfig()
        timedScheduler.cancel(TaskType.CHECK)
        timedScheduler.cancel(TaskType.CHECK_FOR_STUCK_GPS)
        val passedTime = DeviceUtils.currentTimeMillis() - lastLocationUpdateTime
        // The window is the activity interval plus the emission interval, counted from t. Example:
        // 30 s + 60 s gives 90000 ms. With t 5000 ms in the past, the check fires in 85000 ms.
        val secondsMillis =
            (locationConfig.intervalForStateSeconds(currentActivity) + locationConfig.unavailabilityEmissionInterval)
                .secondsToMillis()
        val checkTimeout = secondsMillis - passedTime
        timedScheduler.schedule(checkRunnable, checkTimeout, TaskType.CHECK)
        // A non-null outageStartTime means onActivityCheck reported an outage; this location
        // closes it and resets the history gathered during it.
        outageStartTime?.let {
            // Keeps the recovery timestamp strictly after the outage start. Example: outage at
            // 1000 and location t = 900 gives max(899, 1001) = 1001.
            val recoveryTime = maxOf(t - 1, it + 1)
            EventBus.getDefault().post(TrackingEvent(true, recoveryTime))
            outageStartTime = null
            activityHistory.clear()
        }
        setLastAliveState(DeviceUtils.currentTimeMillis())
        Scopes.launchOnDefault {
            dataStore.putLong("last_known_location_time", t)
        }
    }

    fun setLastSyncTimeState(t: Long) {
        lastSyncTime = t
        Scopes.launchOnDefault {
            dataStore.putLong("last_sync_time", t)
        }
    }

    fun setLocationState(location: GeoJSONLocation?) {
        this.location = location
        Scopes.launchOnDefault {
            dataStore.putString("last_location", ServiceHub.gson.toJson(location))
        }
    }

    fun setLocationPermissionState(granted: Boolean) {
        locationPermission = granted
        Scopes.launchOnDefault {
            dataStore.putBoolean("is_location_enabled", granted)
        }
    }

    private fun updateLocationProviderEnabled(enabled: Boolean) {
        locationProviderEnabled = enabled
        notifyListeners("location_provider_enabled")
        Scopes.launchOnDefault {
            dataStore.putBoolean("location_provider_enabled", enabled)
        }
    }

    /**
     * Persists isLowBatteryState(), which already returns the value assigned on the line before.
     */
    fun setLowBatteryState(lowBattery: Boolean) {
        this.lowBattery = lowBattery
        Scopes.launchOnDefault {
            writeFlag("is_low_battery", isLowBatteryState())
        }
    }

    private fun updateSessionStart(sessionStart: Long) {
        this.sessionStart = sessionStart
        Scopes.launchOnDefault {
            dataStore.putLong("tracking_session_started", sessionStart)
        }
    }

    /**
     * Returns the new start time just stored in memory.
     */
    fun updateSessionStartTime(): Long {
        Logger.debug("SdkServiceState", "Updating session start time")
        updateSessionStart(DeviceUtils.currentTimeMillis())
        return getSessionStart()
    }

    fun setStartIntentTimeState(intentTime: String) {
        this.startIntentTime = intentTime
        Scopes.launchOnDefault {
            dataStore.putString("last_start_event_timestamp", intentTime)
        }
    }

    fun setStopIntentTimeState(intentTime: String) {
        this.stopIntentTime = intentTime
        Scopes.launchOnDefault {
            dataStore.putString("last_stop_event_timestamp", intentTime)
        }
    }

    fun setTrackingState(tracking: Boolean) {
        isTracking = tracking
        notifyListeners("is_tracking_on")
        Scopes.launchOnDefault {
            dataStore.putBoolean("is_tracking_on", tracking)
        }
    }

    fun setWhitelistedState(whitelisted: Boolean) {
        this.whitelisted = whitelisted
        Scopes.launchOnDefault {
            dataStore.putBoolean("whitelisting_shown", whitelisted)
        }
    }

    fun isActivityPermitted(): Boolean = activityEnabled

    fun isCanStartFromBackground(): Boolean = canStartFromBackground

    fun isBackgroundLocationRequiredState(): Boolean = backgroundLocationRequired

    fun isChargingState(): Boolean = charging

    fun isFirstStart(): Boolean = firstStart

    fun isInForegroundState(): Boolean = inForeground

    fun isInRebootState(): Boolean = inReboot

    /**
     * True when at least one full window has passed since the last location. Example: 30 s + 60 s
     * gives 90000 ms. A last update at 10000 and time 100000 gives 90000 ≥ 90000, so the emission
     * is due.
     */
    fun isEmissionDue(time: Long): Boolean {
        val locationConfig = readLocationConfig()
        val unavailabilityTime = (locationConfig.unavailabilityEmissionInterval +
                locationConfig.intervalForStateSeconds(currentActivity)).secondsToMillis()
        return time - getLastLocationUpdate() >= unavailabilityTime
    }

    fun isLocationPermissionState(): Boolean = locationPermission

    fun isLocationEnabled(): Boolean = locationProviderEnabled

    fun isLowBatteryState(): Boolean = lowBattery

    fun isNotTracking(): Boolean = !isTracking

    /**
     * The start has timed out once more than trackingStartTimeout seconds have passed since
     * sessionStart. After resetState sets sessionStart to -1, that elapsed time is huge, so it
     * counts as timed out.
     */
    private fun isTrackingStartTimedOut(): Boolean {
        var retVal = false
        if (DeviceUtils.currentTimeMillis() - getSessionStart() > readLocationConfig().trackingStartTimeout.secondsToMillis()) {
            retVal = true
        }
        return retVal
    }

    /**
     * Pending means a session began after the last recorded location and has not yet timed out.
     */
    fun isStartPending(): Boolean {
        return getLastLocationUpdate() < getSessionStart() &&
                !isTrackingStartTimedOut()
    }

    fun isTrackingState(): Boolean = isTracking

    /**
     * Returns true only on a real change. The check is rescheduled using the old activity's
     * window, and during an outage the new activity is added to the history that stuck-GPS
     * detection reads.
     */
    fun changeActivity(newActivity: ActivityType): Boolean {
        if (currentActivity != newActivity) {
            val oldActivity = currentActivity
            currentActivity = newActivity
            Logger.debug("SdkServiceState", "change activity: $newActivity")
            notifyListeners("last_activity")
            scheduleActivityCheck(oldActivity, newActivity)
            if (outageStartTime != null) {
                activityHistory.add(newActivity)
            }
            setLastAliveState(DeviceUtils.currentTimeMillis())
            return true
        }
        return false
    }

    fun addListener(listener: StateListener): Boolean = listeners.add(listener)

    /**
     * GPS counts as stuck only when the outage began more than gpsWaitingTimeout seconds ago and
     * some activity other than stop or unknown was seen during it.
     */
    fun isGpsStuck(): Boolean {
        outageStartTime?.let {
            val trackingInaccessibleTime = DeviceUtils.currentTimeMillis() -
                    readLocationConfig().gpsWaitingTimeout.secondsToMillis()
            if (it < trackingInaccessibleTime && hasNonStopActivities()) {
                return true
            }
        }
        return false
    }

    /**
     * Only coordinates and altitude are kept. The update time is recorded separately by
     * onLocationUpdated.
     */
    fun onLocationChanged(location: Location) {
        setLocationState(
            GeoJSONLocation(
                location.longitude,
                location.latitude,
                location.altitude
            )
        )
    }

    /**
     * Below Android 11 (API R) background starts are always allowed; from R on,
     * canStartFromBackground decides.
     */
    fun isBackgroundStartAllowed(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R || canStartFromBackground

    /**
     * Acts and returns true only when the value changes. Turning location on restarts the check
     * with the current activity's full window.
     */
    fun setLocationEnabled(isLocationEnabled: Boolean): Boolean {
        if (this.isLocationEnabled() != isLocationEnabled) {
            updateLocationProviderEnabled(isLocationEnabled)
            if (isLocationEnabled) {
                scheduleActivityCheck(null, currentActivity)
            }
            return true
        }
        return false
    }


    /**
     * Runs when a CHECK task fires. When no location arrived in the window, it opens an outage: it
     * posts TrackingEvent(false), records the time, and starts polling for stuck GPS. Nothing here
     * queues another CHECK, so the next one comes from onLocationUpdated or a scheduling caller.
     * While the outage stays open, scheduleActivityCheck returns without scheduling.
     */
    private fun onActivityCheck() {
        val checkTime = DeviceUtils.currentTimeMillis()
        if (isEmissionDue(checkTime)) {
            EventBus.getDefault().post(TrackingEvent(false, checkTime))
            outageStartTime = checkTime
            activityHistory.add(currentActivity)
            scheduleGpsCheck()
            notifyListeners("last_activity")
            setLastAliveState(DeviceUtils.currentTimeMillis())
        }
    }

    /**
     * True if the outage history holds any activity other than stop and unknown.
     */
    private fun hasNonStopActivities() = activityHistory
        .filter { it != ActivityType.stop }
        .filter { it != ActivityType.unknown }
        .isNotEmpty()

    /**
     * Listeners run synchronously on the caller's thread, in the order the copy-on-write set
     * iterates them.
     */
    private fun notifyListeners(key: String) = listeners.forEach { it.onStateChanged(this, key) }

    /**
     * All work happens in the background coroutine, so in-memory fields are still unchanged when
     * this returns. clearState resets only some fields; others, such as location and
     * lastLocationUpdateTime, keep their in-memory values. last_checked_time appears in both
     * stateKeys and timestampKeys.
     */
    fun dropState() {
        Scopes.launchOnDefault {
            clearState()
            dataStore.removeKeys(flagKeys)
            dataStore.removeKeys(batteryKeys)
            dataStore.removeKeys(stateKeys)
            dataStore.removeKeys(timestampKeys)
        }
    }

    /**
     * Setting sessionStart to -1 makes isStartPending false for any non-negative last update,
     * because that update cannot be less than -1. Both scheduled checks are dropped.
     */
    fun resetState() {
        updateSessionStart(-1L)
        setChargingState(false)
        setLowBatteryState(false)
        timedScheduler.cancel(TaskType.CHECK)
        timedScheduler.cancel(TaskType.CHECK_FOR_STUCK_GPS)
    }

    fun scheduleStateCheck() = scheduleActivityCheck(null, currentActivity)

    fun getCurrentActivity(): ActivityType = currentActivity

    fun removeListener(listener: StateListener): Boolean = listeners.remove(listener)

    fun getConfigId(): String? = currentConfigId

    fun getLastAliveTime(): Long = lastAlive

    fun getLastLocationUpdate(): Long = lastLocationUpdateTime

    fun getLastSyncTimeValue(): Long = lastSyncTime

    fun setActivityEnabledState(enabled: Boolean) {
        activityEnabled = enabled
        notifyListeners("activity_enabled")
        Scopes.launchOnDefault {
            dataStore.putBoolean("activity_enabled", enabled)
        }
    }

    /**
     * Checks run in a fixed order and the first failing one gives the reason. Example: tracking
     * off with permission also missing yields NOT_TRACKING.
     */
    fun getCurrentLocationResult(): Either<Location, OutageReason> {
        val currentLocation = getLocation()
        return when {
            isNotTracking() -> {
                Either.failure(OutageReason.NOT_TRACKING)
            }
            !isLocationPermissionState() -> {
                Either.failure(OutageReason.MISSING_LOCATION_PERMISSION)
            }
            !isActivityPermitted() -> {
                Either.failure(OutageReason.MISSING_ACTIVITY_PERMISSION)
            }
            !isLocationEnabled() -> {
                Either.failure(OutageReason.LOCATION_SERVICE_DISABLED)
            }
            currentLocation == null && isStartPending() -> {
                Either.failure(OutageReason.START_HAS_NOT_FINISHED)
            }
            currentLocation == null -> {
                Either.failure(OutageReason.NO_GPS_SIGNAL)
            }
            else -> {
                // The Android Location is built with the last update time as its timestamp.
                Either.success(currentLocation.asAndroidLocation(getLastLocationUpdate()))
            }
        }
    }

    /**
     * DataStore is written only when the value actually changes, although the field is always
     * assigned.
     */
    fun setCanStartFromBackgroundState(canStart: Boolean) {
        val changed = canStart != canStartFromBackground
        canStartFromBackground = canStart
        if (changed) {
            Scopes.launchOnDefault {
                dataStore.putBoolean("can_start_from_background", canStart)
            }
        }
    }

    fun getLocation(): GeoJSONLocation? = location

    fun setChargingState(isCharging: Boolean) {
        this.charging = isCharging
        Scopes.launchOnDefault {
            writeFlag("is_battery_charging", isCharging)
        }
    }

    fun setCurrentConfigIdState(currentConfigId: String?) {
        this.currentConfigId = currentConfigId
        Scopes.launchOnDefault {
            dataStore.putString("current_config_id", currentConfigId)
        }
    }

    fun getStateStore(): NotificationState = stateStore

    fun allowMockLocations() {
        mockLocationsAllowed = true
    }

    fun isMockLocationsAllowed(): Boolean = mockLocationsAllowed

    fun setFirstStart(firstStart: Boolean) {
        this.firstStart = firstStart
    }

    fun getSessionStart() = sessionStart

    /**
     * Booleans are stored as 1 or 0 so that readFlag can use -1 to mean absent.
     */
    private fun writeFlag(key: String, value: Boolean) {
        dataStore.putInt(key, if (value) 1 else 0)
    }

    private fun readFlag(key: String): Boolean? {
        val rawValue = dataStore.getInt(key, -1)
        return if (rawValue == -1) null else rawValue == 1
    }

    /**
     * Does nothing during an outage. Otherwise it replaces the pending CHECK. unavailabilityPeriod
     * is the old activity's window, or the unknown activity's window when there is no old
     * activity. checkTimeout starts as the new activity's window.
     */
    private fun scheduleActivityCheck(oldActivity: ActivityType?, newActivity: ActivityType) {
        if (outageStartTime == null) {
            timedScheduler.cancel(TaskType.CHECK)

            val locationConfig = readLocationConfig()

            val unavailabilityPeriod = ((oldActivity?.let { locationConfig.intervalForStateSeconds(it) }
                ?: ActivityType.unknown.let { locationConfig.intervalForStateSeconds(it) }) + locationConfig.unavailabilityEmissionInterval).secondsToMillis()

            var checkTimeout =
                ((newActivity.let { locationConfig.intervalForStateSeconds(it) }) + locationConfig.unavailabilityEmissionInterval).secondsToMillis()

            // Used when no location has ever been recorded: the shorter of the two windows, for
            // example min(120000, 90000) = 90000 ms.
            val safeFirstInterval = checkTimeout.coerceAtMost(unavailabilityPeriod)

            // Without a previous activity the full interval of the new one is used
            if (oldActivity != null) {
                // Waits out what remains of the old window, clamped to between 0 and the new
                // window. Example: an old window of 90000 ms and a location 20000 ms ago gives
                // 70000, which lies inside [0, 120000], so 70000 is used.
                if (getLastLocationUpdate() != 0L) {
                    checkTimeout = (unavailabilityPeriod - (DeviceUtils.currentTimeMillis() -
                            getLastLocationUpdate())).coerceAtLeast(0)
                            .coerceAtMost(checkTimeout)
                } else {
                    checkTimeout = safeFirstInterval
                }
            }


            timedScheduler.schedule(checkRunnable, checkTimeout, TaskType.CHECK)
            setLastAliveState(DeviceUtils.currentTimeMillis())
        }
    }

    /**
     * Queues checkGpsStuck after gpsWaitingTimeout seconds as the CHECK_FOR_STUCK_GPS task, which
     * onLocationUpdated and resetState cancel.
     */
    private fun scheduleGpsCheck() =
        timedScheduler.schedule(
            Runnable { this.checkGpsStuck() },
            readLocationConfig().gpsWaitingTimeout.secondsToMillis(),
            taskType = TaskType.CHECK_FOR_STUCK_GPS
        )

    /**
     * Posts StuckGpsEvent once a moving activity has been seen, and then stops polling. Otherwise
     * it re-queues itself every gpsWaitingTimeout until an activity arrives or the task is
     * cancelled.
     */
    private fun checkGpsStuck() {
        if (hasNonStopActivities()) {
            EventBus.getDefault().post(StuckGpsEvent())
        } else {
            scheduleGpsCheck()
        }
        setLastAliveState(DeviceUtils.currentTimeMillis())
    }

    /**
     * Resolves the location config for the stored config id on every call, so config changes take
     * effect at the next scheduling.
     */
    private fun readLocationConfig() =
        configRepository.getConfig(getConfigId().orEmpty()).locationConfig

    /**
     * Restores the same defaults that the asyncInit fallbacks use for these fields. Notification
     * icons are set to -1.
     */
    private fun clearState() {
        isTracking = false
        backgroundLocationRequired = true
        lowBattery = false
        lastSyncTime = 0
        currentConfigId = null
        stopIntentTime = "1999-09-20T20:00:00.000Z"
        startIntentTime = "1999-09-20T20:00:00.000Z"
        whitelisted = false
        with(stateStore) {
            setTitle(null)
            setBody(null)
            setLargeIcon(-1)
            setSmallIcon(-1)
        }
    }

    /**
     * Key groups removed by dropState. Their entries match the keys the properties above read and
     * write.
     */
    companion object {
        private val batteryKeys = setOf("is_battery_charging", "is_low_battery")

        private val stateKeys = setOf(
            "last_location", "last_activity", "last_checked_time", "current_config_id",
            "last_stop_event_timestamp", "last_start_event_timestamp"
        )

        private val flagKeys = setOf(
            "is_tracking_on", "location_provider_enabled", "is_location_enabled",
            "activity_enabled", "can_start_from_background", "is_in_foreground"
        )

        private val timestampKeys =
            setOf("last_known_location_time", "last_sync_time", "last_checked_time")
    }
}
