/*
 * Checks the token helpers against fixed inputs. The device id is the uppercased name-based UUID
 * of the hardware id followed by the key. A JWT's expiry is read from the exp claim of its middle,
 * Base64-encoded part, and a token that cannot be parsed never expires. unquote removes one pair
 * of surrounding quotes. Test tokens come from the companion's jwt helper, device ids are fed
 * through the small Os implementation of OsApis, and Robolectric supplies android.util.Base64.
 */
package app.config

import android.util.Base64
import app.services.OsApis
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class TokenUtilsTest {

    /**
     * Only the hardware id varies between cases; the other two flags stay null.
     */
    private class Os(override val hardwareId: String?) : OsApis {
        override val isForegroundEnabled: Boolean? = null
        override val isLocationTrackingEnabled: Boolean? = null
    }

    @Test
    fun deviceIdIsTheUppercaseNameUuidOfHardwareIdAndSeed() {
        // Hardware id and key are joined with no separator, so "hw-1" and "pk_a" give the name
        // "hw-1pk_a".
        val expected = UUID.nameUUIDFromBytes("hw-1pk_a".toByteArray()).toString().uppercase()
        assertEquals(expected, getDeviceId("pk_a", Os("hw-1")))
        // The repeated identical call checks that the id is stable across calls.
        assertEquals(expected, getDeviceId("pk_a", Os("hw-1")))
        assertTrue(expected != getDeviceId("pk_a", Os("hw-2")))
    }

    @Test
    fun jwtExpiryIsReadFromTheExpClaim() {
        // exp is in seconds and the helper returns milliseconds, so 1700000000 becomes
        // 1700000000000.
        assertEquals(1700000000000L, getJwtExpirationTimestampMilliseconds(jwt(1700000000L)))
        assertTrue(jwtTokenStringExpired(jwt(1700000000L)))
        assertFalse(jwtTokenStringExpired(jwt(System.currentTimeMillis() / 1000 + 3600)))
        // Tokens encode the payload URL-safe: this one holds a '-'.
        val urlSafe = Base64.encodeToString("{\"exp\":1700000000,\"sub\":\"driver>>\"}".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        assertTrue('-' in urlSafe)
        assertTrue(jwtTokenStringExpired("e30.$urlSafe.sig"))
        // Unparsable tokens never expire.
        assertEquals(Long.MAX_VALUE, getJwtExpirationTimestampMilliseconds("not-a-jwt"))
        assertFalse(jwtTokenStringExpired("not-a-jwt"))
    }

    @Test
    fun unquoteStripsSurroundingQuotesOnly() {
        assertEquals("abc", "'abc'".unquote())
        assertEquals("abc", "\"abc\"".unquote())
        assertEquals("abc", "abc".unquote())
        // A quote inside the string, not around it, yields an empty string rather than the input
        // unchanged.
        assertEquals("", "a'b".unquote())
    }

    companion object {
        /**
         * Builds a three-part token whose header and payload are standard Base64 without line
         * breaks; the third part is a fixed literal.
         */
        fun jwt(exp: Long): String {
            fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)
            return part("{\"alg\":\"none\"}") + "." + part("{\"exp\":$exp}") + ".sig"
        }
    }
}
