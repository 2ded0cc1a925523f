/*
 * Turns SDK lifecycle, battery, location-setting, permission and system signals into health events
 * for the events queue, and keeps a self-rescheduling sync running while started. start must come
 * first. It registers this object on the default EventBus and registers the receivers. It then
 * sends a start event, preceded by a kill event when a previous session is given, takes initial
 * foreground, charging, battery and location readings, and launches the sync loop with no delay.
 * The @Subscribe handlers then react to posted events. stop sends an outage event, unregisters and
 * cancels the HEALTHCHECK task that the sync loop uses.
 */
package health.service

import android.Manifest
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.settings.SdkConfig
import app.events.BatteryEvent
import app.events.ForegroundEvent
import app.events.LocationAvailabilityEvent
import app.events.LocationRestartEvent
import app.events.OtherHealthChangeEvent
import app.events.SystemEvent
import app.logging.Logger
import app.permissions.PermissionStatus
import app.permissions.isPermissionGranted
import app.scheduling.Scheduler
import app.scheduling.Scheduler.TaskType
import app.service.EventsQueue
import app.service.SdkServiceState
import app.services.DeviceUtils
import app.sync.SyncScheduler
import app.sync.SyncTrigger
import com.dranetec.sdk.models.Event
import com.dranetec.sdk.models.EventFactory
import com.dranetec.sdk.models.HealthData
import com.dranetec.sdk.service.health.receivers.RegistrationManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.concurrent.TimeUnit

/**
 * Reports SDK health events and keeps a periodic sync scheduled while tracking.
 */
internal class HealthService(
    private val context: Context,
    private val mConfig: SdkConfig,
    private val eventsQueue: EventsQueue,
    private val sdkState: SdkServiceState,
    private val mRegistrationManager: RegistrationManager,
    private val scheduler: Scheduler,
    private val syncService: SyncScheduler,
) {

    /**
     * Shared by every handler to build the health events passed to eventsQueue.
     */
    private val eventFactory = EventFactory()

    /**
     * True only for the power-save-mode broadcast action; onBatteryEvent uses it to pick its
     * power-saving reason.
     */
    private fun isPowerSaveModeAction(action: String): Boolean = PowerManager.ACTION_POWER_SAVE_MODE_CHANGED == action

    /**
     * On Android R and above, reads the latest recorded exit of this package and maps its reason
     * to a kill key. On older releases, or when no record exists, the time is null, and start then
     * falls back to the previous session's last-active time.
     */
    private fun getKillReasonAndTime(): Pair<String, Long?> {
        val killReason: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val packageName = context.packageName
            // Passing pid 0 and maxNum 1 asks for the single most recent exit record of any
            // process of this package; firstOrNull yields null when none is recorded, which falls
            // to the else branch.
            val applicationExitInfoList = am.getHistoricalProcessExitReasons(packageName, 0, 1)
            val mostRecentExitReason = applicationExitInfoList.firstOrNull()
            // Example: an ANR record maps to "sdk.killed.anr", while Java crashes, native crashes
            // and died dependencies all share "sdk.killed.crash".
            killReason = when (mostRecentExitReason?.reason) {
                ApplicationExitInfo.REASON_ANR -> "sdk.killed.anr"
                ApplicationExitInfo.REASON_CRASH -> "sdk.killed.crash"
                ApplicationExitInfo.REASON_CRASH_NATIVE -> "sdk.killed.crash"
                ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "sdk.killed.crash"
                ApplicationExitInfo.REASON_LOW_MEMORY -> "sdk.killed.by_low_memory"
                ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "sdk.killed.excessive_resource_usage"
                ApplicationExitInfo.REASON_USER_REQUESTED, ApplicationExitInfo.REASON_USER_STOPPED -> "sdk.killed.by_user"
                ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "sdk.killed.by_permissions.location"
                ApplicationExitInfo.REASON_OTHER -> {

                    Logger.log(
                        TAG,
                        "Got meaningless exit reason ${mostRecentExitReason?.description}"
                    )
                    // Besides logging, this branch clears the whitelisted flag in the stored
                    // state; every other reason leaves that flag untouched.
                    sdkState.setWhitelistedState(false)
                    "sdk.killed"
                }
                else -> "sdk.killed"
            }

            return Pair(killReason, mostRecentExitReason?.timestamp)
        } else {
            return Pair("sdk.killed", null)
        }
    }

    // triggers a sync and reschedules itself
    private val syncRunnable = Runnable {
        // The trigger and the interval below each read the low-battery flag, so a sync queued on
        // low battery also schedules its next run with the low-battery interval unless the flag
        // changes between the two reads.
        val trigger = if (sdkState.isLowBatteryState()) {
            SyncTrigger.PERIODIC_WHILE_TRACKING_ON_LOW_BATTERY
        } else {
            SyncTrigger.PERIODIC_WHILE_TRACKING
        }

        Logger.log(TAG, "Kicking off sync step for trigger $trigger")
        syncService.enqueue(trigger)

        val seconds = if (sdkState.isLowBatteryState()) {
            mConfig.syncConfig.syncWhileTrackingIntervalOnLowBattery
        } else {
            mConfig.syncConfig.syncWhileTrackingInterval
        }

        // Interval settings are in seconds; for example, a setting of 300 schedules the next run
        // 300000 ms later. The loop continues until stop cancels the HEALTHCHECK task.
        scheduleSync(TimeUnit.SECONDS.toMillis(seconds))
    }

    /**
     * Foreground means the process lifecycle is at least STARTED; anything below that counts as
     * background.
     */
    private fun isInBackground() =
        !(ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))

    /**
     * Set once in start and read by onVisibilityTransition; stop does not reset it.
     */
    private var backgroundLocationDenied = false

    /**
     * Builds a fresh PermissionStatus from the stored state and the context, reports a permission
     * mismatch as a health event, then syncs the stored state.
     */
    private fun handleForegroundState() {
        val permissionStatus = PermissionStatus(sdkState, context)
        Logger.log("HealthService", "Running in foreground ${permissionStatus.isAppForeground}")

        // Checked before syncSdkState so that the event reflects the difference seen at this call.
        if (permissionStatus.hasPermissionMismatch()) {
            Logger.log(
                "HealthService",
                "Recognized L0 permission change event"
            )
            eventsQueue.sendEvents(
                listOf(
                    eventFactory.getHealthEvent(
                        permissionStatus.getResumptionStatus(),
                        permissionStatus.getPermissionStatusKey()
                    )
                )
            )
        }

        permissionStatus.syncSdkState()
        // Checked again after the sync. When a mismatch remains, the posted event reaches
        // onLocationSettingsChangedEvent on this registered instance, which re-reads the location
        // setting itself.
        if (permissionStatus.hasPermissionMismatch()) {
            EventBus.getDefault()
                .post(
                    LocationProviderChangeEvent(
                        if (permissionStatus.fineLocationGranted)
                            "LOCATION_PRODIVER_ENABLED"
                        else
                            "LOCATION_PROVIDER_DISABLED"
                    )
                )
        }
    }

    /**
     * Every run of syncRunnable is scheduled here, and stop cancels it through the same
     * HEALTHCHECK task type.
     */
    private fun scheduleSync(inDuration: Long) {
        Logger.log(TAG, "Scheduling sync with delay $inDuration")
        scheduler.schedule(syncRunnable, inDuration, TaskType.HEALTHCHECK)
    }

    /**
     * Queues events only for readings that differ from the stored state and stores each new value
     * as it goes; when nothing changed, the empty list is still passed to sendEvents.
     */
    private fun sendBatteryStatusEvents() {
        val batteryStatusEvents = ArrayList<Event>(3)

        // charging state
        val powerSource = DeviceUtils.getPowerSource(context)
        // A power source of 0 skips the charging check; 1 counts as charging and any other value
        // as not charging. Example: stored not charging plus a reading of 1 queues
        // "battery.charging" and stores true.
        if (powerSource != 0) {
            val isCharging = powerSource == 1
            // The event is queued and the charging state stored only when isCharging differs from
            // the stored charging state.
            if (sdkState.isChargingState() != isCharging) {
                val reason = if (isCharging) "battery.charging" else "battery.discharging"
                val batteryEvent =
                    eventFactory.getHealthEvent("status.update", reason)

                batteryStatusEvents.add(batteryEvent)
                sdkState.setChargingState(isCharging)
            }
        }

        // battery status
        val batteryStatus = DeviceUtils.getBatteryStatus(context)
        // Same pattern for the battery level: 0 skips it, 1 means low and anything else means
        // normal.
        if (batteryStatus != 0) {
            val isLowBatteryState = (batteryStatus == 1)
            if (isLowBatteryState != sdkState.isLowBatteryState()) {
                val reason = if (isLowBatteryState) "battery.low" else "battery.back_to_normal"
                val batteryEvent =
                    eventFactory.getHealthEvent("status.update", reason)
                batteryStatusEvents.add(batteryEvent)
                sdkState.setLowBatteryState(isLowBatteryState)
            }
        }

        eventsQueue.sendEvents(batteryStatusEvents)
    }

    /**
     * Returns early when already started, so a second call neither registers this object with
     * EventBus again, which rejects duplicate registration, nor sends another start event.
     */
    fun start(
        startEvent: StartEvent
    ) {
        if (started) {
            return
        }
        Logger.log(TAG, "started health service with $startEvent")
        //Check if the device runs on Android R or above and if the app is in the background and whether it has the background location permission
        backgroundLocationDenied = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isInBackground() && !context.isPermissionGranted(
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
        // Registration comes before any event is sent, so sticky shutdown and health-change events
        // posted earlier are delivered to the handlers below.
        EventBus.getDefault().register(this)
        mRegistrationManager.registerReceivers()
        // The returned session start time stamps whichever start event is chosen below.
        val sessionStartTime = sdkState.updateSessionStartTime()
        // The trigger selects the start event's category and reason; INIT and any other trigger
        // report "sdk.restarted.by_user".
        val startEventForTime = when (startEvent.startTrigger) {
            StartTrigger.BOOT -> eventFactory.getHealthEventForTime(
                "resumption.software",
                "sdk.restarted.by_os_reboot",
                sessionStartTime
            )
            StartTrigger.SDK_API -> {
                eventFactory.getHealthEventForTime(
                    "resumption.started",
                    "tracking.resumed",
                    sessionStartTime
                )
            }
            StartTrigger.PUSH -> eventFactory.getHealthEventForTime(
                "resumption.started",
                "push.start",
                sessionStartTime
            )
            StartTrigger.SYNC -> eventFactory.getHealthEventForTime(
                "resumption.started",
                "settings.start",
                sessionStartTime
            )
            else -> eventFactory.getHealthEventForTime(
                "resumption.software",
                "sdk.restarted.by_user",
                sessionStartTime
            )
        }
        // With a previous session, a kill event is sent ahead of the start event. Its time comes
        // from the exit record when one exists and from the previous session's lastActive
        // otherwise. Without a previous session, only the start event is sent.
        val startEvents = startEvent.previousSessionState?.let { previousSessionState ->
            Logger.log(
                TAG,
                "received L0 service restarted event for last active ${previousSessionState.lastActive}"
            )
            val (sdkKillReason, sdkKillReasonTime) = getKillReasonAndTime()
            val sdkKillEvent = eventFactory.getHealthEventForTime(
                "outage.software",
                sdkKillReason,
                sdkKillReasonTime ?: previousSessionState.lastActive
            )
            listOf(sdkKillEvent, startEventForTime)
        } ?: listOf(startEventForTime)
        eventsQueue.sendEvents(startEvents)
        // Set only after the start events are queued; stop checks this flag to decide whether to
        // send an outage event and unregister.
        started = true
        handleForegroundState()
        sdkState.setLastAliveState(DeviceUtils.currentTimeMillis())
        // Called directly with null to record the current location setting; an event is sent only
        // if setLocationEnabled reports a change.
        onLocationSettingsChangedEvent(null)
        sendBatteryStatusEvents()
        // A zero delay runs the first sync as soon as the scheduler allows, and syncRunnable then
        // reschedules itself.
        scheduleSync(0L)
    }

    /**
     * The outage event and unregistration happen only when started, but the HEALTHCHECK task is
     * cancelled on every call.
     */
    fun stop(reason: String?) {
        Logger.debug(TAG, "stopping health service")

        if (started) {
            eventsQueue.sendEvents(
                listOf(
                    eventFactory.getHealthEvent(
                        "outage.stopped",
                        reason
                    )
                )
            )
            started = false
            EventBus.getDefault().unregister(this)
            mRegistrationManager.unregisterReceivers()
        }
        scheduler.cancel(TaskType.HEALTHCHECK)
    }

    private var started = false

    /**
     * While tracking, sends one status.update for every battery event, with the reason taken from
     * BatteryEvent.HINTS unless a branch below replaces it; no comparison with the stored state
     * happens here.
     */
    @Subscribe
    fun onBatteryEvent(batteryEvent: BatteryEvent) {
        val eventAction = batteryEvent.eventType

        Logger.log(
            TAG,
            "Received battery event in health service : $eventAction"
        )

        if (sdkState.isNotTracking()) {
            return
        }


        var reason: String? = BatteryEvent.HINTS[eventAction]
        when (eventAction) {
            // Plug changes store the charging flag and re-read the low-battery status. On
            // disconnect, the reason becomes the low or okay hint for that fresh status, so
            // unplugging at low battery reports the ACTION_BATTERY_LOW hint.
            Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED -> {
                val isCharging = (eventAction == Intent.ACTION_POWER_CONNECTED)
                sdkState.setChargingState(isCharging)
                val isLowPower = (DeviceUtils.getBatteryStatus(context) == 1)

                sdkState.setLowBatteryState(isLowPower)
                reason = if (eventAction == Intent.ACTION_POWER_DISCONNECTED) {
                    if (sdkState.isLowBatteryState()) BatteryEvent.HINTS[Intent.ACTION_BATTERY_LOW] else BatteryEvent.HINTS[Intent.ACTION_BATTERY_OKAY]
                } else {
                    BatteryEvent.HINTS[eventAction]
                }
            }
            Intent.ACTION_BATTERY_LOW -> {
                sdkState.setLowBatteryState(true)
            }
            Intent.ACTION_BATTERY_OKAY -> {
                sdkState.setLowBatteryState(false)
            }
            else -> {
                // Other actions keep their HINTS entry, which may be null. The exception is the
                // power-save change, whose reason becomes battery.power_saving_mode_enabled or
                // battery.power_saving_mode_disabled from the current setting.
                if (isPowerSaveModeAction(eventAction)) {
                    val enabled = if (DeviceUtils.isPowerSaveOn(context)) "enabled" else "disabled"
                    reason = String.format("battery.power_saving_mode_%s", enabled)
                }
            }
        }
        eventsQueue.sendEvents(
            listOf(
                eventFactory.getHealthEvent(
                    "status.update",
                    reason
                )
            )
        )
    }

    /**
     * Ignores its argument, which is null when start calls it, and re-reads the location setting.
     * An enabled or disabled event is sent only when setLocationEnabled returns true.
     */
    @Subscribe
    fun onLocationSettingsChangedEvent(locationProviderChangeEvent: LocationProviderChangeEvent?) {
        Logger.log(
            TAG,
            "Received Location settings change event in health service"
        )
        val isLocationEnabled = DeviceUtils.isLocationEnabled(context)
        if (sdkState.setLocationEnabled(isLocationEnabled)) {
            val event = if (isLocationEnabled) {
                Logger.log(TAG, "Received L0 location provider enabled event")
                eventFactory.getHealthEvent(
                    "resumption.granted",
                    "location.enabled"
                )
            } else {
                Logger.log(TAG, "Received L0 location provider disabled event")
                eventFactory.getHealthEvent(
                    "outage.disabled",
                    "location.disabled"
                )
            }
            eventsQueue.sendEvents(listOf(event))
        }
    }

    /**
     * Only logs availability changes; no event is queued.
     */
    @Subscribe
    fun onLocationAvailability(locationEvent: LocationAvailabilityEvent) {
        if (locationEvent.isAvailable)
            Logger.log(TAG, "L0 location available on ${locationEvent.source}")
        else
            Logger.log(TAG, "L0 location unavailable on ${locationEvent.source}")
    }

    /**
     * Sticky, so a shutdown event posted before registration is delivered on register. When not
     * tracking, the method returns before removing the sticky event, which therefore stays for
     * later registrations.
     */
    @Subscribe(sticky = true)
    fun onOsShutdownEvent(osShutdownEvent: SystemEvent) {
        Logger.log(TAG, "Received bootEvent event in health service : ${osShutdownEvent.eventType}")

        if (sdkState.isNotTracking())
            return

        eventsQueue.sendEvents(
            listOf(
                eventFactory.getHealthEvent(
                    "outage.software",
                    "sdk.killed.by_os_reboot"
                )
            )
        )

        EventBus.getDefault().removeStickyEvent(osShutdownEvent)
        // Flags a reboot in the stored state after queueing the outage event.
        sdkState.setInRebootState(true)
    }

    /**
     * Also sticky; it sends a status update only when HealthData.HINT_FOR_ACTIONS has an entry for
     * the event type, but once tracking it removes the sticky event either way.
     */
    @Subscribe(sticky = true)
    fun onOtherHealthChangeEvent(otherHealthChangeEvent: OtherHealthChangeEvent) {
        Logger.log(TAG, "Received other health change event in health service :${otherHealthChangeEvent.eventType}")

        if (sdkState.isNotTracking())
            return

        HealthData.HINT_FOR_ACTIONS[otherHealthChangeEvent.eventType]?.let { healthMessage ->
            eventsQueue.sendEvents(
                listOf(
                    eventFactory.getHealthEvent(
                        "status.update",
                        healthMessage
                    )
                )
            )
        }

        EventBus.getDefault().removeStickyEvent(otherHealthChangeEvent)
    }

    // ForegroundEvent isn't sticky.
    // If tracking starts while in the background and exit never happens,
    // the user will NOT get an outage message
    @Subscribe
    fun onVisibilityTransition(visibilityTransitionEvent: ForegroundEvent) {
        Logger.log(TAG, "On visibility transition: visible = ${visibilityTransitionEvent.isVisible}")
        // Acts only when start found background location missing on Android R or above and the
        // permission is still not granted. Becoming visible reports the in-use permission as
        // granted; going to the background reports an outage.
        if (backgroundLocationDenied && !context.isPermissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            eventsQueue.sendEvents(
                listOf(
                    if (visibilityTransitionEvent.isVisible) {
                        eventFactory.getHealthEvent(
                            "resumption.granted",
                            "location.permission_granted_when_in_use"
                        )
                    } else {
                        eventFactory.getHealthEvent(
                            "outage.denied",
                            "location.permission_when_in_use_background"
                        )
                    }

                )
            )
        }
    }

    /**
     * Queues a restart-required outage on every event, without checking whether tracking is on.
     */
    @Subscribe
    fun onLocationRestart(restartEvent: LocationRestartEvent) {
        eventsQueue.sendEvents(
            listOf(
                    eventFactory.getHealthEvent(
                        "outage.software",
                        "restart.required"
                    )
            )
        )
    }

    companion object {
        private const val TAG = "HealthService"
    }
}
