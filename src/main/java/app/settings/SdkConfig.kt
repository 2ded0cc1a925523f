/*
 * Builds backend URLs by appending paths to the base URL string resource, and holds the active
 * sync and location settings. URLs are computed once, when an SdkConfig is built, so
 * DraneTecInitProvider's context must already be set by then. syncConfig changes only through
 * updateSyncConfig, and locationConfig by direct assignment.
 */
package app.settings

import com.dranetec.sdk.config.LocationConfig
import com.dranetec.sdk.config.SyncConfig
import com.dranetec.sdk.utils.DraneTecInitProvider
import core.R

/**
 * The backend URL for [path], under the base URL setting (string resource dranetec_base_url).
 */
internal fun backendUrl(path: String): String =
    DraneTecInitProvider.applicationContext.getString(R.string.dranetec_base_url) + path

/**
 * The SDK's configuration: backend URLs and the sync and location settings in use.
 */
class SdkConfig(syncConfig: SyncConfig, var locationConfig: LocationConfig) {

    var syncConfig: SyncConfig = syncConfig
        private set

    /** Auth token endpoint. */
    val baseUrl: String = backendUrl("auth/token")
    /**
     * The URL is plain concatenation with no separator added, so the base resource has to end with
     * one before a path such as "devices" is appended.
     */
    val deviceInfoUrlBase: String = backendUrl("devices")
    val settingsUrl: String = backendUrl("settings")

    /** Requests a config update sends before a failure schedules a retry. */
    val minAttempts: Int = 0

    private val endpoints = Endpoints(backendUrl("geotags"))

    fun getEndpoints(): Endpoints = endpoints

    fun updateSyncConfig(syncConfig: SyncConfig) {
        this.syncConfig = syncConfig
    }

    /** Geotag endpoint. */
    class Endpoints(private val url: String) {
        fun getBaseUrl(): String = url
    }

    companion object {
        /** Missing values fall back to the defaults. */
        @JvmStatic
        fun getConfig(syncConfig: SyncConfig?, locationConfig: LocationConfig?): SdkConfig =
            SdkConfig(syncConfig ?: SyncConfig(), locationConfig ?: LocationConfig())
    }
}
