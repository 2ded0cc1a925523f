/*
 * Reposts each action as a sticky OtherHealthChangeEvent; an intent without an action posts
 * nothing.
 */
package com.dranetec.sdk.service.health.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.events.OtherHealthChangeEvent
import org.greenrobot.eventbus.EventBus

/**
 * Forwards other health broadcasts (package replaced) as a sticky OtherHealthChangeEvent, so the
 * health service still gets it when it registers later.
 */
class HTOtherHealthEventsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // A sticky post replaces the previous sticky OtherHealthChangeEvent, so only the latest
        // action waits for a late subscriber.
        EventBus.getDefault().postSticky(OtherHealthChangeEvent(action))
    }
}
