/*
 * Lets DeviceUtils read wall-clock and elapsed time through a source that can be replaced.
 */
package app.services

/**
 * Where the SDK reads the time.
 */
interface ClockSource {
    fun getElapsedRealtimeNanos(): Long
    fun getCurrentTimeMillis(): Long
}
