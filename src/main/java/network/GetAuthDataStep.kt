/*
 * Turns the callback-based token request into a suspend call that resumes once with AuthToken or
 * NoToken. It checks the account first, then the token cached in AccountRepository. Only when no
 * token is cached does it POST device credentials through AuthorizedNetworkManager.sendRequest,
 * which skips the bearer header and 401 retry. A successful response refreshes the cache that
 * later calls read. A failed one may post trial-ended and error events before resuming with
 * NoToken.
 */
package network

import android.util.Base64
import app.config.AccountRepository
import app.events.ErrorEvent
import app.logging.Logger
import app.services.ServiceHub
import app.settings.SdkConfig
import app.tracking.TrackingError
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.JsonObject
import org.greenrobot.eventbus.EventBus
import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class GetAuthDataStep(
    private val config: SdkConfig,
    private val networkManager: AuthorizedNetworkManager,
    private val accountRepository: AccountRepository
) {

    suspend fun fetchAuthToken(): AuthResult {
        // The coroutine stays suspended until one of the branches below calls resume, either at
        // once or from a network callback.
        return suspendCoroutine { continuation ->
            if (!accountRepository.isValid) {
                Logger.error(GET_AUTH_DATA_STEP_TAG, "Account is invalid. Won't fetch the token")
                continuation.resume(NoToken)
                return@suspendCoroutine
            }
            val savedToken = accountRepository.cachedToken
            if (savedToken == null) {
                // The request body is a JSON tree with the device id and the fixed scope
                // "generation".
                val jsonObject = ServiceHub.gson.toJsonTree(mapOf("device_id" to accountRepository.deviceId, "scope" to "generation"))
                val request = NetworkRequest(
                    GET_AUTH_DATA_STEP_TAG,
                    config.baseUrl,
                    jsonObject,
                    Response.Listener<JsonObject> { response ->
                        Logger.info(GET_AUTH_DATA_STEP_TAG, "Got auth token response")
                        val token = response["access_token"].asString
                        // The token is cached before resuming, so later fetches return it without
                        // a network call until the cache is cleared.
                        accountRepository.cachedToken = token

                        continuation.resume(AuthToken(token))
                    },
                    Response.ErrorListener { error ->
                        Logger.warning(GET_AUTH_DATA_STEP_TAG, "Authentication failed", error)
                        var trackingError: TrackingError? = null
                        val response = error?.networkResponse
                        // A trial-ended reply posts its own event and also builds a tracking error
                        // that carries the raw response body.
                        if (isTrialEnded(response)) {
                            EventBus.getDefault().post(TrialEndedEvent())
                            trackingError = TrackingError(2, response?.data?.decodeToString())
                        } else if (isUnauthorized(response)) {
                            trackingError = TrackingError(1)
                        }
                        if (trackingError != null) {
                            EventBus.getDefault().post(ErrorEvent(trackingError))
                        }
                        // Every error path resumes with NoToken, so callers receive a result
                        // instead of an exception.
                        continuation.resume(NoToken)
                    },
                    Request.Method.POST
                )
                // Basic auth uses the publishable key as the user name and an empty password. For
                // example, the key "pk" becomes "pk:", which encodes to "cGs6".
                val authHeader = accountRepository.publishableKey + ":"
                val encodedAuthHeader = Base64.encodeToString(authHeader.toByteArray(), Base64.NO_WRAP)
                with(request) {
                    additionalHeaders["Authorization"] = "Basic $encodedAuthHeader"
                }
                // The token request goes out directly, because routing it through execute would
                // need a token first.
                networkManager.sendRequest(request)
            } else {
                Logger.info(GET_AUTH_DATA_STEP_TAG, "Returning cached login")
                continuation.resume(AuthToken(savedToken))
            }
        }
    }

    companion object {
        private const val GET_AUTH_DATA_STEP_TAG = "GetAuthDataStep"

        private val skippedStatusCodes = listOf(
            HttpURLConnection.HTTP_BAD_REQUEST,
            HttpURLConnection.HTTP_FORBIDDEN
        )

        fun isUnauthorized(response: NetworkResponse?) = response?.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED

        fun isTrialEnded(response: NetworkResponse?): Boolean {
            // Only 400 and 403 responses are checked. A null response gives a null status, which
            // the list does not contain, so the result is false.
            val result = skippedStatusCodes.contains(response?.statusCode)
            if (result) {
                // The body is decoded and searched for the text "trial ended". A missing body
                // becomes an empty string and yields false.
                return response?.data?.decodeToString().orEmpty().contains("trial ended")
            }
            return false
        }
    }
}
