/*
 * Holds the dependencies shared by every sync step so SyncService can build a new
 * DeviceStateSyncStep per trigger; create only adds the trigger.
 */
package app.sync

import app.settings.SdkConfig
import app.scheduling.Scheduler
import app.service.SdkServiceState
import com.google.gson.Gson
import network.AuthorizedNetworkManager

/**
 * Device sync worker factory
 */
internal class DeviceStateSyncStepFactory(
    private val networkManager: AuthorizedNetworkManager,
    private val config: SdkConfig,
    private val sdkServiceState: SdkServiceState,
    private val scheduler: Scheduler,
    private val gson: Gson
) {

    fun create(trigger: SyncTrigger) =
        DeviceStateSyncStep(networkManager, config, sdkServiceState, trigger, scheduler, gson)
}
