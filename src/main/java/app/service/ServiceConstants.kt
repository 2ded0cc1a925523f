/*
 * Holds service-wide constants, such as the marker for a last alive time that was never recorded.
 */
package app.service

object ServiceConstants {
    /**
     * Last alive time used when none was recorded.
     */
    const val LAST_ACTIVE_UNKNOWN = -1L
}
