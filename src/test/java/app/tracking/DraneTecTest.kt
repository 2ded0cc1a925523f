/*
 * Covers the SDK entry point's instance handling, device identity and debug logging. getInstance
 * rejects empty and null keys, returns the same instance for the same key and a new one for
 * another key, and its initial sync reaches the local BackendServer's settings endpoint. The
 * device id equals getDeviceId for the key and the device info, and setting a name or metadata
 * leaves it unchanged. enableDebugLogging turns on Logger output, which is read back through
 * ShadowLog.
 */
package app.tracking

import app.config.getDeviceId
import app.logging.Logger
import app.services.DeviceInfoProvider
import backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import testsupport.Host

@RunWith(RobolectricTestRunner::class)
class DraneTecTest {

    @Before
    fun setUp() {
        Host.start()
    }

    @Test
    fun getInstanceInitializesForAKeyAndANewKeyReplacesIt() {
        val backend = BackendServer.start(8089)
        try {
            initializeAndReplace(backend)
        } finally {
            backend.stop()
        }
    }

    private fun initializeAndReplace(backend: BackendServer) {
        // Both the blank key and the null key must raise IllegalArgumentException, as the
        // assertThrows helper below requires.
        assertThrows { DraneTec.getInstance("") }
        assertThrows { DraneTec.getInstance(null) }
        backend.activate("pk_a")
        val first = DraneTec.getInstance("pk_a")
        // The same key returns the same object, not a rebuilt one.
        assertSame(first, DraneTec.getInstance("pk_a"))
        assertEquals("pk_a", first.tracker.accountRepository.publishableKey)
        // The get_instance sync reaches the backend's settings.
        assertTrue(Host.idleUntil { backend.settingsRequests.isNotEmpty() })

        val second = DraneTec.getInstance("pk_b")
        assertNotSame(first, second)
        assertEquals("pk_b", second.tracker.accountRepository.publishableKey)
    }

    @Test
    fun deviceNameAndMetadataAreStoredAndTheDeviceIdStaysStable() {
        val sdk = DraneTec.getInstance("pk_c")
        val id = sdk.deviceId
        assertEquals(getDeviceId("pk_c", DeviceInfoProvider(Host.start())), id)
        // The setters return the SDK, so they chain, and the metadata map is stored as a JSON
        // string.
        sdk.setDeviceName("truck 7").setDeviceMetadata(mapOf<String, Any>("fleet" to "north"))
        val account = sdk.tracker.accountRepository
        assertEquals("truck 7", account.deviceName)
        assertEquals("{\"fleet\":\"north\"}", account.deviceMetadata)
        assertEquals(id, sdk.deviceId)
        assertNotEquals(account.deviceMetadata, sdk.deviceId)
    }

    @Test
    fun enableDebugLoggingSwitchesDebugOutputOn() {
        // Reset first, because Logger.enabled is global state shared across tests.
        Logger.enabled = false
        Logger.debug("DraneTecTest", "before")
        DraneTec.enableDebugLogging()
        assertTrue(Logger.enabled)
        Logger.debug("DraneTecTest", "after")
        val lines = ShadowLog.getLogsForTag("DraneTecTest").map { it.msg }
        assertFalse("before" in lines)
        assertTrue("after" in lines)
    }

    private fun assertThrows(block: () -> Unit) =
        assertTrue(runCatching(block).exceptionOrNull() is IllegalArgumentException)
}
