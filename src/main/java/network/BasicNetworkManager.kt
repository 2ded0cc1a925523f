/*
 * Fetches a URL with OkHttp and hands the parsed JSON object or an error to the NetworkRequest's
 * Volley-style listeners. Only the URL is used, so the request's body, headers and method are not
 * sent. The callbacks run on OkHttp's own threads.
 */
package network

import app.logging.Logger
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

private const val TAG = "BasicNetworkManager"

class BasicNetworkManager internal constructor(private val okHttpClient: OkHttpClient, private val gson: Gson) :
    NetworkManager {

    override fun execute(networkRequest: NetworkRequest) {
        Logger.debug(TAG, "Executing request to url " + networkRequest.url)

        // The builder defaults to GET, so every request made here is a plain GET.
        val request = Request.Builder().url(networkRequest.url).build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                Logger.debug(TAG, "Got response $response")
                if (response.isSuccessful) {
                    // A missing body is treated as an empty JSON object, so the success listener
                    // still receives an object.
                    val body = response.body?.string() ?: "{}"
                    val jsonResponse = gson.fromJson(body, JsonObject::class.java)
                    networkRequest.listener.onResponse(jsonResponse)
                } else {
                    // The HTTP status message is wrapped in a VolleyError, so callers see this
                    // error in the same form as errors from the Volley path.
                    networkRequest.errorListener.onErrorResponse(VolleyError(response.message))
                    response.close()
                }
            }

            // Covers transport failures such as timeouts or connection loss, when no HTTP response
            // exists.
            override fun onFailure(call: Call, e: IOException) {
                Logger.error(TAG, "Failed to get url " + networkRequest.url + ", got exception " + e + " call " + call)
                networkRequest.errorListener.onErrorResponse(VolleyError(e))
            }
        })
    }
}
