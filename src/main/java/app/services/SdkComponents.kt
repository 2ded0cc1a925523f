/*
 * Builds the object graph for one valid account, combining shared singletons from ServiceHub with
 * objects created here. All wiring happens in init, in dependency order. First comes the service
 * state, then the config chosen by that state's config id, then the authorized network client.
 * Last come the processors, sync, tracking and event objects that consume them. Callers use the
 * public fields: state, config, API client, sync step factory, tracking manager, events queue and
 * dispatcher. The remaining objects stay private and are reachable only through what they were
 * injected into. shutdown clears stored state and then closes the shared database helper.
 */
package app.services

import android.content.Context
import app.config.AccountRepository
import app.settings.SdkConfig
import app.service.EventDispatcher
import app.service.EventsQueue
import app.service.SdkServiceState
import app.service.ServiceFactory
import app.sync.DeviceStateSyncStepFactory
import app.sync.SyncScheduler
import app.sync.SyncService
import app.tracking.CoreSDKProvider
import app.tracking.TrackingBroadcaster
import com.dranetec.sdk.models.GeotagProcessor
import network.AuthorizedNetworkManager
import network.HttpClient

internal class SdkComponents(
    account: AccountRepository,
    ctx: Context,
) {
    /**
     * Each field is a val assigned exactly once in init, so the order of the assignments below
     * must keep every dependency built before its consumers.
     */
    val sdkServiceState: SdkServiceState
    val config: SdkConfig
    private val httpClient: HttpClient
    val apiClient: AuthorizedNetworkManager
    private val geotagProcessor: GeotagProcessor
    private val trackingBroadcaster: TrackingBroadcaster
    val syncSteps: DeviceStateSyncStepFactory
    private val syncService: SyncScheduler
    val trackingManager: CoreSDKProvider
    val eventsQueue: EventsQueue
    private val serviceFactory: ServiceFactory
    val eventDispatcher: EventDispatcher

    init {
        // Throws IllegalArgumentException before any object is created, so no partly wired
        // instance is ever returned.
        require(account.isValid) { "No valid account in repository" }

        sdkServiceState = SdkServiceState(
            dataStore = ServiceHub.dataStore,
            timedScheduler = ServiceHub.scheduler,
            configRepository = ServiceHub.configRepository,
        )

        // sdkServiceState must exist first because its config id selects the config used below.
        config = ServiceHub.configRepository.getConfig(sdkServiceState.getConfigId() ?: "")

        // This client is passed only to apiClient; the other objects reach the network through
        // apiClient.
        httpClient = HttpClient(ctx)
        // Built before geotagProcessor, syncSteps, trackingManager and eventsQueue, which
        // all depend on it.
        apiClient = AuthorizedNetworkManager(config, account, httpClient)
        geotagProcessor = GeotagProcessor(
            context = ctx,
            networkManager = apiClient,
            config = config,
            accountRepository = account,
            gson = ServiceHub.gson,
            dbHelper = ServiceHub.dbHelper,
            sdkServiceState = sdkServiceState
        )
        // Kept private; it reaches the tracking manager as its trackingStateObserver.
        trackingBroadcaster =
            TrackingBroadcaster(ctx, sdkServiceState, account)
        syncSteps = DeviceStateSyncStepFactory(
            networkManager = apiClient,
            config = config,
            sdkServiceState = sdkServiceState,
            scheduler = ServiceHub.scheduler,
            gson = ServiceHub.gson,
        )
        // One instance, built on syncSteps and the shared scheduler. It is handed to both
        // trackingManager and eventDispatcher, so both schedule syncs through the same object.
        syncService = SyncService(ctx, ServiceHub.scheduler, syncSteps)
        trackingManager = CoreSDKProvider(
            sdkServiceState = sdkServiceState,
            context = ctx,
            networkManager = apiClient,
            config = config,
            trackingStateObserver = trackingBroadcaster,
            geotagProcessor = geotagProcessor,
            accountRepository = account,
            syncService = syncService,
        )

        eventsQueue = EventsQueue(
            mContext = ctx,
            sdkState = sdkServiceState,
            mConfig = config,
            mNetworkManager = apiClient,
            mAccountRepository = account,
            mGson = ServiceHub.gson,
            mDbHelper = ServiceHub.dbHelper
        )
        // Its only consumer here is eventDispatcher.
        serviceFactory = ServiceFactory(ctx, ServiceHub.locationProvider)

        // Created last because it needs eventsQueue, syncService and serviceFactory, which are all
        // built above.
        eventDispatcher = EventDispatcher(
            context = ctx,
            config = config,
            settings = sdkServiceState,
            eventsQueue = eventsQueue,
            scheduler = ServiceHub.scheduler,
            syncScheduler = syncService,
            serviceFactory = serviceFactory
        )
    }

    /**
     * Stored state is dropped first. Then the helper from ServiceHub.dbHelper is closed, the
     * same accessor that supplied geotagProcessor and eventsQueue.
     */
    fun shutdown() {
        sdkServiceState.dropState()
        ServiceHub.dbHelper.close()
    }
}
