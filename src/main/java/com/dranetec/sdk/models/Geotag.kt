package com.dranetec.sdk.models

import app.services.DeviceUtils
import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * A geotag as stored in the custom_events table and sent to the backend: the caller's data, the
 * location the caller expected, the device's location, the distance between them in metres or the
 * reason no location was attached. The table row id is not sent.
 */
class Geotag(
    @SerializedName("data") val mData: Map<String, *>,
    @SerializedName("recorded_at") val mRecordedAt: String?,
    @SerializedName("id") val mId: String,
    mRowId: Int?,
    @SerializedName("expected_location") val mExpectedlocation: GeoJSONLocation?,
    @SerializedName("device_location") val mDeviceLocation: GeoJSONLocation?,
    @SerializedName("deviation") val mDeviation: Int?,
    @SerializedName("outage_reason") val mOutageReason: String?
) {
    /**
     * A new geotag with a fresh id; a null recordedAt means now.
     */
    constructor(
        data: Map<String, *>,
        recordedAt: String?,
        expectedLocation: GeoJSONLocation?,
        deviceLocation: GeoJSONLocation?,
        deviation: Int?,
        outageReason: String?
    ) : this(
        data, recordedAt ?: DeviceUtils.currentIsoTime(), UUID.randomUUID().toString(), null,
        expectedLocation, deviceLocation, deviation, outageReason
    )
}
