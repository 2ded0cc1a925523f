/*
 * The result type is sealed: a location, a location with its distance, or a reason.
 * LocationDistanceEvent is also a LocationEvent, so in a when it must be tested first, or the
 * LocationEvent branch takes it.
 */
package com.dranetec.sdk

import android.location.Location

/**
 * What addGeotag returns: the device location, with the distance in metres to the expected location
 * when one was given, or the reason no location could be attached.
 */
sealed class DraneTecEvents {

    open class LocationEvent(val location: Location) : DraneTecEvents()

    class LocationDistanceEvent(location: Location, val distance: Int) : LocationEvent(location)

    class ReasonEvent(val reason: Reason) : DraneTecEvents() {
        enum class Reason {
            NOT_TRACKING,
            MISSING_LOCATION_PERMISSION,
            MISSING_ACTIVITY_PERMISSION,
            LOCATION_SERVICE_DISABLED,
            START_HAS_NOT_FINISHED,
            NO_GPS_SIGNAL,
            RESTART_REQUIRED
        }
    }
}
