/*
 * Runs SDK startup as a fixed sequence of suspending steps that share one account repository and
 * one network manager: auth token, push token, device registration, then permissions. Only the
 * auth token and permission steps decide the returned InitializationResult.
 */
package app.init

import android.content.Context
import app.config.AccountRepository
import app.permissions.PermissionFailure
import app.permissions.PermissionGranted
import app.permissions.PermissionsRequestStep
import app.service.SdkServiceState
import app.services.ServiceHub
import app.settings.SdkConfig
import app.logging.Logger
import network.AuthorizedNetworkManager
import network.GetAuthDataStep
import network.NoToken

internal class InitializationPipeline(
    applicationContext: Context,
    networkManager: AuthorizedNetworkManager,
    config: SdkConfig,
    sdkState: SdkServiceState,
    registersEventBus: Boolean,
    accountRepository: AccountRepository
) {

    private val accountValidator = GetAuthDataStep(config, networkManager, accountRepository)
    private val pushTokenRetriever = FetchPushTokenStep(accountRepository)
    private val registrationStep = DeviceRegistrationStep(
        applicationContext, networkManager,sdkState, config, accountRepository,
        ServiceHub.createOsApis()
    )
    private val permissionChecker =  PermissionsRequestStep(
        applicationContext, registersEventBus, sdkState.isBackgroundLocationRequiredState()
    )

    suspend fun executePipeline(): InitializationResult {
        Logger.i(TAG, "executing initialization pipeline")
        // Without a token the pipeline stops here, and none of the later steps run.
        if (accountValidator.fetchAuthToken() == NoToken) {
            return InitializationResult.INVALID_ACCOUNT
        }
        // Push token and registration outcomes are only logged, so a failure in either still lets
        // initialization succeed.
        Logger.d(TAG, "Push token retrieval result " + pushTokenRetriever.fetchPushToken())
        Logger.d(TAG, "Registration result is " + registrationStep.register())
        // The two branches cover every permission result, so SUCCESS means a token was obtained
        // and permissions were granted.
        return when (permissionChecker.requestPermissions()) {
            PermissionGranted -> InitializationResult.SUCCESS
            is PermissionFailure -> InitializationResult.MISSING_PERMISSIONS
        }
    }

    companion object {
        private const val TAG = "InitializationPipeline"
    }

}
