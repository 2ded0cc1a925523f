package network

import app.config.AccountRepository
import app.logging.Logger
import app.services.Scopes
import app.settings.SdkConfig
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import java.net.HttpURLConnection

/**
 * Adds authorization headers to the request
 * If the request is unauthorized, retries it with a new auth token
 */
class AuthorizedNetworkManager(
    private val config: SdkConfig,
    private val accountRepository: AccountRepository,
    private val httpClient: HttpClient
) : NetworkManager {
    /**
     * Executes a [NetworkRequest]
     * Constructs final request, fetches auth token if necessary
     */
    override fun execute(networkRequest: NetworkRequest) {
        Logger.info(NETWORK_MANAGER, "Executing request $networkRequest")

        //if account is invalid, it makes no sense to try to send the request
        if (!accountRepository.isValid) {
            networkRequest.errorListener.onErrorResponse(VolleyError("Invalid account"))
            return
        }

        // Each 401 retry raises authAttempts, so once it reaches MAX_AUTH_ATTEMPTS the caller gets
        // a synthetic 401 instead of another token refresh and retry.
        if (NetworkRequest.MAX_AUTH_ATTEMPTS == networkRequest.authAttempts) {
            val response = NetworkResponse(HttpURLConnection.HTTP_UNAUTHORIZED, null, false, 0, null)
            networkRequest.errorListener.onErrorResponse(VolleyError(response))
            return
        }
        // Built per call; it reads the cached token, so a token cleared after a 401 is fetched
        // again here.
        val getAuthData = GetAuthDataStep(config, this, accountRepository)

        // Fetching a token suspends until the auth request answers, so it runs off the caller's
        // thread.
        Scopes.launchOnIo {
            when (val result = getAuthData.fetchAuthToken()) {
                is AuthToken -> addAuthHeaderAndSend(networkRequest, result.token)
                else -> {
                    Logger.info(NETWORK_MANAGER, "Can't perform the request without a token")
                    networkRequest.errorListener.onErrorResponse(VolleyError("Can't obtain authentication token"))
                }
            }
        }
    }

    fun sendRequest(request: NetworkRequest) {
        // Sends the token request without a bearer token or the 401 retry wrapper.
        httpClient.enqueue(request, Request.Method.POST)
    }

    private fun addAuthHeaderAndSend(request: NetworkRequest, token: String) {
        // Overwrites any earlier Authorization value, so a retry carries the newly fetched token.
        request.additionalHeaders["Authorization"] = "Bearer $token"
        // Captured so errors unrelated to authentication still reach the caller's own listener.
        val originalErrorListener = request.errorListener
        request.errorListener = Response.ErrorListener {
            handleAuthError(originalErrorListener, this@AuthorizedNetworkManager, request, it)
        }

        httpClient.enqueue(request, request.method)
    }

    companion object {
        private const val NETWORK_MANAGER = "NetworkManagerImpl"

        private fun handleAuthError(
            originalErrorListener: Response.ErrorListener,
            manager: AuthorizedNetworkManager,
            request: NetworkRequest,
            error: VolleyError?
        ) {
            val response = error?.networkResponse
            //can't check whether error is an auth problem
            if (response == null) {
                originalErrorListener.onErrorResponse(error)
                return
            }
            // Each retry wraps the listener again; once the limit is reached, the synthetic 401 passes
            // back through the earlier wrappers to the caller instead of starting another retry.
            if (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED &&
                request.authAttempts < NetworkRequest.MAX_AUTH_ATTEMPTS
            ) {
                Logger.warning(NETWORK_MANAGER, "invalid auth token")
                manager.accountRepository.cachedToken = null //token is probably expired, re-fetch at the next request
                // Counted before re-executing so execute stops once MAX_AUTH_ATTEMPTS is reached.
                request.authAttempts = request.authAttempts + 1
                //retry the request, it automatically fetches a new auth token
                manager.execute(request)
            } else {
                //deliver the error to the original caller if not related to authentication
                originalErrorListener.onErrorResponse(error)
            }
        }
    }
}
