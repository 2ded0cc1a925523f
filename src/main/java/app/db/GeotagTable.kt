/*
 * Stores geotag records in an SQLite table and reads them back as Geotag objects paired with their
 * row ids. Writes turn the data map and both locations into JSON text columns. Reads undo this
 * column by column, and bad or missing JSON becomes an empty or null value, so one bad row doesn't
 * fail the batch. A caller reads a batch with getGeotags, handles it, then passes the returned ids
 * to deleteGeotags. Those ids are the autoincrement row keys, not the event_id column.
 */
package app.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.util.Pair
import com.dranetec.sdk.models.GeoJSONLocation
import com.dranetec.sdk.models.Geotag
import app.services.ServiceHub
import app.logging.Logger
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class GeotagTable : SqlTable() {

    // Sentinel values and non-positive deviations are read as "no deviation".
    private fun readDeviation(cursor: Cursor): Int? {
        // Index 6 is the deviation column only because of the projection order in getGeotags, so
        // the two must be reordered together.
        val deviation = cursor.getInt(6)
        return if (deviation in listOf(Int.MAX_VALUE, 0, Int.MIN_VALUE)) {
            null
        } else {
            // For example, 15 is returned as is, while -3 gives null.
            if (deviation > 0) {
                deviation
            } else {
                null
            }
        }
    }
    /**
     * Returns null for a NULL column, an empty string or JSON that fails to parse. Parse errors
     * are logged and not rethrown, so a bad location only blanks that field of the row.
     */
    private fun readLocation(cursor: Cursor, index: Int): GeoJSONLocation? =
        cursor.getString(index)
            ?.let { locationString ->
                return@let if (locationString.isNullOrEmpty()) {
                    null
                } else {
                    try {
                        ServiceHub.gson.fromJson<GeoJSONLocation>(locationString, GeoJSONLocation::class.java)
                    } catch (ex: Exception) {
                        Logger.e(TAG, "Can't deserialize location string due to error", ex)
                        null
                    }
                }
            }

    fun insertGeotag(db: SQLiteDatabase, event: Geotag) {
        val storedEvent = ContentValues()
        storedEvent.put("recorded_at", event.mRecordedAt)
        // Read back in getGeotags through mapType.
        storedEvent.put("data", ServiceHub.gson.toJson(event.mData))
        storedEvent.put("event_id", event.mId)

        // A null location is stored as SQL NULL, which readLocation turns back into null.
        storedEvent.put("expected_location", event.mExpectedlocation?.let {
            ServiceHub.gson.toJson(it)
        })

        storedEvent.put("device_location", event.mDeviceLocation?.let {
            ServiceHub.gson.toJson(it)
        })

        // Stored unfiltered; readDeviation filters the sentinel values only when the row is read.
        storedEvent.put("deviation", event.mDeviation)
        storedEvent.put("outage_reason", event.mOutageReason)

        Logger.i(TAG, "Adding geotag data to table $storedEvent")

        try {
            // Exceptions are logged here and are not passed on to the caller.
            db.insert(TABLE_NAME, null, storedEvent)
        } catch (e: Exception) {
            Logger.e(TAG, "custom_events.addEvent: " + e.message)
        }
    }

    fun deleteAll(db: SQLiteDatabase) {
        db.delete(TABLE_NAME, null, null)
    }

    fun deleteGeotags(db: SQLiteDatabase, eventIds: List<Int>) {
        try {
            // The clause is built by joining the ids, so [3, 7] becomes "id IN (3,7)". The ids are
            // the row keys returned by getGeotags, and errors are logged, not rethrown.
            db.delete(
                TABLE_NAME, "id IN " + eventIds.joinToString(separator = ",", prefix = "(",
                    postfix = ")"), null
            )
        } catch (e: Exception) {
            Logger.e(TAG, "custom_events.deleteEvents: " + e.message)
        }
    }

    fun getGeotags(db: SQLiteDatabase, limit: Int?): Pair<List<Geotag>, List<Int>> {
        // A null limit reads at most 5000 rows. The value goes into the query as the LIMIT text.
        val limitString = limit?.toString() ?: "5000"

        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.tables = TABLE_NAME

        // Ascending on the recorded_at text, so a limited read takes the rows with the smallest
        // recorded_at values.
        val sortOrder = "$TABLE_NAME.recorded_at"
        // The projection order fixes the indices 0 to 7 used below and in readDeviation.
        val cursor = queryBuilder.query(
            db,
            arrayOf("$TABLE_NAME.id", ColumnName.data, ColumnName.recordedAt,
                ColumnName.expectedLocation, ColumnName.eventId, ColumnName.deviceLocation,
                ColumnName.deviation, ColumnName.outage
            ),
            null, null, null, null, sortOrder, limitString
        )

        // A missing or closed cursor yields two empty lists.
        return if (cursor != null && !cursor.isClosed) {
            val events = mutableListOf<Geotag>()
            val ids = mutableListOf<Int>()
            try {
                if (cursor.moveToFirst()) {
                    do {
                        if (cursor.isClosed)
                            break
                        // The id comes from the INTEGER PRIMARY KEY column and is the value
                        // deleteGeotags expects.
                        val id = cursor.getString(0).toInt()
                        // Bad data JSON becomes an empty map rather than dropping the row. A JSON
                        // null also becomes an empty map through the elvis.
                        val data: Map<String, Any> =
                            kotlin.runCatching {
                                ServiceHub.gson.fromJson<Map<String, Any>>(
                                    cursor.getString(1), mapType
                                ) ?: mapOf()
                            }
                                .getOrElse { throwable ->
                                    Logger.e(TAG, "Can't deserialize data string due to error", throwable)
                                    mapOf()
                                }
                        val recordedAt = cursor.getString(2)
                        val expectedLocation = readLocation(cursor, 3)
                        val eventId = cursor.getString(4)
                        val deviceLocation = readLocation(cursor, 5)
                        val deviation = readDeviation(cursor)
                        val outageReason = cursor.getString(7)

                        events.add(
                            Geotag(data, recordedAt, eventId, id,
                                expectedLocation, deviceLocation, deviation, outageReason
                            )
                        )
                        ids.add(id)
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                // The loop stops at the failing row, but the rows already collected are still
                // returned.
                Logger.e(TAG, "custom_events.getLastEvent: " + e.message)
            } finally {
                // The cursor is closed on every path through the try.
                cursor.close()
            }
            Pair.create(events, ids)
        } else {
            Pair(listOf<Geotag>(), listOf<Int>())
        }
    }

    companion object {
        /**
         * The same literal is GEOTAG_TABLE_NAME in SdkDatabaseHelper, which drops and recreates
         * this table by that name, so the two must change together.
         */
        private const val TABLE_NAME = "custom_events"

        private object ColumnName {
            const val recordedAt = "recorded_at"
            const val data = "data"
            const val expectedLocation = "expected_location"
            const val deviceLocation = "device_location"
            const val deviation = "deviation"
            const val outage = "outage_reason"
            const val eventId = "event_id"
        }

        /**
         * Keeps the generic Map<String, Any> type that Gson needs, since a plain class literal
         * loses the type arguments.
         */
        private val mapType: Type = object : TypeToken<Map<String, Any>>() {}.type

        private const val TAG = "GeotagTable"
        fun createTable(database: SQLiteDatabase) {
            // AUTOINCREMENT keeps row ids from being reused after deletes, so an id handed out by
            // getGeotags never points at a later row.
            SqlTable.createTable(TABLE_NAME, database,
                "CREATE TABLE IF NOT EXISTS $TABLE_NAME (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "${ColumnName.recordedAt} TEXT, ${ColumnName.data} TEXT NOT NULL," +
                    "${ColumnName.eventId} TEXT NOT NULL, " +
                    "${ColumnName.expectedLocation} TEXT, ${ColumnName.deviceLocation} TEXT, " +
                    "${ColumnName.deviation} INTEGER, ${ColumnName.outage} TEXT );"
            )
        }
    }

}
