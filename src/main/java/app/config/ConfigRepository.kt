/*
 * Holds the SDK's sync and location settings and hands out an SdkConfig built from them. Both
 * settings are initialised through asyncInit from the same stored JSON string, each parsed into
 * its own type. addConfig replaces the in-memory values at once and writes the new JSON in the
 * background, so a read right after addConfig sees the passed objects even before the write
 * finishes.
 */
package app.config

import app.logging.Logger
import app.settings.SdkConfig
import app.services.Scopes
import app.services.asyncInit
import app.persistence.DataStore
import com.google.gson.Gson
import com.dranetec.sdk.config.LocationConfig
import com.dranetec.sdk.config.SyncConfig

class ConfigRepository(private val dataStore: DataStore, private val gson: Gson) {

    /**
     * Any read or parse failure yields null rather than propagating.
     */
    private var syncConfig: SyncConfig? by asyncInit {
        try {
            dataStore.getString(
                "com.dranetec.sdk.repositories.ConfigRepository.config",
                null
            )?.let {
                gson.fromJson(
                    it,
                    SyncConfig::class.java
                )
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Reads the same key as syncConfig, parsed as LocationConfig instead.
     */
    private var locationConfig: LocationConfig? by asyncInit {
        try {
            dataStore.getString(
                "com.dranetec.sdk.repositories.ConfigRepository.config",
                null
            )?.let {
                gson.fromJson(
                    it,
                    LocationConfig::class.java
                )
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Built from the current values, so settings given to addConfig are used at once.
     */
    private val config: SdkConfig
        get() = SdkConfig.getConfig(syncConfig, locationConfig)

    fun addConfig(
        configUrl: String,
        newConfig: String,
        syncConfig: SyncConfig?,
        locationConfig: LocationConfig?
    ) {
        Logger.info("ConfigRepository", "Adding config $configUrl as $newConfig")
        // The objects are kept as given; newConfig is never parsed here, so the two can differ
        // until the stored string is read again.
        this.syncConfig = syncConfig
        this.locationConfig = locationConfig
        // Persisting runs off the caller's thread, and addConfig returns before it completes.
        Scopes.launchOnDefault {
            dataStore.putString(
                "com.dranetec.sdk.repositories.ConfigRepository.config",
                newConfig
            )
        }
    }

    fun getConfig(id: String): SdkConfig {
        Logger.info("ConfigRepository", "Requested config for id $id")
        // The id is only logged; every caller gets the same config.
        return config
    }
}
