/*
 * Persists queued events as JSON rows and pages them out oldest first. Rows are written one at a
 * time with insertOrThrow, read in batches that leave out the given ids, and deleted by id. Rows
 * that cannot be read are removed during the read itself. Every method takes the open
 * SQLiteDatabase from its caller, which owns any transaction.
 */
package app.db

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.util.Pair
import app.logging.Logger
import app.services.ServiceHub
import com.dranetec.sdk.models.Event

/**
 * Stores events in the events table, each row holding the event's JSON (EventAdapter).
 */
class EventsTable : SqlTable() {

    fun insertEvent(db: SQLiteDatabase, event: Event) {
        val values = ContentValues()
        // The column has TEXT affinity, so getEvents orders rows by the text of recordedAt, and
        // the autoincrement id breaks ties in insertion order.
        values.put("recorded_at", event.recordedAt)
        // The whole event is kept as JSON, and getEvents reads it back with the same
        // ServiceHub.gson.
        values.put("data", ServiceHub.gson.toJson(event, Event::class.java))
        // insertOrThrow, so SdkDatabaseHelper.addEvents rolls the whole batch back on a failure.
        db.insertOrThrow(TABLE_NAME, null, values)
    }

    /**
     * Returns at most limit events, oldest first, leaving out the rows whose ids are in filterIds,
     * together with their row ids. Rows that cannot be read as an event are deleted, so they
     * neither block the queue nor are sent.
     */
    fun getEvents(db: SQLiteDatabase, limit: Int, filterIds: Collection<Int>): Pair<List<Event>, List<Int>> {
        // The query has one placeholder per filtered id, each bound as a string. For example, ids
        // [3, 7] give "id NOT IN (?,?)" with the arguments ["3","7"]. An empty filter passes a
        // null selection and an empty argument array.
        val selection = if (filterIds.isEmpty()) null
        else "id NOT IN (" + filterIds.joinToString(",") { "?" } + ")"
        val events = mutableListOf<Event>()
        val ids = mutableListOf<Int>()
        val badIds = mutableListOf<Int>()
        // The limit also counts unreadable rows, so a batch can return fewer than limit events
        // even when more readable rows remain.
        db.query(
            TABLE_NAME, arrayOf("id", "data"), selection, filterIds.map { it.toString() }.toTypedArray(),
            null, null, "recorded_at, id", limit.toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getInt(0)
                val event = try {
                    // Gson returns null for null or empty input, and that row lands in badIds just
                    // as a parse failure does.
                    ServiceHub.gson.fromJson(cursor.getString(1), Event::class.java)
                } catch (e: Exception) {
                    Logger.e(TAG, "Skipping unreadable event row $id", e)
                    null
                }
                if (event == null) {
                    badIds.add(id)
                } else {
                    events.add(event)
                    ids.add(id)
                }
            }
        }
        if (badIds.isNotEmpty()) {
            // This runs after use has closed the cursor, so the delete does not overlap the open
            // query.
            deleteEvents(db, badIds)
        }
        return Pair.create(events, ids)
    }

    /**
     * The count includes rows that getEvents would later find unreadable and delete.
     */
    fun getEventCount(db: SQLiteDatabase): Long = DatabaseUtils.queryNumEntries(db, TABLE_NAME)

    /**
     * Ids are bound as string arguments, one placeholder each, in the same way as the NOT IN
     * filter in getEvents.
     */
    fun deleteEvents(db: SQLiteDatabase, eventIds: List<Int>) {
        db.delete(
            TABLE_NAME, "id IN (" + eventIds.joinToString(",") { "?" } + ")",
            eventIds.map { it.toString() }.toTypedArray()
        )
    }

    fun deleteAll(db: SQLiteDatabase) {
        db.delete(TABLE_NAME, null, null)
    }

    companion object {
        private const val TABLE_NAME = "events"
        private const val TAG = "EventsTable"

        /**
         * IF NOT EXISTS makes this do nothing on an existing table. AUTOINCREMENT keeps ids from
         * being reused, which the tie-break ordering relies on.
         */
        fun createTable(db: SQLiteDatabase) {
            SqlTable.createTable(
                TABLE_NAME, db,
                "CREATE TABLE IF NOT EXISTS $TABLE_NAME (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "recorded_at TEXT, data TEXT NOT NULL);"
            )
        }
    }
}
