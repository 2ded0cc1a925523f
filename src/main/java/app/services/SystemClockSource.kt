/*
 * Supplies ClockSource readings from Android's elapsed-realtime clock and the wall clock.
 */
package app.services

import android.os.SystemClock

class SystemClockSource : ClockSource {
    override fun getElapsedRealtimeNanos() = SystemClock.elapsedRealtimeNanos()

    override fun getCurrentTimeMillis() = System.currentTimeMillis()
}
