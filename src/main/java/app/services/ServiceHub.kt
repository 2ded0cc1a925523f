/*
 * Serves as the process-wide access point for the SDK's shared services. initialize must run
 * first: until it stores a Context and builds ApplicationScopeEntities, any getter or createOsApis
 * reads an unset lateinit property and throws. The getters forward to the current entities on
 * every read, so after a second initialize they return the new objects. One SdkComponents session
 * is cached and handed out by getOrCreateInstance.
 */
package app.services

import android.annotation.SuppressLint
import android.content.Context
import app.config.AccountRepository
import app.config.ConfigRepository
import app.db.SdkDatabaseHelper
import app.location.LocationProvider
import app.persistence.DataStore
import app.scheduling.Scheduler
import com.google.gson.Gson
import com.dranetec.sdk.service.sync.AppLifecycleObserver
import network.NetworkManager

/**
 * The object keeps a Context in a static field, which lint reports as a possible leak, so that
 * warning is silenced here.
 */
@SuppressLint("StaticFieldLeak")
internal object ServiceHub {

    /**
     * When a session is already cached, it is returned as is and the account argument goes unused.
     */
    @Synchronized
    fun getOrCreateInstance(account: AccountRepository): SdkComponents =
        sessionInstance ?: createInstance(account)

    private lateinit var ctx: Context
    val locationProvider: LocationProvider by lazy { LocationProvider(ctx) }
    private var sessionInstance: SdkComponents? = null

    val account: AccountRepository get() = applicationScopeEntities.accountRepository
    val networkManager: NetworkManager get() = applicationScopeEntities.networkManager
    val configRepository: ConfigRepository get() = applicationScopeEntities.configRepository
    val dataStore: DataStore get() = applicationScopeEntities.dataStore
    val dbHelper: SdkDatabaseHelper get() = applicationScopeEntities.dbHelper
    val gson: Gson get() = applicationScopeEntities.gson

    fun createOsApis(): OsApis =
        DeviceInfoProvider(
            ctx
        )

    val scheduler: Scheduler get() = applicationScopeEntities.scheduler

    private lateinit var applicationScopeEntities: ApplicationScopeEntities

    /**
     * Calling this again replaces ctx and the app-scope entities, but an already built
     * locationProvider or cached session keeps the old ones.
     */
    fun initialize(context: Context) {
        ServiceHub.ctx = context
        applicationScopeEntities =
            ApplicationScopeEntities(
                ctx
            )
        AppLifecycleObserver(context)
    }

    /**
     * Builds a new SdkComponents every time and overwrites any cached session.
     */
    fun createInstance(account: AccountRepository): SdkComponents {
        val sessionInstance =
            SdkComponents(
                account,
                ctx
            )
        ServiceHub.sessionInstance = sessionInstance
        return sessionInstance
    }
}
