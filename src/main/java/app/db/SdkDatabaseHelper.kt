/*
 * Gives the SDK one SQLite database that holds an events table and a geotag table. Each read,
 * write and delete goes to the matching table object with the shared writable handle. Schema setup
 * and version migration run through the SQLiteOpenHelper callbacks, which use the tables' static
 * createTable functions. Event reads and batch inserts absorb failures, returning empty results or
 * posting an error event instead.
 */
package app.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Pair
import org.greenrobot.eventbus.EventBus
import com.dranetec.sdk.models.Event
import com.dranetec.sdk.models.Geotag
import app.tracking.TrackingError
import app.events.ErrorEvent
import app.logging.Logger

/**
 * One helper per process, handed out by getOrCreate. The writable database is opened in the
 * constructor, so onCreate or onUpgrade run at that point, and every call below reuses that
 * handle, opened again after close (a key change shuts the old session down).
 */
internal class SdkDatabaseHelper private constructor(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    private val database: SQLiteDatabase get() = writableDatabase

    /**
     * This runs before eventsTable and geotagTable below are initialized, so an onCreate or
     * onUpgrade fired here can only use the companion createTable functions.
     */
    init {
        writableDatabase
    }
    private val eventsTable = EventsTable()
    private val geotagTable = GeotagTable()

    /**
     * Out-of-memory and other failures both give two empty lists, so to the caller an error looks
     * the same as an empty table.
     */
    fun getEvents(limit: Int, filterIds: Collection<Int>): Pair<List<Event>, List<Int>> =
        try {
            eventsTable.getEvents(database, limit, filterIds)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            Pair.create(listOf(), listOf())
        } catch (e: Exception) {
            Logger.e(TAG, "getLastEvent: " + e.message)
            e.printStackTrace()
            Pair.create(listOf(), listOf())
        }

    val eventCount: Long
        get() = eventsTable.getEventCount(database)

    fun addGeotag(geotag: Geotag) {
        geotagTable.insertGeotag(database, geotag)
    }

    override fun onCreate(db: SQLiteDatabase) {
        EventsTable.createTable(db)
        GeotagTable.createTable(db)
        Logger.i(TAG, "SDKDatabaseHelper onCreate called.")
    }

    /**
     * A downgrade drops both tables and creates them anew. A failure here is only logged.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        try {
            db.execSQL("DROP TABLE IF EXISTS $GEOTAG_TABLE_NAME")
            db.execSQL("DROP TABLE IF EXISTS events")
            onCreate(db)
        } catch (e: Exception) {
            Logger.e(TAG, "Got exception on downgrading the database", e)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Logger.w(TAG, "Upgrading database from $oldVersion to $newVersion")

        // For example, from version 3 both blocks run: events are emptied and the geotag table is
        // rebuilt. From version 1 or 5, only the rebuild runs.
        if (oldVersion in 2..4) {
            try {
                db.delete("events", null, null)
            } catch (e: Exception) {
                Logger.e(TAG, "onUpgrade to v5:" + e.message)
            }

        }
        if (oldVersion < 6) {
            try {
                // Dropping the table discards every stored geotag before it is recreated with the
                // current schema.
                db.execSQL("DROP TABLE IF EXISTS $GEOTAG_TABLE_NAME")
                GeotagTable.createTable(db)
            } catch (e: Exception) {
                Logger.e(TAG, "onUpgradeDatabase to v6: " + e.message)
            }
        }
    }

    fun addEvents(events: Collection<Event>) {
        // The whole batch is one transaction. If any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every event in the call.
        database.beginTransaction()
        try {
            for (e in events) {
                eventsTable.insertEvent(database, e)
            }
            database.setTransactionSuccessful()
        } catch (e: Exception) {
            Logger.e(TAG, "events.addEvent: " + e.message)
            // The exception is not rethrown, so the default EventBus is where listeners learn of
            // the failure.
            EventBus.getDefault().post(ErrorEvent(TrackingError(6)))
        } finally {
            database.endTransaction()
        }
    }

    /**
     * The two deletes run outside a transaction, and each commits on its own.
     */
    fun clearAll() {
        geotagTable.deleteAll(database)
        eventsTable.deleteAll(database)
    }

    fun deleteGeotags(ids: List<Int>) {
        geotagTable.deleteGeotags(database, ids)
    }

    fun getGeotags(limit: Int): Pair<List<Geotag>, List<Int>> {
        return geotagTable.getGeotags(database, limit)
    }

    fun deleteEvents(eventIds: List<Int>) {
        eventsTable.deleteEvents(database, eventIds)
    }

    companion object {

        private const val GEOTAG_TABLE_NAME = "custom_events"
        private const val DATABASE_VERSION = 6
        private const val DATABASE_NAME = "com.dranetec.core_android_sdk.db"
        private const val TAG = "DBHelper"

        private var instance: SdkDatabaseHelper? = null

        /**
         * Synchronized on the companion so two threads can't build two helpers. The context is
         * used only on the first call; later ones ignore it.
         */
        @Synchronized
        fun getOrCreate(context: Context): SdkDatabaseHelper {
            if (instance == null) {
                instance = SdkDatabaseHelper(context)
            }
            return instance!!
        }
    }



}
