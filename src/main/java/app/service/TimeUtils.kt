/*
 * Converts seconds to milliseconds after truncating to whole seconds, so 1.9 gives 1000.
 */
package app.service

import java.util.concurrent.TimeUnit

fun Number.secondsToMillis():Long{
    return TimeUnit.SECONDS.toMillis(this.toLong())
}
