/*
 * Builds a started Volley queue with no response cache and one network dispatch thread, so
 * requests go out one at a time.
 */
package network

import com.android.volley.Cache
import com.android.volley.Network
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache

private const val NUM_NETWORK_THREADS = 1

internal class HttpRequestQueue(cache: Cache, network: Network) :
    RequestQueue(cache, network, NUM_NETWORK_THREADS) {

    companion object {
        fun create(): HttpRequestQueue {
            val reqQueue = HttpRequestQueue(NoCache(), BasicNetwork(HurlStack()))
            // The queue is started before it is returned, so requests added later are dispatched
            // right away.
            reqQueue.start()
            return reqQueue
        }
    }
}
