/*
 * Receives activity transition broadcasts and posts one ActivityTransitionEvent on the default
 * EventBus for each transition in the result, in the order the result lists them. Intents without
 * a result, or whose extracted result is null, post nothing.
 */
package com.dranetec.sdk.service.activity

import activityevents.ActivityTransitionEvent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.greenrobot.eventbus.EventBus
import app.logging.Logger
import com.google.android.gms.location.ActivityTransitionResult

/**
 * [BroadcastReceiver] for receiving activity transition from Google Play Services.
 */
class TransitionBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "TransitionBroadcastReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Logger.i(TAG, "Received activity transition intent $intent")
        if (ActivityTransitionResult.hasResult(intent)) {
            val result = ActivityTransitionResult.extractResult(intent)
            if (result != null) {
                // A result holding several transitions leads to several separate posts; an empty
                // list posts nothing.
                result.transitionEvents.forEach { event ->
                    Logger.d(TAG, "Processing L0 activity transition event $event")
                    EventBus.getDefault().post(ActivityTransitionEvent(event))
                }
            }
        }
    }
}
