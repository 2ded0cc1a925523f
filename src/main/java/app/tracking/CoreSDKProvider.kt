/*
 * Fronts the SDK's tracking service for one account: it turns public calls into service start,
 * restart and stop intents, device registration, config fetches and sync jobs. Tracking intent is
 * persisted in sdkServiceState, which holds the tracking flag and the latest start and stop intent
 * times. Start and stop each check the opposite time, so an older call cannot undo a newer one.
 * Registration and config fetches run on the IO scope and return at once. The companion keeps one
 * shared instance, built from ServiceHub for a publishable key and replaced when a different key
 * is passed.
 */
package app.tracking

import android.content.Context
import android.os.Bundle
import app.config.AccountRepository
import app.init.RegistrationPipeline
import app.init.UpdateConfigStep
import app.service.SdkServiceState
import app.services.DeviceUtils
import app.services.Scopes
import app.services.ServiceHub
import app.sync.SyncScheduler
import app.sync.SyncTrigger
import com.dranetec.sdk.models.EventFactory
import com.dranetec.sdk.models.GeoJSONLocation
import com.dranetec.sdk.models.GeotagProcessor
import com.dranetec.sdk.service.DraneTecSDKService
import health.service.StartTrigger
import app.logging.Logger
import network.AuthorizedNetworkManager
import app.settings.SdkConfig

/**
 * CoreSDKProvider created per publishable key
 */
class CoreSDKProvider internal constructor(
    private val sdkServiceState: SdkServiceState,
    private val context: Context,
    private val networkManager: AuthorizedNetworkManager,
    private val config: SdkConfig,
    val trackingStateObserver: TrackingBroadcaster,
    private val geotagProcessor: GeotagProcessor,
    val accountRepository: AccountRepository,
    private val syncService: SyncScheduler
) {
    /**
     * Asks the service launcher on every read, so it reports the live service rather than the
     * persisted tracking flag.
     */
    val isServiceRunning: Boolean
        get() {
            return DraneTecSDKService.getLauncher().isServiceRunning(context)
        }

    init {
        // Each construction schedules a check of the persisted service state.
        sdkServiceState.scheduleStateCheck()
    }

    /**
     * Turns off the mock location filter, so mock locations are tracked like real ones.
     */
    fun allowMockLocations() {
        sdkServiceState.allowMockLocations()
    }

    fun markNotFirstStart() {
        sdkServiceState.setFirstStart(false)
    }

    /**
     * Logs the metadata and location, then returns the geotag processor's result unchanged; the
     * location may be null.
     */
    fun createGeotag(geotagMeta: Map<String, Any>, location: GeoJSONLocation?): com.dranetec.sdk.DraneTecEvents {
        Logger.info("CoreSDKProvider", "processing geotag with data $geotagMeta and expected $location")
        return geotagProcessor.createGeotag(geotagMeta, location)
    }

    fun registerDevice(retrySeconds: Int) {
        // With an invalid account nothing is launched; otherwise the pipeline runs on the IO
        // scope, so this returns before registration finishes.
        if (accountRepository.isValid()) {
            Scopes.launchOnIo {
                val registrator =
                    RegistrationPipeline(context, sdkServiceState, networkManager, config, accountRepository, retrySeconds)
                registrator.register()
            }
        }
    }

    fun restartIfRequired() {
        Scopes.launchOnIo {
            Logger.verbose("CoreSDKProvider", "restartIfRequired")
            // Restarts only when the persisted flag says tracking but the service is not running,
            // and passes the last alive time with the INIT hint.
            if (sdkServiceState.isTrackingState() && !DraneTecSDKService.getLauncher().isServiceRunning(context)) {
                val args = Bundle(2)
                args.putLong("last_active", sdkServiceState.getLastAliveTime())
                args.putString("com.dranetec.sdk.service.EVENT_HINT_EXTRA", StartTrigger.INIT.extra)
                startService("com.dranetec.sdk.service.DraneTecSdkService.ACTION_RESTART", args)
            }
        }
    }


    fun setDeviceMetadata(deviceMetadata: String?) {
        accountRepository.setDeviceMetadata(deviceMetadata)
        // Every metadata change triggers a fresh registration with retrySeconds of 10.
        registerDevice(10)
    }

    fun setDeviceName(deviceName: String?) {
        // Same flow as metadata: store the value, then re-register with a 10 second retry.
        accountRepository.setDeviceName(deviceName)
        registerDevice(10)
    }

    fun startService(intentAction: String, extras: Bundle) {
        Logger.verbose("CoreSDKProvider", "starting dranetec service with intent $intentAction, with extras $extras")
        // The lambda sets the start intent's action and copies in every extra from the bundle.
        DraneTecSDKService.startService(context) {
            it.action = intentAction
            it.putExtras(extras)
        }
    }

    fun startTracking() {
        // Public start: requests permissions if they are missing and stamps the request with the
        // current time.
        val startTime = DeviceUtils.currentIsoTime()
        startTrackingWithEvent(
            startEvent = StartTrigger.SDK_API, shouldRequestPermissions = true, startTime = startTime
        )
    }

    fun startTrackingWithEvent(startEvent: StartTrigger, shouldRequestPermissions: Boolean, startTime: String?) {
        // A null start time means now.
        val currentStartTime = startTime ?: DeviceUtils.currentIsoTime()
        // ISO time strings are compared here, so a stop at 10:05 against a start at 10:00 makes
        // this start stale. The start is dropped, and a health event records why only when the
        // service is down.
        if (sdkServiceState.getStopIntentTime() > currentStartTime) {
            Logger.info(
                "CoreSDKProvider",
                "Stop intent time ${sdkServiceState.getStopIntentTime()} is later then start time $currentStartTime"
            )
            if (!DraneTecSDKService.getLauncher().isServiceRunning(context)) {
                ServiceHub.getOrCreateInstance(accountRepository).eventsQueue.sendEvents(
                    listOf(
                        EventFactory().getHealthEvent(
                            "status.update",
                            "start ignored due to stop on ${sdkServiceState.getStopIntentTime()}"
                        )
                    )
                )
            }
            return
        }
        // Storing the start time lets stopTracking reject a later stop that carries an earlier
        // time.
        sdkServiceState.setStartIntentTimeState(currentStartTime)
        val args = Bundle(3)
        args.putString("com.dranetec.sdk.service.EVENT_HINT_EXTRA", startEvent.extra)
        args.putBoolean("com.dranetec.sdk.service.SHOULD_REQEST_PERMISSIONS_IF_MISSING", shouldRequestPermissions)
        // last_active is sent only when tracking was already on with location enabled.
        if (sdkServiceState.isTrackingState() && sdkServiceState.isLocationEnabled()) {
            args.putLong("last_active", sdkServiceState.getLastAliveTime())
        }
        // The flag is persisted before the start, so restartIfRequired can bring the service back
        // if it is not running later.
        if (sdkServiceState.isNotTracking()) {
            sdkServiceState.setTrackingState(tracking = true)
        }

        startService("com.dranetec.sdk.service.DraneTecSdkService.ACTION_START", args)
    }

    fun pauseTracking() {
        // Pause is a stop with the tracking.paused hint and the current time.
        stopTracking("tracking.paused", DeviceUtils.currentIsoTime())
    }

    fun stopTracking(eventHint: String, stopTime: String?) {
        val currentStopTime = stopTime ?: DeviceUtils.currentIsoTime()
        // Mirrors the start check: a stop older than the latest start is ignored. Here the health
        // event is sent only while the service is running.
        if (sdkServiceState.getStartIntentTime() > currentStopTime) {
            Logger.info("CoreSDKProvider", "Start intent time ${sdkServiceState.getStartIntentTime()} is later then stop time $currentStopTime")
            if (DraneTecSDKService.getLauncher().isServiceRunning(context)) {
                ServiceHub.getOrCreateInstance(accountRepository).eventsQueue.sendEvents(
                    listOf(
                        EventFactory().getHealthEvent(
                            "status.update",
                            "stop ignored due to start on ${sdkServiceState.getStartIntentTime()}"
                        )
                    )
                )
            }
            return
        }
        // The stop time is stored and the flag cleared even when the service is already down, so
        // restartIfRequired will not restart it.
        sdkServiceState.setStopIntentTimeState(currentStopTime)
        if (sdkServiceState.isTrackingState()) {
            sdkServiceState.setTrackingState(tracking = false)
        }
        // The stop intent carries the caller's hint, such as tracking.paused from pauseTracking.
        if (DraneTecSDKService.getLauncher().isServiceRunning(context)) {
            DraneTecSDKService.stopService(context) {
                it.action = "com.dranetec.sdk.service.DraneTecSdkService.ACTION_STOP"
                it.putExtra("com.dranetec.sdk.service.EVENT_HINT_EXTRA", eventHint)
            }
        }
    }

    fun handleTrigger(trigger: String) {
        // "get_instance" maps to GET_INSTANCE and "app_init" to APP_START; any other string
        // becomes APP_CALL.
        val syncTrigger = when (trigger) {
            "get_instance" -> SyncTrigger.GET_INSTANCE
            "app_init" -> SyncTrigger.APP_START
            else -> SyncTrigger.APP_CALL
        }
        syncService.enqueue(
            syncTrigger
        )
    }

    fun updateConfig(configUrl: String) {
        Logger.info("CoreSDKProvider", "Update config from Url $configUrl")
        // The stored config id is compared with the URL, so sending the active URL again skips the
        // fetch.
        if (configUrl == sdkServiceState.getConfigId()) {
            Logger.info("CoreSDKProvider", "Config already in use.")
            return
        }

        Scopes.launchOnIo {
            // The fetch uses ServiceHub's network manager, scheduler and config repository, not
            // this instance's networkManager.
            UpdateConfigStep(
                networkManager = ServiceHub.networkManager,
                config = config,
                configUrl = configUrl,
                settings = sdkServiceState,
                scheduler = ServiceHub.scheduler,
                configRepository = ServiceHub.configRepository
            ).fetchConfig()
        }
    }

    companion object {
        /**
         * Volatile so that the unlocked null check in initialize sees an instance published by
         * another thread.
         */
        @Volatile
        private var instance: CoreSDKProvider? = null
        private val lock = Any()

        @JvmStatic
        fun initialize(publishableKey: String): CoreSDKProvider {
            Logger.debug("CoreSDKProvider", "initializing core sdk provider for key $publishableKey")

            // Double-checked locking: the second check inside the lock stops two first callers
            // from both building an instance.
            if (this.instance == null) {
                synchronized(lock) {
                    if (this.instance == null) {
                        val accountRepository =
                            ServiceHub.account.create(publishableKey, ServiceHub.createOsApis())
                        // An invalid key throws and leaves instance null, so a later call tries
                        // again.
                        if (!accountRepository.isValid()) {
                            throw IllegalArgumentException("Can't initialize with invalid publishable key")
                        }
                        instance = ServiceHub.getOrCreateInstance(accountRepository).trackingManager
                    }
                }
            } else if (publishableKey != this.instance!!.accountRepository.publishableKey) {
                // Key changed: stop the running service and replace the instance
                synchronized(lock) {
                    // Another thread may have switched to this key while this one waited.
                    if (publishableKey == instance!!.accountRepository.publishableKey) return@synchronized
                    // The old hub is looked up before the new key is validated, so an invalid new
                    // key throws and leaves the old instance untouched.
                    val trackingSdk = instance!!
                    val serviceLocator = ServiceHub.getOrCreateInstance(trackingSdk.accountRepository)
                    val accountRepository =
                        ServiceHub.account.create(publishableKey, ServiceHub.createOsApis())
                    if (!accountRepository.isValid()) {
                        throw IllegalArgumentException("Can't initialize with invalid publishable key")
                    }
                    // Pausing records a stop intent and stops the service. Only then is the old
                    // hub shut down and a fresh one created for the new key.
                    if (instance!!.isServiceRunning) {
                        instance!!.pauseTracking()
                    }
                    serviceLocator.shutdown()
                    instance = ServiceHub.createInstance(accountRepository).trackingManager
                }
            }
            // Runs on every call, whether the instance is new, replaced or unchanged.
            instance!!.restartIfRequired()
            return instance!!
        }
    }

}
