/*
 * Checks that events can still be stored and read back when the database file on disk carries a
 * schema version higher than this code expects. The file is created with that version before
 * Host.start, so the SDK's helper opens the existing file instead of making a new one.
 */
package app.db

import android.content.Context
import app.services.ServiceHub
import com.dranetec.sdk.models.Event
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.Host

@RunWith(RobolectricTestRunner::class)
class SdkDatabaseHelperTest {

    @Test
    fun aDowngradedDatabaseStillStoresEvents() {
        // A newer build left its database behind.
        RuntimeEnvironment.getApplication().openOrCreateDatabase("com.dranetec.core_android_sdk.db", Context.MODE_PRIVATE, null)
            .use { it.version = 7 }
        // Starting after the file exists makes ServiceHub's helper meet the higher version.
        Host.start()
        val event = Event("status.update", "2024-01-01T00:00:01.000Z")
        ServiceHub.dbHelper.addEvents(listOf(event))
        assertEquals(listOf(event), ServiceHub.dbHelper.getEvents(10, emptyList()).first)
    }
}
