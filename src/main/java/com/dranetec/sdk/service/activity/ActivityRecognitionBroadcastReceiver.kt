/*
 * Receives activity recognition broadcasts and reposts each result on the default EventBus as an
 * ActivityRecognitionEvent, so subscribers never read the Intent themselves. Intents that carry no
 * result are ignored.
 */
package com.dranetec.sdk.service.activity

import activityevents.ActivityRecognitionEvent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.greenrobot.eventbus.EventBus
import com.google.android.gms.location.ActivityRecognitionResult
import app.logging.Logger

/**
 * [BroadcastReceiver] for receiving recognized [DetectedActivity] from Google Play Services.
 */
class ActivityRecognitionBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ActivityRecognitionBroadcastReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Logger.i(TAG, "Received recognized activity event")
        if (ActivityRecognitionResult.hasResult(intent)) {
            // The !! relies on the hasResult check just above; a null result here would throw
            // instead of being skipped.
            val activityRecognitionResult = ActivityRecognitionResult.extractResult(intent)!!
            Logger.d(TAG, "Received L0 Activity Recognition result $activityRecognitionResult")
            EventBus.getDefault().post(ActivityRecognitionEvent(activityRecognitionResult))
        }
    }
}
