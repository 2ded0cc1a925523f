/*
 * Handles sync broadcasts whose trigger is passed as a SyncTrigger ordinal in an int extra. It
 * ignores broadcasts with a bad ordinal or an invalid account. For APP_STOP, it holds the
 * broadcast open with goAsync and runs a device-state sync step on the default dispatcher. The
 * step is retried once on failure and the whole run is capped at 50 seconds. Every other trigger
 * instead asks the tracking manager to handle "app_init" on the receiving thread.
 */
package com.dranetec.sdk.service.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.logging.Logger
import app.services.Scopes
import app.services.ServiceHub
import app.sync.DeviceStateSyncStep
import app.sync.SyncResult
import app.sync.SyncTrigger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

internal class SyncBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.log("SyncBroadcastReceiver", "Received sync broadcast ${intent}")
        // A missing intent or extra gives -1, which the range check below rejects. With three
        // triggers, the ordinals 0 to 2 pass and 3 is skipped.
        val triggerOrdinal = intent?.getIntExtra(TRIGGER_ORDINAL_EXTRA, -1) ?: -1
        if (triggerOrdinal < 0 || SyncTrigger.values().size <= triggerOrdinal) {
            Logger.log("SyncBroadcastReceiver", "No valid trigger specified. Skipping intent $intent")
            return
        }

        val accountRepository = ServiceHub.account
        // An invalid account returns without logging anything.
        if (accountRepository.isValid) {
            val trigger = SyncTrigger.values()[triggerOrdinal];
            when (trigger) {
                SyncTrigger.APP_STOP -> {
                    // Keep the broadcast pending until the sync has finished
                    val result = goAsync()
                    Scopes.launchOnDefault {
                        try {
                            // The 50-second limit covers the first run and any retry together. On
                            // expiry, withTimeout throws TimeoutCancellationException, and the
                            // finally block still runs.
                            withTimeout(TimeUnit.SECONDS.toMillis(50)) {
                                val components = ServiceHub.getOrCreateInstance(accountRepository)
                                val syncStep =
                                    components.syncSteps.create(SyncTrigger.APP_STOP)

                                when (syncStep.execute()) {
                                    SyncResult.SUCCESS -> Logger.log(
                                        "SyncBroadcastReceiver",
                                        "DeviceSyncStep completed "
                                    )

                                    SyncResult.IGNORED -> Logger.log(
                                        "SyncBroadcastReceiver",
                                        "DeviceSyncStep completed "
                                    )

                                    // FAILURE and NO_CONNECTION both get exactly one retry;
                                    // SUCCESS and IGNORED only log.
                                    SyncResult.FAILURE -> retry(syncStep)
                                    SyncResult.NO_CONNECTION -> retry(syncStep)
                                }
                            }
                        } finally {
                            Logger.log("SyncBroadcastReceiver", "Releasing lock")
                            // This is the finally block, so it runs on every exit from the try,
                            // whether success, exception or timeout, and releases the pending
                            // broadcast.
                            result?.finish()
                        }

                    }
                }

                else -> {
                    // The components are obtained for the account and the fixed reason "app_init"
                    // is passed, whatever the actual trigger was.
                    val components = ServiceHub.getOrCreateInstance(accountRepository)
                    components.trackingManager.handleTrigger("app_init")
                }
            }
        }
    }

    /**
     * Waits one second, executes the same step once more and only logs the outcome; no further
     * attempt follows.
     */
    private suspend fun retry(syncStep: DeviceStateSyncStep) {
        delay(1000)
        val retry = syncStep.execute()
        Logger.log("SyncBroadcastReceiver", "Sync retry result is $retry.")
    }

    companion object {
        private const val TRIGGER_ORDINAL_EXTRA =
            "com.dranetec.sdk.service.sync.SyncBroadcastReceiver.TRIGGER_ORDINAL_EXTRA"
    }
}
