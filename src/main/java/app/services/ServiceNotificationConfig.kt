package app.services

/**
 * Both flags are nullable, so callers must handle a missing value.
 */
interface ServiceNotificationConfig {
    val isForegroundEnabled: Boolean?
    val isLocationTrackingEnabled: Boolean?
    val notificationChannelId: String?
}
