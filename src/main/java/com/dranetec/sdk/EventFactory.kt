/*
 * Builds tracking events, attaching the distance in whole meters from a previous location when one
 * is given.
 */
package com.dranetec.sdk

import com.dranetec.sdk.models.GeoJSONLocation

internal fun createReasonEvent(reason: DraneTecEvents.ReasonEvent.Reason) =
    DraneTecEvents.ReasonEvent(reason)
internal fun createLocationEvent(
    current: GeoJSONLocation,
    location: GeoJSONLocation?
): DraneTecEvents.LocationEvent =
    location?.let {
        // toInt truncates, so a 12.9 m gap gives 12; a null previous location gives a plain
        // LocationEvent instead.
        DraneTecEvents.LocationDistanceEvent(
            current.asAndroidLocation(),
            current.asAndroidLocation().distanceTo(
                it.asAndroidLocation()
            ).toInt()
        )
    } ?: DraneTecEvents.LocationEvent(current.asAndroidLocation())
