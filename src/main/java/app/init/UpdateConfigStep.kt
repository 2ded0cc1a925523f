/*
 * Downloads a JSON config from configUrl, parses it as both SyncConfig and LocationConfig, stores
 * and applies whichever parsed, and records the URL as the current config. fetchConfig suspends
 * until the network callback resumes it with true on a response or false on an error. Each call
 * increments attempts. Once attempts exceeds config.minAttempts, an error schedules another fetch
 * ten seconds later, which runs in an IO coroutine.
 */
package app.init

import app.config.ConfigRepository
import app.logging.Logger
import app.scheduling.Scheduler
import app.service.SdkServiceState
import app.services.Scopes
import app.services.ServiceHub
import app.settings.SdkConfig
import com.android.volley.VolleyError
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.dranetec.sdk.config.LocationConfig
import com.dranetec.sdk.config.SyncConfig
import network.NetworkRequest
import network.NetworkManager
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class UpdateConfigStep(
    private val networkManager: NetworkManager,
    private val config: SdkConfig,
    private val configUrl: String,
    private val settings: SdkServiceState,
    private val scheduler: Scheduler,
    private val configRepository: ConfigRepository
) {
    /**
     * Counts fetchConfig calls on this instance. Nothing here resets it, so after enough calls
     * every later error schedules a retry.
     */
    private var attempts: Int = 0

    private fun isConfigOutdated(): Boolean {
        // With minAttempts 2, the third call makes attempts 3, and because 2 < 3 its error
        // schedules a retry.
        return config.minAttempts < attempts;
    }

    private fun parseLocationConfig(response: JsonObject): LocationConfig? {
        // Parse errors are logged and turned into null, so one section can fail without losing the
        // other.
        return try {
            ServiceHub.gson.fromJson(response, LocationConfig::class.java)
        } catch (e: JsonSyntaxException) {
            Logger.e("UpdateConfigStep", "response: malformed json", e)
            null
        }
    }

    private fun parseSyncConfig(response: JsonObject): SyncConfig? {
        return try {
            ServiceHub.gson.fromJson(response, SyncConfig::class.java)
        } catch (e: JsonSyntaxException) {
            Logger.e("UpdateConfigStep", "response: malformed json", e)
            null
        }
    }

    /**
     * One Runnable instance, so every retry hands the scheduler the same task object.
     */
    private val retryTask = Runnable {
        retryUpdateConfig()
    }

    private fun retryUpdateConfig() {
        // The retry's Boolean result is dropped, and that call increments attempts again.
        Scopes.launchOnIo { fetchConfig() }
    }

    private fun scheduleRetry() {
        scheduler.schedule(retryTask, TimeUnit.SECONDS.toMillis(10), Scheduler.TaskType.NETWORK_RETRY)
    }

    suspend fun fetchConfig(): Boolean = suspendCoroutine { cont ->
        Logger.d("UpdateConfigStep", "Getting config from url $configUrl")
        val configRequest = NetworkRequest.createSyncDeviceRequest(
            "UpdateConfigStep",
            configUrl,
            { response: JsonObject ->
                Logger.d("UpdateConfigStep", "got config from the URL $configUrl")
                val syncConfig = parseSyncConfig(response)
                val locationConfig = parseLocationConfig(response)
                // The raw response is stored only if at least one section parsed.
                if (syncConfig != null || locationConfig != null) {
                    configRepository.addConfig(configUrl, response.toString(), syncConfig, locationConfig)
                }

                if (syncConfig != null) {
                    config.updateSyncConfig(syncConfig)
                }
                if (locationConfig != null) {
                    config.locationConfig = locationConfig
                }

                // Runs even when both parses fail, so any successful response marks the URL as
                // current.
                settings.setCurrentConfigIdState(configUrl)
                cont.resume(true)
            },
            { error: VolleyError ->
                Logger.w("UpdateConfigStep", "Cannot get config from url $configUrl")
                Logger.d("UpdateConfigStep", "Got network response code ${error.networkResponse?.statusCode}")
                // The continuation resumes before the retry is scheduled. The retry is a separate
                // later fetch, and this call has already returned false.
                cont.resume(false)
                if (isConfigOutdated()) {
                    scheduleRetry()
                }
            }
        )
        // Incremented before execute, so the error callback already counts this attempt.
        ++attempts
        networkManager.execute(configRequest)
    }
}
