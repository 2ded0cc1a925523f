/*
 * Turns Play services activity recognition into queued activity.change events, and tracking
 * changes into health events. start registers this object on the default EventBus. It also
 * subscribes to periodic activity updates and to enter transitions, each delivered through its own
 * broadcast PendingIntent. The subscriber methods take ActivityRecognitionEvent and
 * ActivityTransitionEvent from the bus, and both paths end in onActivity. onActivity maps the
 * detected type and queues an event only when SdkServiceState accepts the change. stop drops the
 * bus registration and both subscriptions.
 */
package app.tracking

import activityevents.ActivityRecognitionEvent
import activityevents.ActivityTransitionEvent
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.events.TrackingEvent
import app.logging.Logger
import app.settings.SdkConfig
import app.service.EventsQueue
import app.service.SdkService
import app.service.SdkServiceState
import app.services.DeviceUtils
import com.dranetec.sdk.models.ActivityType
import com.dranetec.sdk.models.EventFactory
import com.dranetec.sdk.service.activity.ActivityRecognitionBroadcastReceiver
import com.dranetec.sdk.service.activity.TransitionBroadcastReceiver
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.concurrent.TimeUnit

/**
 * Follows the device's activity through activity recognition and transitions, and queues the
 * activity changes and the outages that SdkServiceState reports.
 */
internal class TrackingService(
    private val context: Context,
    private val eventsQueue: EventsQueue,
    private val sdkServiceState: SdkServiceState,
    config: SdkConfig
) : SdkService {

    private val eventFactory = EventFactory()
    private val client = ActivityRecognition.getClient(context)
    /**
     * stop must hand the remove calls these same PendingIntents, so each is built once per
     * instance; request codes 1 and 2 keep the two apart.
     */
    private val recognitionIntent = broadcastIntent(ActivityRecognitionBroadcastReceiver::class.java, 1)
    private val transitionIntent = broadcastIntent(TransitionBroadcastReceiver::class.java, 2)

    // Play services fills the intents with results, so they must stay mutable from Android 12.
    private fun broadcastIntent(receiver: Class<*>, requestCode: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context, requestCode, Intent(context, receiver),
            PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )

    @SuppressLint("MissingPermission")
    override fun start() {
        // EventBus throws when a registered subscriber registers again, so a second start without
        // stop is tolerated here.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        // The transition API knows no on-foot activity, only walking and running.
        val transitions = (ACTIVITIES.keys - DetectedActivity.ON_FOOT).map {
            // One ENTER transition per remaining key: in vehicle, on bicycle, running, walking and
            // still.
            ActivityTransition.Builder()
                .setActivityType(it)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build()
        }
        // Neither task is awaited; a refused subscription only logs a warning later, and nothing
        // retries it.
        client.requestActivityUpdates(DETECTION_INTERVAL_MILLIS, recognitionIntent)
            .addOnFailureListener { Logger.warning(TAG, "Activity updates unavailable: $it") }
        client.requestActivityTransitionUpdates(ActivityTransitionRequest(transitions), transitionIntent)
            .addOnFailureListener { Logger.warning(TAG, "Activity transitions unavailable: $it") }
    }

    @SuppressLint("MissingPermission")
    override fun stop() {
        // Once unregistered, bus events still arriving from earlier broadcasts reach no handler
        // and queue nothing.
        EventBus.getDefault().unregister(this)
        client.removeActivityUpdates(recognitionIntent)
        client.removeActivityTransitionUpdates(transitionIntent)
    }

    /**
     * Types without a matching activity (tilting, unknown) leave the current activity as it is.
     */
    private fun onActivity(detectedType: Int) {
        // WALKING and ON_FOOT both map to walk, so switching between them hands changeActivity the
        // same value.
        val activity = ACTIVITIES[detectedType] ?: return
        // The event is queued only when changeActivity returns true, and it is stamped with the
        // device's current time, not the time of detection.
        if (sdkServiceState.changeActivity(activity)) {
            eventsQueue.sendEvents(listOf(eventFactory.getActivityEvent(activity, DeviceUtils.currentTimeMillis())))
        }
    }

    /**
     * Only the most probable activity is used; its confidence is not looked at.
     */
    @Subscribe
    fun onActivityRecognition(event: ActivityRecognitionEvent) =
        onActivity(event.result.mostProbableActivity.type)

    /**
     * Only entering an activity changes it; leaving one is followed by entering the next.
     */
    @Subscribe
    fun onActivityTransition(event: ActivityTransitionEvent) {
        if (event.event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
            onActivity(event.event.activityType)
        }
    }

    /**
     * An outage opens when no location came in time and closes with the next location.
     */
    @Subscribe
    fun onTrackingEvent(event: TrackingEvent) {
        // Example: isTracking false at time t queues outage.unavailable with hint
        // location.unavailable recorded at t; true queues resumption.available with hint
        // location.available.
        val healthEvent = if (event.isTracking) {
            eventFactory.getHealthEventForTime("resumption.available", "location.available", event.time)
        } else {
            eventFactory.getHealthEventForTime("outage.unavailable", "location.unavailable", event.time)
        }
        eventsQueue.sendEvents(listOf(healthEvent))
    }

    companion object {
        private const val TAG = "TrackingService"
        private val DETECTION_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(10)
        /**
         * Keys are DetectedActivity codes; a code missing here is ignored by onActivity, and the
         * keys also pick which transitions start requests.
         */
        private val ACTIVITIES = mapOf(
            DetectedActivity.IN_VEHICLE to ActivityType.drive,
            DetectedActivity.ON_BICYCLE to ActivityType.cycle,
            DetectedActivity.RUNNING to ActivityType.run,
            DetectedActivity.WALKING to ActivityType.walk,
            DetectedActivity.ON_FOOT to ActivityType.walk,
            DetectedActivity.STILL to ActivityType.stop
        )
    }
}
