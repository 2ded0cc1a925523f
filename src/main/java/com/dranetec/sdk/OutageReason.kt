/*
 * Holds the same constants as ReasonEvent.Reason except RESTART_REQUIRED.
 */
package com.dranetec.sdk

/**
 * Why SdkServiceState has no current location to give.
 */
enum class OutageReason {
    NOT_TRACKING,
    MISSING_LOCATION_PERMISSION,
    MISSING_ACTIVITY_PERMISSION,
    LOCATION_SERVICE_DISABLED,
    START_HAS_NOT_FINISHED,
    NO_GPS_SIGNAL
}
