/*
 * Runs one device-settings sync for a single trigger and reports the outcome as a SyncResult.
 * execute first checks the sync configuration for that trigger, then builds a request whose
 * success and error callbacks resume the suspended caller. The request is not sent at once: it is
 * scheduled as a SYNC task, delayed until the debounce interval since the last successful sync has
 * passed.
 */
package app.sync

import app.settings.SdkConfig
import app.logging.Logger
import app.scheduling.Scheduler
import app.service.SdkServiceState
import app.services.DeviceUtils
import com.android.volley.NoConnectionError
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dranetec.sdk.RemoteCommand
import com.dranetec.sdk.config.SyncConfig
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max
import network.AuthorizedNetworkManager
import network.NetworkRequest

internal class DeviceStateSyncStep(
    private val networkManager: AuthorizedNetworkManager,
    private val config: SdkConfig,
    private val sdkServiceState: SdkServiceState,
    private val trigger: SyncTrigger,
    private val scheduler: Scheduler,
    private val gson: Gson
) {

    private val settingsUrl = config.settingsUrl

    companion object {
        const val TAG: String = "DeviceStateSyncStep"
    }

    /**
     * APP_CALL is never ignored, and the periodic triggers depend only on their own flag, not on
     * autoSyncIsEnabled. Example: GET_INSTANCE with shouldSyncOnGetInstanceCall true but
     * autoSyncIsEnabled false is ignored.
     */
    private fun isIgnored(
        trigger: SyncTrigger,
        config: SyncConfig
    ): Boolean = when (trigger) {
        SyncTrigger.GET_INSTANCE -> !(config.shouldSyncOnGetInstanceCall && config.autoSyncIsEnabled)
        SyncTrigger.APP_START, SyncTrigger.APP_STOP -> !(config.shouldSyncOnApplicationInit && config.autoSyncIsEnabled)
        SyncTrigger.APP_CALL -> false
        SyncTrigger.PERIODIC_WHILE_TRACKING -> !config.shouldSyncWhileTracking
        SyncTrigger.PERIODIC_WHILE_TRACKING_ON_LOW_BATTERY -> !config.shouldSyncWhileTrackingOnLowBattery
    }

    /**
     * Example: last sync at 10000 ms, debounce of 30 s and now at 25000 ms give a 15000 ms delay;
     * at 50000 ms the result is clamped to 0.
     */
    private fun computeDebounceMillis() : Long {
        val nextSyncTimeoutMillis = sdkServiceState.getLastSyncTimeValue() +
            TimeUnit.SECONDS.toMillis(config.syncConfig.syncDebounceInterval)

        return max(0L, nextSyncTimeoutMillis - DeviceUtils.currentTimeMillis())
    }

    suspend fun execute() = suspendCoroutine<SyncResult> { continuation ->
        Logger.d(TAG, "Executing sync")
        val syncConfig = config.syncConfig

        if (isIgnored(trigger, syncConfig)) {
            Logger.d(TAG, "Ignoring trigger $trigger")
            // An ignored trigger resumes at once and sends no request.
            return@suspendCoroutine continuation.resume(SyncResult.IGNORED)
        }

        val request = NetworkRequest.createSyncDeviceRequest(
            TAG,
            settingsUrl,
            { response ->
                Logger.d(TAG, "device sync step succeeded for trigger $trigger")
                // Malformed JSON leaves remoteCommand null: nothing runs, yet the step still
                // counts as a success.
                val remoteCommand = try {
                    gson.fromJson(response, RemoteCommand::class.java)
                } catch (e: JsonSyntaxException) {
                    Logger.w(TAG, "response: malformed json", e)
                    null
                }
                remoteCommand?.apply {
                    eventHintPrefix = "settings."
                    executeCommand()
                }
                // Only success records the sync time, so failures do not push back the next
                // debounced attempt.
                sdkServiceState.setLastSyncTimeState(DeviceUtils.currentTimeMillis())
                continuation.resume(SyncResult.SUCCESS)
            },
            { error ->
                Logger.e(TAG, "device sync step failed  for trigger $trigger")

                error?.networkResponse?.let {
                    Logger.d(TAG, "Got network response code for sync request ${it.statusCode}")
                }
                // NoConnectionError is reported apart so SyncService can wait for connectivity
                // instead of treating it as a plain failure.
                continuation.resume(
                    if (error is NoConnectionError) SyncResult.NO_CONNECTION else SyncResult.FAILURE
                )
            })

        // Any SYNC task still waiting is cancelled before the new one is scheduled.
        scheduler.cancel(Scheduler.TaskType.SYNC)
        scheduler.schedule(
            Runnable { networkManager.execute(request) },
            computeDebounceMillis(),
            Scheduler.TaskType.SYNC
        )
    }
}
