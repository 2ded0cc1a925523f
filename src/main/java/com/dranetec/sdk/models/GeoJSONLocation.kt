/*
 * Keeps the point as one coordinate list, longitude first, which the getters and the Location
 * conversion read by position.
 */
package com.dranetec.sdk.models

import android.location.Location

/**
 * A GeoJSON point, stored and sent as {"type": "Point", "coordinates": [longitude, latitude,
 * altitude]}.
 */
data class GeoJSONLocation(val coordinates: List<Double>) {

    /**
     * This property has an initializer, so Gson writes it, but it takes no part in equals or
     * hashCode.
     */
    val type: String = "Point"

    constructor(longitude: Double, latitude: Double, altitude: Double) :
        this(listOf(longitude, latitude, altitude))

    val longitude: Double get() = coordinates[0]

    val latitude: Double get() = coordinates[1]

    /**
     * A two-element list gives altitude 0.0, while longitude and latitude index directly.
     */
    val altitude: Double get() = coordinates.getOrElse(2) { 0.0 }

    /**
     * An android Location at this point; time is the fix time in epoch milliseconds, 0 if unknown.
     */
    fun asAndroidLocation(time: Long = 0L): Location = Location("dranetec").also {
        it.longitude = longitude
        it.latitude = latitude
        it.altitude = altitude
        it.time = time
    }
}
