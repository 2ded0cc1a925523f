/*
 * Queues sync triggers and runs them one at a time on the IO scope. enqueue appends a trigger and
 * schedules executeSync, and the syncing flag keeps a single run in flight. SUCCESS and IGNORED
 * move on to the next queued trigger, while FAILURE and NO_CONNECTION put the trigger back at the
 * head of the queue. After NO_CONNECTION a one-shot listener, a broadcast receiver before API 22
 * or a network callback otherwise, calls executeSync again once the network returns.
 */
package app.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import app.logging.Logger
import app.scheduling.Scheduler
import app.services.Scopes
import java.util.Deque
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean

internal class SyncService(
    private val context: Context,
    private val timedScheduler: Scheduler,
    private val taskFactory: DeviceStateSyncStepFactory
) : BroadcastReceiver(), SyncScheduler {

    companion object {
        private const val TAG = "SyncService"
    }

    /**
     * A concurrent deque because triggers are added by callers and removed from scheduler, IO and
     * connectivity callbacks.
     */
    private val pendingTriggers: Deque<SyncTrigger> = ConcurrentLinkedDeque()
    private var syncing: AtomicBoolean = AtomicBoolean(false)

    override fun enqueue(trigger: SyncTrigger) {
        Logger.d(TAG, "executing sync for trigger $trigger")
        pendingTriggers.addLast(trigger)
        timedScheduler.schedule(Runnable { executeSync() }, 0,
                Scheduler.TaskType.SYNC_SERVICE_SYNCHRONIZATION)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.d(TAG, "Received connectivity broadcast with extras " + intent?.extras)
        // A missing extra reads as false, so such a broadcast counts as a restored connection.
        val withoutNetwork = intent?.extras?.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)
        if (withoutNetwork == true) {
            Logger.i(TAG, "Network connection wasn't restored yet")
        } else {
            Logger.i(TAG, "Network connection was restored.")
            executeSync()
            // Unregistering makes the receiver one-shot; registerConnectivityRetry registers it
            // again on the next NO_CONNECTION.
            context?.unregisterReceiver(this)
        }
    }

    private fun executeSync() {
        Logger.i(TAG, "executeSync")
        // If a run is already in flight this call returns; the queued trigger is picked up when
        // that run ends with SUCCESS or IGNORED.
        if (!syncing.compareAndSet(false, true)) return
        // An empty queue must reset the flag, or every later call would return at the check above.
        val trigger = pendingTriggers.poll() ?: run {
            syncing.set(false)
            return
        }

        Scopes.launchOnIo {
            when (val result = taskFactory.create(trigger).execute()) {
                SyncResult.SUCCESS -> {
                    // The flag is cleared before recursing so the nested executeSync passes its
                    // compareAndSet.
                    syncing.set(false)
                    if (!pendingTriggers.isEmpty()) {
                        executeSync()
                    }
                }
                SyncResult.FAILURE, SyncResult.NO_CONNECTION -> {
                    syncing.set(false)
                    pendingTriggers.addFirst(trigger)

                    when (result) {
                        // A plain failure schedules no retry; the trigger stays queued until the
                        // next enqueue or connectivity event runs executeSync.
                        SyncResult.FAILURE -> noop()
                        else -> registerConnectivityRetry()
                    }
                }
                SyncResult.IGNORED -> {
                    syncing.set(false)
                    if (!pendingTriggers.isEmpty()) {
                        executeSync()
                    }
                }
            }
        }
    }

    private fun registerConnectivityRetry() {
        Logger.d(TAG, "Scheduling retry on reconnect")
        if (Build.VERSION.SDK_INT < 22) {
            // Below API 22, listen for the connectivity broadcast
            context
                .registerReceiver(
                        this,
                        IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                )
        } else {
            val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            connectivityManager.registerNetworkCallback(
                    NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                    object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            super.onAvailable(network)
                            Logger.d(TAG, "onAvailable")
                            executeSync()
                            connectivityManager.unregisterNetworkCallback(this)
                        }
                    }
            )
        }
    }

    private fun noop() { }
}
