/*
 * Holds per-activity tracking distances and intervals that Gson maps from JSON keys through
 * SerializedName, with defaults resolved from SDK resources when the object is constructed. The
 * private per-activity fields are read only through distanceForState and intervalForStateSeconds.
 * Both pick a value by ActivityType and fall back to the moving value for any type they do not
 * list. The stop backoff list default is built from an integer array resource through
 * DraneTecInitProvider's application context, so using that default needs the context to be set
 * already. The timeouts, the unavailability interval and the backoff list are exposed directly.
 */
package com.dranetec.sdk.config

import collections.CollectionUtils
import com.dranetec.sdk.models.ActivityType
import com.dranetec.sdk.utils.DraneTecInitProvider
import core.R
import com.google.gson.annotations.SerializedName
import defaults.DefaultValues

/**
 * Configuration settings for location tracking.
 *
 * Values that are not given fall back to the SDK's integer and array resources.
 */
data class LocationConfig(
    @SerializedName("tracking_start_timeout")
    val trackingStartTimeout: Int = DefaultValues.resolve(R.integer.dranetec_tracking_start_timeout),
    @SerializedName("gps_waiting_timeout")
    val gpsWaitingTimeout: Int = DefaultValues.resolve(R.integer.dranetec_gps_waiting_timeout),
    @SerializedName("tracking_interval_activity_confirmation")
    private val _activityConfirmationDuration: Int = DefaultValues.resolve(R.integer.dranetec_tracking_interval_activity_confirmation),
    @SerializedName("tracking_interval_location_unavailable")
    val unavailabilityEmissionInterval: Int = DefaultValues.resolve(R.integer.dranetec_tracking_interval_location_unavailable),
    @SerializedName("tracking_interval_activity_run")
    private val _intervalWhileRun: Int = DefaultValues.resolve(R.integer.dranetec_tracking_interval_activity_run),
    @SerializedName("tracking_interval_activity_cycle")
    private val _intervalWhileCycle: Int = DefaultValues.resolve(R.integer.dranetec_tracking_interval_activity_cycle),
    @SerializedName("tracking_interval_activity_walk")
    private val _intervalWhileWalk: Int = DefaultValues.resolve(R.integer.dranetec_tracking_interval_activity_walk),
    @SerializedName("tracking_interval_activity_drive")
    private val _intervalWhileDrive: Int = DefaultValues.resolve(R.integer.dranetec_tracking_interval_activity_drive),
    @SerializedName("tracking_interval_activity_moving")
    private val _intervalWhileMoving: Int = DefaultValues.resolve(R.integer.dranetec_tracking_interval_activity_moving),
    @SerializedName("tracking_interval_activity_stop")
    private val _intervalWhileStop: Int = DefaultValues.resolve(R.integer.dranetec_tracking_interval_activity_stop),
    @SerializedName("tracking_interval_activity_stop_backoff")
    val intervalWhileStopProgression: List<Int> = CollectionUtils.toIntList(
        DraneTecInitProvider
            .applicationContext
            .resources
            .getIntArray(R.array.dranetec_tracking_interval_activity_stop)
    ),
    @SerializedName("tracking_accuracy_location_max")
    private val _locationAccuracyThreshold: Int = DefaultValues.resolve(R.integer.dranetec_tracking_accuracy_location_max),
    @SerializedName("tracking_distance_activity_walk")
    private val _distanceFilterWalk: Int = DefaultValues.resolve(R.integer.dranetec_tracking_distance_activity_walk),
    @SerializedName("tracking_distance_activity_run")
    private val _distanceFilterRun: Int = DefaultValues.resolve(R.integer.dranetec_tracking_distance_activity_run),
    @SerializedName("tracking_distance_activity_cycle")
    private val _distanceFilterCycle: Int = DefaultValues.resolve(R.integer.dranetec_tracking_distance_activity_cycle),
    @SerializedName("tracking_distance_activity_drive")
    private val _distanceFilterDrive: Int = DefaultValues.resolve(R.integer.dranetec_tracking_distance_activity_drive),
    @SerializedName("tracking_distance_activity_stop")
    private val _distanceFilterStop: Int = DefaultValues.resolve(R.integer.dranetec_tracking_distance_activity_stop),
    @SerializedName("tracking_distance_activity_moving")
    private val _distanceFilterMoving: Int = DefaultValues.resolve(R.integer.dranetec_tracking_distance_activity_moving)
) {

    // Returns the tracking_distance_activity_* value matching the state. For example, drive gives
    // tracking_distance_activity_drive, and any ActivityType other than stop, walk, run, cycle and
    // drive gives tracking_distance_activity_moving.
    fun distanceForState(state: ActivityType) =
        when (state) {
            ActivityType.stop -> _distanceFilterStop
            ActivityType.walk -> _distanceFilterWalk
            ActivityType.run -> _distanceFilterRun
            ActivityType.cycle -> _distanceFilterCycle
            ActivityType.drive -> _distanceFilterDrive
            else -> _distanceFilterMoving
        }

    // Uses the same mapping as distanceForState, but over the tracking_interval_activity_* values;
    // unlisted types get the moving interval.
    fun intervalForStateSeconds(state: ActivityType) =
        when (state) {
            // Returns the single stop interval; this method never reads the growing stop values in
            // intervalWhileStopProgression.
            ActivityType.stop -> _intervalWhileStop
            ActivityType.walk -> _intervalWhileWalk
            ActivityType.run -> _intervalWhileRun
            ActivityType.cycle -> _intervalWhileCycle
            ActivityType.drive -> _intervalWhileDrive
            else -> _intervalWhileMoving
        }
}
