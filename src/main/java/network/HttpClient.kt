/*
 * Converts a NetworkRequest into a gzip-compressed JSON Volley request and adds it to a shared
 * queue. The queue is created lazily. enqueue fixes the HTTP method, copies the tag, sets a
 * timeout policy and turns caching off. GzipJsonRequest compresses the body, merges the standard
 * headers with the request's own headers, and parses the reply into a Gson JsonObject for the
 * caller's listener.
 */
package network

import android.content.Context
import android.os.Build
import app.logging.Logger
import app.services.DeviceUtils
import app.services.ServiceHub
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.util.HashMap
import java.util.TimeZone
import java.util.zip.GZIPOutputStream

class HttpClient(private val context: Context) {
    /**
     * The queue is created and started on the first enqueue and reused for every later request
     * from this client.
     */
    private val requestQueue by lazy {
        HttpRequestQueue.create()
    }

    fun enqueue(request: NetworkRequest, method: Int) {
        // For example, PATCH becomes PUT with the header X-HTTP-Method-Override set to PATCH. The
        // header is written into the NetworkRequest's own map, so it stays there if the request is
        // enqueued again.
        val finalMethod = when (method) {
            Request.Method.PATCH -> {
                // Sent as PUT with a method override header
                request.additionalHeaders["X-HTTP-Method-Override"] = "PATCH"
                Request.Method.PUT
            }
            else -> method
        }

        // A new Volley request is built per call, so the same NetworkRequest can be
        // enqueued again after a 401.
        val gzipJsonRequest = GzipJsonRequest(
            finalMethod,
            request.url,
            context,
            request.listener, request.errorListener,
            request.body.toString(), request.additionalHeaders
        )

        // The tag is copied so that requests can be grouped or cancelled by tag on the queue.
        gzipJsonRequest.tag = request.tag

        // Volley's DefaultRetryPolicy reads this value as its initial timeout in milliseconds.
        val timeoutDuration = 30000
        gzipJsonRequest.retryPolicy = DefaultRetryPolicy(
            timeoutDuration,
            -1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        //do not cache the responses
        gzipJsonRequest.setShouldCache(false)
        requestQueue.add(gzipJsonRequest)
    }

    /**
     * Volley request whose body is sent gzip-compressed and whose reply is parsed into a
     * JsonObject. Errors go to the error listener passed to the JsonRequest base class.
     */
    class GzipJsonRequest(
        method: Int,
        url: String?,
        context: Context,
        private val listener: Response.Listener<JsonObject>,
        errorListener: Response.ErrorListener?,
        private val requestBody: String,
        private val additionalHeaders: HashMap<String, String>
    ) : JsonRequest<JsonObject>(method, url, requestBody, listener, errorListener) {

        private val packageName: String = context.packageName

        private val gson: Gson = ServiceHub.gson

        @Throws(IOException::class)
        private fun compress(str: String): ByteArray {
            val outputStream = ByteArrayOutputStream()
            val gzip = GZIPOutputStream(outputStream)
            // The string is encoded as UTF-8 bytes. Closing the stream finishes the gzip trailer,
            // so the bytes must be read only after close.
            gzip.write(str.toByteArray())
            gzip.close()
            return outputStream.toByteArray()
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<JsonObject> {
            return try {
                // The charset comes from the response headers. Undecodable text and malformed JSON
                // both become a ParseError for the error listener.
                val json = String(response.data, charset(HttpHeaderParser.parseCharset(response.headers)))
                val jsonResponse = gson.fromJson(json, JsonObject::class.java)
                Response.success<JsonObject>(
                    jsonResponse,
                    HttpHeaderParser.parseCacheHeaders(response)
                )
            } catch (e: UnsupportedEncodingException) {
                Logger.error(TAG, "parseNetworkResponse: ", e)
                Response.error<JsonObject>(ParseError(response))
            } catch (e: JsonSyntaxException) {
                Logger.error(TAG, "parseNetworkResponse: ", e)
                Response.error<JsonObject>(ParseError(response))
            }
        }

        override fun deliverResponse(response: JsonObject) {
            listener.onResponse(response)
        }

        override fun getBody(): ByteArray {
            return try {
                // Compression happens each time Volley asks for the body. If it fails, an empty
                // body is sent instead of the request failing.
                compress(requestBody)
            } catch (e: Throwable) {
                Logger.warning(TAG, "Exception occurred while serializing request body: $e")
                ByteArray(0)
            }
        }

        override fun getHeaders(): MutableMap<String, String> {
            val headers = HashMap<String, String>()
            headers["User-Agent"] = "Beaconly Android 5.2.5 (Android ${Build.VERSION.RELEASE})"
            headers["Device-Time"] = DeviceUtils.currentIsoTime()
            headers["App-ID"] = packageName
            headers["timezone"] = TimeZone.getDefault().id
            headers["Content-Encoding"] = "gzip"
            // Request headers are added last, so they replace any standard header with the same
            // name, such as Authorization or the method override.
            headers.putAll(additionalHeaders)
            return headers
        }

        /**
         * Declares the pre-compression body as UTF-8 JSON. Content-Encoding above marks it as
         * gzip.
         */
        override fun getBodyContentType() = "application/json; charset=utf-8"
    }

    companion object {
        const val TAG = "HTTPClient"
    }
}
