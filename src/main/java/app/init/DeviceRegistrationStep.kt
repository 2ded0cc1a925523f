/*
 * Sends this device's info to the configured URL and suspends until the request settles, reporting
 * network success or failure as a RegistrationResult. The device info is gathered once, when the
 * step is built. Its hashCode is compared with the hash saved in AccountRepository after the last
 * successful call, so unchanged info skips the network.
 */
package app.init

import android.content.Context
import app.responses.DeviceRegistrationResponse
import com.dranetec.sdk.models.DeviceInfo
import app.services.OsApis
import app.settings.SdkConfig
import app.logging.Logger
import network.NetworkManager
import network.NetworkRequest
import app.config.AccountRepository
import app.service.SdkServiceState
import com.android.volley.Response
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class DeviceRegistrationStep(
    context: Context,
    private val networkManager: NetworkManager,
    sdkState: SdkServiceState,
    config: SdkConfig,
    private val accountRepository: AccountRepository,
    osApis: OsApis
) {

    private val deviceInfoUrl: String = config.deviceInfoUrlBase
    private val deviceInfo: DeviceInfo = DeviceInfo.getDeviceData(context, sdkState, osApis, accountRepository)

    suspend fun register(): RegistrationResult {
        Logger.i(TAG, "device registration on url $deviceInfoUrl")
        // Every branch resumes the continuation once: directly on a hash match or a null request,
        // otherwise from the Volley success or error listener.
        return suspendCoroutine { continuation ->
            val deviceHash = deviceInfo.hashCode()
            // Registration is skipped while the device info matches the last registered one.
            if (deviceHash == accountRepository.deviceHash) {
                continuation.resume(RegistrationSuccess)
            } else {
                val request = NetworkRequest.create(
                    TAG, deviceInfoUrl,
                    accountRepository.accountToken, deviceInfo,
                    Response.Listener<DeviceRegistrationResponse> {
                        Logger.i(TAG, "device registered")
                        // The hash is saved only on success, so a failed attempt is tried again on
                        // the next call.
                        accountRepository.deviceHash = deviceInfo.hashCode()
                        continuation.resume(RegistrationSuccess)
                    },
                    Response.ErrorListener { error ->
                        Logger.e(TAG, "device registration failed", error)
                        continuation.resume(RegistrationFailure(error))
                    }
                ) ?: run {
                    continuation.resume(
                        RegistrationFailure(
                            IllegalStateException(
                                "Can't create registration request"
                            )
                        )
                    )
                    // Leaves the lambda so that a missing request is never executed after the
                    // continuation has already resumed.
                    return@suspendCoroutine
                }
                networkManager.execute(request)
            }
        }
    }

    companion object {
        private const val TAG = "DeviceRegistrationStep"
    }
}
