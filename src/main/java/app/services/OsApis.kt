/*
 * Exposes flags derived from the OS and the hardware id that seeds the client device id.
 */
package app.services

/**
 * Both flags are nullable, so callers must handle a missing value.
 */
interface OsApis {
    val isForegroundEnabled: Boolean?
    val isLocationTrackingEnabled: Boolean?
    val hardwareId: String?
}
