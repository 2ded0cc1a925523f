/*
 * Owns one tracking session's services and the order in which they start and stop, all under the
 * object lock. Start brings up the events queue, then health, then tracking and location, all
 * created through ServiceFactory. Stop runs in reverse: tracking and location, then health, then
 * the queue. A non-null healthService marks the session as running.
 */
package app.service

import android.content.Context
import app.logging.Logger
import app.scheduling.Scheduler
import app.settings.SdkConfig
import app.sync.SyncScheduler
import health.service.HealthService
import health.service.StartEvent

/**
 * Starts and stops the services of one tracking session: the events queue, health, activity
 * tracking and location.
 */
internal class EventDispatcher(
    context: Context,
    private val config: SdkConfig,
    private val settings: SdkServiceState,
    private val eventsQueue: EventsQueue,
    private val scheduler: Scheduler,
    private val syncScheduler: SyncScheduler,
    private val serviceFactory: ServiceFactory
) {
    private var healthService: HealthService? = null
    private var services: List<SdkService> = emptyList()

    /**
     * It is synchronized like start and stop, so it never sees a session that is only half
     * started.
     */
    @Synchronized
    fun isRunning(): Boolean = healthService != null

    /**
     * A second start while running does nothing.
     */
    @Synchronized
    fun startTracking(startEvent: StartEvent) {
        if (isRunning()) return
        Logger.info(TAG, "Starting services for $startEvent")
        eventsQueue.startService()
        val health = serviceFactory.createHealthService(
            config, settings, eventsQueue, scheduler, syncScheduler
        )
        // healthService is set only after start returns, so if start throws, isRunning stays false
        // and a later start tries again.
        health.start(startEvent)
        healthService = health
        services = listOf(
            serviceFactory.createTrackingService(config, settings, eventsQueue),
            serviceFactory.createLocationService(config, settings, eventsQueue)
        )
        services.forEach { it.start() }
    }

    /**
     * The hint becomes the reason of the health service's stop event.
     */
    @Synchronized
    fun stopTracking(hint: String?) {
        Logger.info(TAG, "Stopping services with hint $hint")
        // Stopping while not running is allowed: the list is empty and healthService is null, yet
        // eventsQueue.stopService is still called.
        services.forEach { it.stop() }
        services = emptyList()
        healthService?.stop(hint)
        healthService = null
        eventsQueue.stopService()
    }

    companion object {
        private const val TAG = "EventDispatcher"
    }
}
