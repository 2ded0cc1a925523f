/*
 * Tests the authorized request path against BackendServer: a token is fetched with the publishable
 * key, reused while valid, refetched on 401 up to NetworkRequest.MAX_AUTH_ATTEMPTS, and a
 * trial-ended refusal is posted on the EventBus. The test subscribes itself to the default bus for
 * ErrorEvent and TrialEndedEvent and unsubscribes in finally. The phases run in order, and
 * backend.tokenRequests keeps counting across them.
 */
package network

import app.events.ErrorEvent
import app.services.ServiceHub
import backend.BackendServer
import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.google.gson.JsonObject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Host
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/** Network answers arrive within this many ms even on a loaded machine. */
private const val WAIT = 20_000L

@RunWith(RobolectricTestRunner::class)
class AuthorizedNetworkManagerTest {
    private val posted = CopyOnWriteArrayList<Any>()

    @Subscribe
    fun onError(event: ErrorEvent) {
        posted += event.error.code
        posted += "${event.error.message}"
    }

    @Subscribe
    fun onTrialEnded(event: TrialEndedEvent) {
        posted += TrialEndedEvent::class
    }

    @Test
    fun tokenIsFetchedReusedAndRefetchedOn401UpToTheLimit() {
        val backend = BackendServer.start(8089)
        try {
            Host.start()
            EventBus.getDefault().register(this)
            val account = ServiceHub.account.create(KEY, ServiceHub.createOsApis())
            val components = ServiceHub.getOrCreateInstance(account)
            fun send(): Any {
                val result = AtomicReference<Any>()
                // Success and error both land in result, so the caller tells them apart by type:
                // JsonObject or VolleyError.
                components.apiClient.execute(NetworkRequest.createSyncDeviceRequest(
                    "test", components.config.settingsUrl, { result.set(it) }, { result.set(it) }))
                assertTrue(Host.idleUntil(WAIT) { result.get() != null })
                return result.get()
            }

            // Not activated: the token request is refused, trial ended is posted, the request fails.
            assertTrue(send() is VolleyError)
            // A refused token request is still recorded: one request, with KEY.
            assertEquals(listOf(KEY), backend.tokenRequests)
            assertTrue(posted.containsAll(listOf(TrialEndedEvent::class, 2, "trial ended")))

            // Activated: one token, fetched with the publishable key, serves both requests.
            backend.activate(KEY)
            assertTrue(send() is JsonObject)
            assertTrue(send() is JsonObject)
            // The refused request plus one fetch; the second send reused the token.
            assertEquals(listOf(KEY, KEY), backend.tokenRequests)

            // A rejected token is refetched once and the request succeeds.
            account.cachedToken = "rejected"
            assertTrue(send() is JsonObject)
            assertEquals(3, backend.tokenRequests.size)

            // Tokens always rejected: after MAX_AUTH_ATTEMPTS refetches the caller gets a 401.
            backend.setTokenLifetime(-60)
            account.cachedToken = null
            assertEquals(401, (send() as VolleyError).networkResponse.statusCode)
            // Three token requests came before this phase, so exactly MAX_AUTH_ATTEMPTS were made
            // in it, including the fetch forced by the null cachedToken.
            assertEquals(3 + NetworkRequest.MAX_AUTH_ATTEMPTS, backend.tokenRequests.size)
        } finally {
            EventBus.getDefault().unregister(this)
            backend.stop()
        }
    }

    @Test
    fun trialEndedAndUnauthorizedAnswersAreRecognised() {
        fun answer(code: Int, body: String) = NetworkResponse(code, body.toByteArray(), false, 0, emptyList())
        // A trial end is recognised from a 403 or a 400 whose body contains the text, but not from
        // a 401 or from another body.
        assertTrue(GetAuthDataStep.isTrialEnded(answer(403, "trial ended")))
        assertTrue(GetAuthDataStep.isTrialEnded(answer(400, "account: trial ended")))
        assertFalse(GetAuthDataStep.isTrialEnded(answer(401, "trial ended")))
        assertFalse(GetAuthDataStep.isTrialEnded(answer(403, "forbidden")))
        assertTrue(GetAuthDataStep.isUnauthorized(answer(401, "")))
        assertFalse(GetAuthDataStep.isUnauthorized(null))
    }

    private companion object {
        const val KEY = "pk_auth"
    }
}
