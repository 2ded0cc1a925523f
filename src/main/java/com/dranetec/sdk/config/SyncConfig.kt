package com.dranetec.sdk.config

import app.settings.backendUrl
import com.google.gson.annotations.SerializedName

/**
 * Settings for syncing with the backend; intervals are in seconds. Values that are not given keep
 * these defaults, and the events URL is built from the backend base URL setting.
 */
data class SyncConfig(
    @SerializedName("sync_auto_enabled")
    val autoSyncIsEnabled: Boolean = true,
    @SerializedName("sync_on_get_instance")
    val shouldSyncOnGetInstanceCall: Boolean = true,
    @SerializedName("sync_on_application_init")
    val shouldSyncOnApplicationInit: Boolean = true,
    @SerializedName("sync_while_tracking")
    val shouldSyncWhileTracking: Boolean = true,
    @SerializedName("sync_while_tracking_on_low_battery")
    val shouldSyncWhileTrackingOnLowBattery: Boolean = true,
    @SerializedName("sync_debounce_interval")
    val syncDebounceInterval: Long = 10,
    @SerializedName("sync_while_tracking_interval")
    val syncWhileTrackingInterval: Long = 300,
    @SerializedName("sync_while_tracking_interval_on_low_battery")
    val syncWhileTrackingIntervalOnLowBattery: Long = 900,
    @SerializedName("events_url")
    val url: String = backendUrl("events")
)
