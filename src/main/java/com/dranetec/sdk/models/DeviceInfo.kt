/*
 * Holds the registration payload, whose Gson names are the snake_case keys in the annotations.
 * getDeviceData builds it from several sources read at call time: the account repository, Build
 * constants, the package manager, the default time zone, SdkServiceState and OsApis. Because every
 * value is read again on each call, a revoked permission, a changed time zone or an app update
 * yields different data on the next call.
 */
package com.dranetec.sdk.models

import android.content.Context
import android.os.Build
import app.config.AccountRepository
import app.service.SdkServiceState
import app.services.OsApis
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import java.util.TimeZone

/**
 * What device registration sends. Equal data gives an equal hashCode, which registration compares
 * with the last registered one to skip unchanged devices.
 */
data class DeviceInfo(
    @SerializedName("device_id") val deviceId: String?,
    @SerializedName("device_name") val deviceName: String?,
    @SerializedName("metadata") val metadata: JsonElement?,
    @SerializedName("push_token") val pushToken: String?,
    @SerializedName("os") val os: String,
    @SerializedName("os_version") val osVersion: String,
    @SerializedName("manufacturer") val manufacturer: String,
    @SerializedName("model") val model: String,
    @SerializedName("app_id") val appId: String,
    @SerializedName("app_version") val appVersion: String?,
    @SerializedName("timezone") val timezone: String,
    @SerializedName("location_permission") val locationPermission: Boolean,
    @SerializedName("activity_permission") val activityPermission: Boolean,
    @SerializedName("location_enabled") val locationEnabled: Boolean,
    @SerializedName("background_location_requested") val backgroundLocationRequested: Boolean?,
    @SerializedName("foreground_service_not_location_only") val foregroundServiceNotLocationOnly: Boolean?
) {
    companion object {
        /**
         * Arguments are positional in constructor order, so a new field needs its value inserted
         * at the same place. versionName may be null, which the nullable appVersion accepts.
         * runCatching also swallows any other exception the parse throws.
         */
        internal fun getDeviceData(
            context: Context,
            state: SdkServiceState,
            osApis: OsApis,
            account: AccountRepository
        ): DeviceInfo = DeviceInfo(
            account.deviceId,
            account.deviceName,
            // The metadata is the JSON text given to setDeviceMetadata; unreadable text is left out.
            account.deviceMetadata?.let { runCatching { JsonParser.parseString(it) }.getOrNull() },
            account.pushToken,
            "android",
            Build.VERSION.RELEASE,
            Build.MANUFACTURER,
            Build.MODEL,
            context.packageName,
            context.packageManager.getPackageInfo(context.packageName, 0).versionName,
            TimeZone.getDefault().id,
            state.isLocationPermissionState(),
            state.isActivityPermitted(),
            state.isLocationEnabled(),
            osApis.isForegroundEnabled,
            osApis.isLocationTrackingEnabled
        )
    }
}
