/*
 * Runs device registration in order: fetch the push token, then register through
 * DeviceRegistrationStep, then schedule a delayed retry on the main thread if that fails. When no
 * token is available the pipeline stops without registering or retrying.
 */
package app.init

import android.content.Context
import android.os.Handler
import app.config.AccountRepository
import app.logging.Logger
import app.service.SdkServiceState
import app.services.ServiceHub
import app.settings.SdkConfig
import network.NetworkManager
import java.util.concurrent.TimeUnit

internal class RegistrationPipeline(
    private val context: Context,
    private val sdkServiceState: SdkServiceState,
    private val networkManager: NetworkManager,
    private val config: SdkConfig,
    private val accountRepository: AccountRepository,
    private val retrySeconds: Int
) {
    private fun scheduleRetry() {
        // Delay is retrySeconds in milliseconds, so a value of 30 posts after 30000 ms.
        Handler(context.mainLooper).postDelayed({
            retryRegistrationIfNeeded()
        }, TimeUnit.SECONDS.toMillis(retrySeconds.toLong()))
    }

    private fun retryRegistrationIfNeeded() {
        // The retry goes ahead only while isRegistered() is true. It passes retrySeconds * 2, so
        // 30 becomes 60.
        if (accountRepository.isRegistered()) {
            ServiceHub.getOrCreateInstance(accountRepository).trackingManager.registerDevice(retrySeconds * 2)
        }
    }

    suspend fun register() {
        if (FetchPushTokenStep(accountRepository).fetchPushToken() == PushTokenUnavailable) {
            return
        }
        val deviceRegistrationStep = DeviceRegistrationStep(context, networkManager, sdkServiceState, config, accountRepository, ServiceHub.createOsApis())
        val result = deviceRegistrationStep.register()
        // RegistrationSuccess only logs, and only a RegistrationFailure triggers a retry.
        if (result == RegistrationSuccess) {
            Logger.d(TAG, " Device was succesfully registered")
        } else if (result is RegistrationFailure) {
            Logger.d(TAG, "Failed to register ${result.error}. Retrying...")
            scheduleRetry()
        }
    }

    companion object {
        private const val TAG = "RegistrationPipeline"
    }
}
