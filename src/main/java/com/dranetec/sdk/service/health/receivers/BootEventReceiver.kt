/*
 * Handles two system broadcasts. After boot it restarts tracking through the ServiceHub tracking
 * manager, but only when the account is registered and the stored service state says tracking was
 * on. A shutdown is instead posted as a sticky SystemEvent, so subscribers that register later
 * still receive it.
 */
package com.dranetec.sdk.service.health.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.greenrobot.eventbus.EventBus
import health.service.StartTrigger
import app.logging.Logger
import app.services.ServiceHub
import app.events.SystemEvent

/**
 * {@link android.content.BroadcastReceiver} which ignites start of dranetec sdk
 */
class BootEventReceiver : BroadcastReceiver() {

    companion object {
        private val TAG = BootEventReceiver::class.java.simpleName
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents with no action are ignored.
        val intentAction = intent.action ?: return

        if (Intent.ACTION_BOOT_COMPLETED == intentAction) {
            Logger.d(TAG, "Received L0 Boot event : $intentAction")
            val account = ServiceHub.account
            if (account.isRegistered()) {
                val sdkServiceState = ServiceHub.getOrCreateInstance(account).sdkServiceState
                if (sdkServiceState.isTrackingState()) {
                    Logger.i(TAG, "Restarting dranetec sdk after boot")
                    val sdk = ServiceHub.getOrCreateInstance(account).trackingManager
                    val extras = Bundle(1)
                    extras.putString("com.dranetec.sdk.service.EVENT_HINT_EXTRA", StartTrigger.BOOT.extra)
                    // last_active is attached only when the state is not in reboot and location is
                    // enabled; otherwise the extras carry just the boot trigger hint.
                    if (!sdkServiceState.isInRebootState() && sdkServiceState.isLocationEnabled()) {
                        extras.putLong("last_active", sdkServiceState.getLastAliveTime())
                    }
                    sdk.startService(intentAction, extras)
                }
            }
        } else if (Intent.ACTION_SHUTDOWN == intentAction) {
            Logger.d(TAG, "Received L0 Shutdown event : $intentAction")
            EventBus.getDefault().postSticky(SystemEvent(intentAction))
        }
    }
}
