package app.services

import android.content.Context
import app.config.AccountRepository
import app.sdkconfig.SdkConfig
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
            internalStorage = ServiceHub.getDataStore(),
            sessionManager = ServiceHub.getSessionManager(),
            sessionRepository = ServiceHub.getConfigRepository(),
        )

        // storage must exist first because its configId selects the config used below.
        val configId = ServiceHub.getConfigRepository().getConfig(storage.configId ?: "")
        sessionRepository = configId

        contextHolder = HttpClient(ctx)
        // Built before geotagProcessor, syncSteps, trackingManager and deviceStateMonitor, which
        // all depend on it.
        apiClient = AuthorizedNetworkManager(configId, account, contextHolder)
        geotagProcessor = GeotagProcessor(
            context = ctx,
            draneTecService = apiClient,
            sessionRepository = configId,
            account = account,
            gson = ServiceHub.getGson(),
            dbHelper = ServiceHub.getDbHelper(),
            storage = storage
        )
        locationUpdater =
            TrackingBroadcaster(ctx, storage, account)
        syncSteps = DeviceStateSyncStepFactory(
            apiClient = apiClient,
            sessionRepository = configId,
            deviceStateStorage = storage,
            sessionManager = ServiceHub.getSessionManager(),
            payloadSerializer = ServiceHub.getGson(),
        )
        // The single scheduler is shared by trackingManager and eventDispatcher.
        syncHandler = SyncService(ctx, ServiceHub.getSessionManager(), syncSteps)
        trackingManager = CoreSDKProvider(
            storage = storage,
            context = ctx,
            apiClient = apiClient,
            sessionRepository = configId,
            locationUpdater = locationUpdater,
            geotagProcessor = geotagProcessor,
            account = account,
            syncScheduler = syncHandler,
        )

        // Must precede eventDispatcher, which receives it as eventsQueue.
        deviceStateMonitor = EventsQueue(
            context = ctx,
            deviceStateStorage = storage,
            sessionRepository = configId,
            apiClient = apiClient,
            account = account,
            gson = ServiceHub.getGson(),
            dbHelper = ServiceHub.getDbHelper()
        )
        pushNotifier = ServiceFactory(ctx, ServiceHub.getServiceComponent())

        eventDispatcher = EventDispatcher(
            context = ctx,
            sessionRepository = configId,
            settings = storage,
            eventsQueue = deviceStateMonitor,
            sessionManager = ServiceHub.getSessionManager(),
            syncScheduler = syncHandler,
            serviceFactory = pushNotifier
        )
    }

    /**
     * Stored state is dropped first. Then the helper from ServiceHub.getDbHelper() is closed, the
     * same accessor that supplied geotagProcessor and deviceStateMonitor.
     */
    fun shutdown() {
        storage.dropState()
        ServiceHub.getDbHelper().close()
    }
}
