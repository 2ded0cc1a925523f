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

/**
 * Construction order matters because later components take earlier ones as constructor arguments.
 */
internal class SdkComponents(
    account: AccountRepository,
    ctx: Context,
) {
    val storage: SdkServiceState
    val sessionRepository: SdkConfig
    private val contextHolder: HttpClient
    val apiClient: AuthorizedNetworkManager
    private val geotagProcessor: GeotagProcessor
    private val locationUpdater: TrackingBroadcaster
    val syncSteps: DeviceStateSyncStepFactory
    private val syncHandler: SyncScheduler
    val trackingManager: CoreSDKProvider
    val deviceStateMonitor: EventsQueue
    private val pushNotifier: ServiceFactory
    val eventDispatcher: EventDispatcher

    init {
        // Throws IllegalArgumentException for an invalid account, so callers must check isValid
        // first, as SyncBroadcastReceiver does.
        require(account.isValid) { "No valid account in repository" }

        storage = SdkServiceState(
            dataStore = ServiceHub.dataStore,
            timedScheduler = ServiceHub.sessionManager,
            configRepository = ServiceHub.configRepository,
        )

        // storage must exist first because its configId selects the config used below.
        val configId = ServiceHub.configRepository.getConfig2(storage.getConfigId() ?: "")
        sessionRepository = configId

        contextHolder = HttpClient(ctx)
        // Built before geotagProcessor, syncSteps, trackingManager and deviceStateMonitor, which
        // all depend on it.
        apiClient = AuthorizedNetworkManager(configId, account, contextHolder)
        geotagProcessor = GeotagProcessor(
            context = ctx,
            networkManager = apiClient,
            config = configId,
            accountRepository = account,
            gson = ServiceHub.gson,
            dbHelper = ServiceHub.dbHelper,
            sdkServiceState = storage
        )
        locationUpdater =
            TrackingBroadcaster(ctx, storage, account)
        syncSteps = DeviceStateSyncStepFactory(
            networkManager = apiClient,
            config = configId,
            sdkServiceState = storage,
            scheduler = ServiceHub.sessionManager,
            gson = ServiceHub.gson,
        )
        // The single scheduler is shared by trackingManager and eventDispatcher.
        syncHandler = SyncService(ctx, ServiceHub.sessionManager, syncSteps)
        trackingManager = CoreSDKProvider(
            sdkServiceState = storage,
            context = ctx,
            networkManager = apiClient,
            config = configId,
            trackingStateObserver = locationUpdater,
            geotagProcessor = geotagProcessor,
            accountRepository = account,
            syncService = syncHandler,
        )

        // Must precede eventDispatcher, which receives it as eventsQueue.
        deviceStateMonitor = EventsQueue(
            mContext = ctx,
            sdkState = storage,
            mConfig = configId,
            mNetworkManager = apiClient,
            mAccountRepository = account,
            mGson = ServiceHub.gson,
            mDbHelper = ServiceHub.dbHelper
        )
        pushNotifier = ServiceFactory(ctx, ServiceHub.serviceComponent)

        eventDispatcher = EventDispatcher(
            context = ctx,
            sessionRepository = configId,
            settings = storage,
            eventsQueue = deviceStateMonitor,
            sessionManager = ServiceHub.sessionManager,
            syncScheduler = syncHandler,
            serviceFactory = pushNotifier
        )
    }

    /**
     * Stored state is dropped first. Then the helper from ServiceHub.dbHelper is closed, the
     * same accessor that supplied geotagProcessor and deviceStateMonitor.
     */
    fun shutdown() {
        storage.dropState()
        ServiceHub.dbHelper.close()
    }
}
