/*
 * Turns each broadcast into a BatteryEvent that carries only its action; extras are dropped, and
 * an intent without an action posts nothing.
 */
package com.dranetec.sdk.service.health.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.events.BatteryEvent
import org.greenrobot.eventbus.EventBus

/**
 * Forwards power, battery level and power saving broadcasts to the health service as BatteryEvent.
 */
class BatteryEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // A plain post, so subscribers not registered at this moment miss it.
        EventBus.getDefault().post(BatteryEvent(action))
    }
}
