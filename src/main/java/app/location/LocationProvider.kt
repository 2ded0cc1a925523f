/*
 * Supplies device locations from the fused location client, either as one high-accuracy fix or as
 * repeating updates. awaitValue suspends the caller until one of the two listener classes resumes
 * it with a location or an exception. subscribe keeps one update callback in the callback field,
 * removing the previous one before registering, and clear removes it again. Each update batch is
 * reduced to its newest location before reaching the caller's block.
 */
package app.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import app.service.Sensor
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class LocationProvider(
    private val context: Context
) : Sensor<Location> {

    /**
     * Callback registered for repeating updates, or null when no subscription is active; subscribe
     * replaces it and clear resets it.
     */
    private var callback: LocationCallback? = null
    /**
     * Reassigned in subscribe after a previous subscription is removed, so clear removes the
     * callback from the client it was registered on.
     */
    private var fusedClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

    private fun callbackFor(block: (Location) -> Unit): LocationCallback =
        LocationUpdateCallback(block)

    class LocationSuccessListener(private val continuation: Continuation<Location>) :
        OnSuccessListener<Location> {
        override fun onSuccess(location: Location?) {
            if (location == null) {
                // A successful task with no location is turned into an exception, so awaitValue
                // never returns null.
                continuation.resumeWithException(NullPointerException("empty location receive"))
            } else {
                continuation.resume(location)
            }
        }
    }

    class LocationFailureListener(private val continuation: Continuation<Location>) :
        OnFailureListener {
        override fun onFailure(exception: Exception) {
            continuation.resumeWithException(exception)
        }
    }

    @SuppressLint("MissingPermission")
    override suspend fun awaitValue(): Location = suspendCoroutine {
        fusedClient
                .getCurrentLocation(
                        LocationRequest.PRIORITY_HIGH_ACCURACY,
                        CancellationTokenSource().token
                )
                .addOnSuccessListener(LocationSuccessListener(it))
                .addOnFailureListener(LocationFailureListener(it))
    }

    @SuppressLint("MissingPermission")
    override fun subscribe(intervalSeconds: Int, block: (Location) -> Unit) {
        val request = LocationRequest.create()
        request.interval = TimeUnit.SECONDS.toMillis(intervalSeconds.toLong())
        // Integer division halves the interval: 5 seconds gives 2000 ms, 1 second gives 0.
        request.fastestInterval = TimeUnit.SECONDS.toMillis(intervalSeconds / 2.toLong())
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // The earlier subscription is removed first, so only the latest block receives updates.
        val previous = callback
        if (previous != null) {
            fusedClient.removeLocationUpdates(previous)
            fusedClient = LocationServices.getFusedLocationProviderClient(context)
        }
        val callback = callbackFor(block)
        // Updates arrive on the main looper, so block runs on the main thread.
        fusedClient.requestLocationUpdates(request, callback, context.mainLooper)
        this.callback = callback
    }

    override fun clear() {
        callback?.let {
            fusedClient.removeLocationUpdates(it)
        }
        callback = null
    }

    class LocationUpdateCallback(private val block: (Location) -> Unit): LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)
            var lastLocation : Location? = null
            // Pick the most recent location of the batch
            locationResult.locations.forEach { location ->
                if (lastLocation == null || lastLocation!!.elapsedRealtimeNanos < location.elapsedRealtimeNanos) {
                    lastLocation = location
                }
            }
            // An empty batch calls nothing; on equal timestamps the earlier entry wins because the
            // comparison is strict.
            lastLocation?.let { block(it) }
        }
    }
}
