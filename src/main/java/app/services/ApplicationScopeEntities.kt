/*
 * Builds from one Android Context the objects the SDK shares across the app: a Gson with a custom
 * Event adapter, an OkHttp-backed network manager, and a data store, two repositories and a
 * database helper set up through asyncInit. Both repositories read dataStore, so the data store is
 * the root of that chain.
 */
package app.services

import android.content.Context
import app.config.AccountRepository
import app.config.ConfigRepository
import app.db.PersistentStore
import app.db.SdkDatabaseHelper
import app.persistence.DataStore
import app.persistence.DefaultDataStore
import app.scheduling.CoroutineBasedScheduler
import app.scheduling.Scheduler
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dranetec.sdk.models.Event
import com.dranetec.sdk.models.EventAdapter
import network.BasicNetworkManager
import network.NetworkManager
import okhttp3.OkHttpClient

/**
 * Holds the app-wide shared objects built from one Context. gson, okHttpClient and networkManager
 * are created with this object, and scheduler only on first access.
 */
internal class ApplicationScopeEntities(private val ctx: Context) {

    val dataStore: DataStore by asyncInit { DefaultDataStore.getInstance(ctx) }

    val scheduler: Scheduler by lazy { CoroutineBasedScheduler() }

    /**
     * Registers EventAdapter so that every Event this Gson reads or writes goes through that
     * adapter.
     */
    val gson: Gson = GsonBuilder().registerTypeAdapter(
        Event::class.java, EventAdapter()
    ).create()


    val accountRepository: AccountRepository by asyncInit {
        AccountRepository.getInstance(createPersistentStore(dataStore))
    }

    val configRepository: ConfigRepository by asyncInit {
        ConfigRepository(dataStore, gson)
    }

    private val okHttpClient = OkHttpClient()

    /**
     * Kotlin initialises properties in source order. gson and okHttpClient must stay declared
     * above this line, or this constructor would receive null.
     */
    val networkManager: NetworkManager = BasicNetworkManager(
        okHttpClient,
        gson
    )

    val dbHelper: SdkDatabaseHelper by asyncInit {
        SdkDatabaseHelper.getOrCreate(
            ctx
        )
    }

    internal fun createPersistentStore(dataStore: DataStore): PersistentStore =
        PersistentStore(dataStore)
}
