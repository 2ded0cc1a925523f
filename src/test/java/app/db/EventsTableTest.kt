/*
 * Exercises EventsTable against an in-memory SQLite database. Rows are inserted out of time order,
 * read back oldest first by recorded time within a limit while skipping given ids, and deleted by
 * id. A row with unparsable data is inserted directly to show that it counts against the limit, is
 * left out of the result and is removed from the table.
 */
package app.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.dranetec.sdk.models.Event
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Host

@RunWith(RobolectricTestRunner::class)
class EventsTableTest {

    @Test
    fun readsOldestFirstWithinLimitLeavingOutIdsAndDroppingUnreadableRows() {
        Host.start()
        // A null path gives an in-memory database, so each run starts empty.
        val db = SQLiteDatabase.create(null)
        EventsTable.createTable(db)
        val table = EventsTable()
        val late = Event("status.update", "2024-01-01T00:00:03.000Z", mapOf("hint" to "late"))
        val early = Event("status.update", "2024-01-01T00:00:01.000Z")
        val middle = Event("outage.stopped", "2024-01-01T00:00:02.000Z", mapOf("hint" to "tracking.paused"))
        // The insertion order gives ids 1, 2 and 3 to late, early and middle, and the id
        // assertions below rely on that.
        listOf(late, early, middle).forEach { table.insertEvent(db, it) }
        db.insert("events", null, ContentValues().apply {
            put("recorded_at", "2024-01-01T00:00:00.000Z"); put("data", "{not an event")
        })

        // The unreadable oldest row takes one place of the limit, is skipped and deleted.
        val first = table.getEvents(db, 2, listOf(3))
        assertEquals(listOf(early), first.first)
        // Ids come back parallel to the events: early is id 2, and id 3 was excluded by the skip
        // list.
        assertEquals(listOf(2), first.second)
        // Four rows minus the deleted unreadable one leaves three.
        assertEquals(3L, table.getEventCount(db))

        val all = table.getEvents(db, 10, emptyList())
        assertEquals(listOf(early, middle, late), all.first)
        // The order follows recorded_at, not the id order 1, 2, 3.
        assertEquals(listOf(2, 3, 1), all.second)

        table.deleteEvents(db, listOf(1, 3))
        assertEquals(listOf(early), table.getEvents(db, 10, emptyList()).first)
        db.close()
    }
}
