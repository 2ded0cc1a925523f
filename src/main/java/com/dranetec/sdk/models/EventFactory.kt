/*
 * Builds Event values whose recordedAt is an ISO-8601 UTC string formatted from epoch
 * milliseconds; getHealthEvent is getHealthEventForTime at the current device time.
 */
package com.dranetec.sdk.models

import android.location.Location
import app.services.DeviceUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Builds the events the SDK queues. Health events carry their type (e.g. "outage.stopped") and a
 * hint (e.g. "tracking.paused") in data; a null hint is left out when sent.
 */
class EventFactory {

    fun getHealthEvent(type: String, hint: String?): Event =
        getHealthEventForTime(type, hint, DeviceUtils.currentTimeMillis())

    /**
     * The hint key is present even when hint is null, holding a null value.
     */
    fun getHealthEventForTime(type: String, hint: String?, millis: Long): Event =
        Event(type, isoTime(millis), mapOf("hint" to hint))

    /**
     * A location fix, recorded at the fix time, with the activity the device was in.
     */
    fun getLocationEvent(location: Location, activity: ActivityType): Event =
        Event(
            "location.update",
            isoTime(location.time),
            mapOf(
                "activity" to activity.name,
                "accuracy" to location.accuracy,
                "speed" to location.speed,
                "bearing" to location.bearing
            ),
            GeoJSONLocation(location.longitude, location.latitude, location.altitude)
        )

    /**
     * millis is epoch milliseconds chosen by the caller; the activity travels by enum name.
     */
    fun getActivityEvent(activity: ActivityType, millis: Long): Event =
        Event("activity.change", isoTime(millis), mapOf("activity" to activity.name))

    /**
     * A new SimpleDateFormat is made per call because that class is not thread-safe. The literal
     * 'Z' is correct only because the zone is set to UTC first, and Locale.US keeps ASCII digits
     * whatever the device locale.
     */
    private fun isoTime(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(millis))
}
