/*
 * Checks AccountRepository over a real PersistentStore built on the Robolectric application:
 * account creation and device id derivation, metadata storage, and how cachedToken treats expired
 * tokens and key changes.
 */
package app.config

import app.config.TokenUtilsTest.Companion.jwt
import app.db.PersistentStore
import app.persistence.DefaultDataStore
import app.services.DeviceInfoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountRepositoryTest {

    private val app = RuntimeEnvironment.getApplication()
    private val os = DeviceInfoProvider(app)
    private val account = AccountRepository.getInstance(PersistentStore(DefaultDataStore.getInstance(app)))

    @Test
    fun createStoresTheKeyAndTheDeviceIdDerivedFromHardwareId() {
        assertFalse(account.isAccountCreated)
        assertFalse(account.isValid)
        account.create("", os)
        assertTrue(account.isAccountCreated)
        assertFalse(account.isValid)
        assertFalse(account.isRegistered())

        // The device id must equal getDeviceId for the same key and DeviceInfoProvider, so any
        // change to that derivation breaks this assertion.
        account.create("pk_a", os)
        assertTrue(account.isValid && account.isRegistered())
        assertEquals("pk_a", account.publishableKey)
        assertEquals(getDeviceId("pk_a", os), account.deviceId)
    }

    @Test
    fun metadataIsKeptApartFromTheDeviceId() {
        account.create("pk_a", os)
        val id = account.deviceId
        account.setDeviceMetadata("{\"fleet\":\"north\"}")
        assertEquals("{\"fleet\":\"north\"}", account.deviceMetadata)
        assertEquals(id, account.deviceId)
    }

    @Test
    fun expiredCachedTokenIsNotReturnedAndANewKeyDropsTheToken() {
        account.create("pk_a", os)
        // A token with this long-past expiry reads back as null, while one expiring in an hour
        // (now in seconds plus 3600) is returned as set.
        account.cachedToken = jwt(1700000000L)
        assertNull(account.cachedToken)
        val fresh = jwt(System.currentTimeMillis() / 1000 + 3600)
        account.cachedToken = fresh
        assertEquals(fresh, account.cachedToken)
        // Creating again with the same key keeps the token; only a different key clears it.
        account.create("pk_a", os)
        assertEquals(fresh, account.cachedToken)
        account.create("pk_b", os)
        assertNull(account.cachedToken)
    }
}
