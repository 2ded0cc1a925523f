/*
 * Describes one backend call and builds it for three payload kinds: device registration, event
 * batches and geotag batches. Each factory passes a lazily computed body to build. build returns
 * null and skips serializing when no token is given. The settings GET is created directly, with no
 * token check. listener is fixed, while errorListener, additionalHeaders and authAttempts are
 * mutable so the manager can change them as it retries.
 */
package network

import app.responses.DeviceRegistrationResponse
import app.services.ServiceHub
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.dranetec.sdk.models.DeviceInfo
import com.dranetec.sdk.models.Event
import com.dranetec.sdk.models.Geotag
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

/**
 * One backend request: the body goes out as gzipped JSON (HttpClient), the answer reaches listener
 * as a JSON object. AuthorizedNetworkManager adds headers and swaps errorListener for its 401 retry.
 */
class NetworkRequest(
    val tag: String,
    val url: String,
    val body: JsonElement,
    val listener: Response.Listener<JsonObject>,
    var errorListener: Response.ErrorListener,
    val method: Int
) {
    /**
     * Starts empty; none of the factories here put anything in it.
     */
    val additionalHeaders = HashMap<String, String>()

    /** Token refetches after a 401 so far. */
    var authAttempts = 0

    /**
     * The factories differ only in body and reply handling; all but the settings GET go through
     * build and share its token check.
     */
    companion object {
        const val MAX_AUTH_ATTEMPTS = 3

        /** Registers the device info (PATCH); the answer is parsed into a DeviceRegistrationResponse. */
        fun create(
            tag: String, url: String, token: String?, deviceInfo: DeviceInfo,
            listener: Response.Listener<DeviceRegistrationResponse>, errorListener: Response.ErrorListener
        ): NetworkRequest? {
            // The shared ServiceHub Gson serializes the device info body and also parses the
            // reply.
            val gson = ServiceHub.gson
            // The JSON object reply becomes a DeviceRegistrationResponse inside the success
            // listener, so a Gson parse failure throws from there and never reaches errorListener.
            return build(tag, url, token, Request.Method.PATCH, { gson.toJsonTree(deviceInfo) }, Response.Listener {
                listener.onResponse(gson.fromJson(it, DeviceRegistrationResponse::class.java))
            }, errorListener)
        }

        /** Posts a batch of events as a JSON array. */
        fun create(
            tag: String, url: String, token: String?, events: List<Event>,
            onSuccess: (JsonObject) -> Unit, onError: (VolleyError) -> Unit, gson: Gson
        ) = build(tag, url, token, Request.Method.POST, { gson.toJsonTree(events, object : TypeToken<List<Event>>() {}.type) },
            Response.Listener(onSuccess), Response.ErrorListener(onError))

        /** Posts a batch of geotags as a JSON array. */
        fun create(
            tag: String, url: String, token: String?, geotags: List<Geotag>, gson: Gson,
            onSuccess: (JsonObject) -> Unit, onError: (VolleyError) -> Unit
        ) = build(tag, url, token, Request.Method.POST, { gson.toJsonTree(geotags) },
            Response.Listener(onSuccess), Response.ErrorListener(onError))

        /** A GET without body: the device's settings or a config document. */
        fun createSyncDeviceRequest(tag: String, url: String, onSuccess: (JsonObject) -> Unit, onError: (VolleyError) -> Unit) =
            NetworkRequest(tag, url, JsonObject(), Response.Listener(onSuccess), Response.ErrorListener(onError), Request.Method.GET)

        /** Null without the account's token: no request can be made for it. */
        private fun build(
            tag: String, url: String, token: String?, method: Int, body: () -> JsonElement,
            listener: Response.Listener<JsonObject>, errorListener: Response.ErrorListener
        ) = token?.let { NetworkRequest(tag, url, body(), listener, errorListener, method) }
    }
}
