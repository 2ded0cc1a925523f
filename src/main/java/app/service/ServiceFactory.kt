/*
 * Builds the SDK's services from a shared context, event queue and state object, so callers need
 * not know each constructor's argument order. The tracking and location services are returned as
 * SdkService. The health service keeps its concrete type and also receives a RegistrationManager
 * plus the scheduler and sync service passed in. Only the location service gets the location
 * sensor held here.
 */
package app.service

import android.content.Context
import android.location.Location
import app.location.LocationService
import app.scheduling.Scheduler
import app.settings.SdkConfig
import app.sync.SyncScheduler
import app.tracking.TrackingService
import com.dranetec.sdk.service.health.receivers.RegistrationManager
import health.service.HealthService

internal class ServiceFactory(
    private val ctx: Context,
    private val locationSensor: Sensor<Location>
) {
    fun createTrackingService(
        config: SdkConfig,
        sdkServiceState: SdkServiceState,
        eventsQueue: EventsQueue
    ): SdkService = TrackingService(ctx, eventsQueue, sdkServiceState, config)

    fun createHealthService(
        config: SdkConfig,
        sdkServiceState: SdkServiceState,
        eventsQueue: EventsQueue,
        timedScheduler: Scheduler,
        syncService: SyncScheduler
    ): HealthService = HealthService(
        ctx,
        config,
        eventsQueue,
        sdkServiceState,
        RegistrationManager(ctx),
        timedScheduler,
        syncService
    )

    fun createLocationService(
        config: SdkConfig,
        sdkServiceState: SdkServiceState,
        eventsQueue: EventsQueue
    ): SdkService = LocationService(config, eventsQueue, sdkServiceState, locationSensor)
}
