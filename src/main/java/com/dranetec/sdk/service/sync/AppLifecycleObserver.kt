/*
 * Forwards process foreground and background transitions to SyncBroadcastReceiver as broadcasts.
 * The observer adds itself to the process lifecycle when constructed, so creating an instance is
 * enough to start forwarding. Each broadcast carries an action and the SyncTrigger ordinal as an
 * extra, which the receiver can map back to APP_START or APP_STOP.
 */
package com.dranetec.sdk.service.sync

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import app.logging.Logger
import app.services.Scopes
import app.sync.SyncTrigger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * [LifecycleObserver] that notifies [SyncBroadcastReceiver] when the app moves to foreground or background.
 */
class AppLifecycleObserver(private val context: Context) : LifecycleObserver {

    companion object {
        private val TAG = AppLifecycleObserver::class.java.simpleName
    }

    /**
     * When constructed on the main thread, the observer is added at once; from any other thread it
     * is added later on the main thread, as the lifecycle requires.
     */
    init {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        } else {
            Scopes.io.launch(Dispatchers.Main) {
                ProcessLifecycleOwner.get().lifecycle.addObserver(this@AppLifecycleObserver)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStartEvent() {
        Logger.i(TAG, "Got lifecycle event about transition to foreground")
        // The Intent names SyncBroadcastReceiver as its component, so it is delivered to that
        // receiver class.
        context.sendBroadcast(
            Intent(context, SyncBroadcastReceiver::class.java).apply {
                action = "com.dranetec.sdk.service.sync.APP_START"
                // The trigger travels as an enum ordinal, so reordering the SyncTrigger constants
                // changes what the receiver decodes.
                putExtra(
                    "com.dranetec.sdk.service.sync.SyncBroadcastReceiver.TRIGGER_ORDINAL_EXTRA",
                    SyncTrigger.APP_START.ordinal
                )
            }
        )
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStopEvent() {
        Logger.i(TAG, "Got lifecycle event about transition to background")
        // Same broadcast as on start, with the APP_STOP action and ordinal.
        context.sendBroadcast(
            Intent(context, SyncBroadcastReceiver::class.java).apply {
                action = "com.dranetec.sdk.service.sync.APP_STOP"
                putExtra(
                    "com.dranetec.sdk.service.sync.SyncBroadcastReceiver.TRIGGER_ORDINAL_EXTRA",
                    SyncTrigger.APP_STOP.ordinal
                )
            }
        )
    }
}
