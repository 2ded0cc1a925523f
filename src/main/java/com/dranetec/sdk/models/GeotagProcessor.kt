/*
 * Builds geotag records from the SDK state, stores each one in a local database and sends the
 * stored rows to a server in batches, deleting rows only after a successful send. Every send,
 * whether started by createGeotag, at construction or by a connectivity signal, goes through
 * sendEvent. That path saves the new geotag if there is one, reads a batch, dispatches it, and
 * then deletes, retries or logs depending on the NetworkResult. The suspend helpers wrap work
 * launched on other scopes with suspendCoroutine, so sendEvent runs these steps strictly in order.
 * When no connection is reported, a receiver or network callback that removes itself after one
 * trigger starts another send of all stored rows.
 */
package com.dranetec.sdk.models

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.os.Build
import android.util.Pair
import app.config.AccountRepository
import app.db.SdkDatabaseHelper
import app.logging.Logger
import app.service.SdkServiceState
import app.services.DeviceUtils
import app.services.Scopes
import app.settings.SdkConfig
import com.google.gson.Gson
import com.dranetec.sdk.DraneTecEvents
import com.dranetec.sdk.DraneTecEvents.LocationDistanceEvent
import com.dranetec.sdk.DraneTecEvents.ReasonEvent
import com.dranetec.sdk.DraneTecEvents.ReasonEvent.Reason
import com.dranetec.sdk.createLocationEvent
import com.dranetec.sdk.createReasonEvent
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import com.android.volley.NoConnectionError
import network.AuthorizedNetworkManager
import network.NetworkRequest

internal class GeotagProcessor(
	val context: Context,
	private val networkManager: AuthorizedNetworkManager,
	private val config: SdkConfig,
	private val accountRepository: AccountRepository,
	private val gson: Gson,
	val dbHelper: SdkDatabaseHelper,
	private val sdkServiceState: SdkServiceState
) {

	/**
	 * Decides what sendEvent does after a dispatch: SUCCESS deletes the sent rows, NO_CONNECTION
	 * registers a retry, and FAILURE only logs and keeps the rows.
	 */
	enum class NetworkResult {
		SUCCESS,
		FAILURE,
		NO_CONNECTION
	}

	init {
		// Starts sending the rows already in the database as soon as the processor is built,
		// without adding a new geotag.
		sendAllStoredEvents()
	}

	/**
	 * An empty list returns at once without touching the database; otherwise the caller suspends
	 * until the delete has finished on the default scope.
	 */
	suspend fun deleteGeotags(ids: List<Int>) =
		if (ids.isEmpty()) {
			// nothing to delete
		} else {
			suspendCoroutine<Unit> { continuation ->
				Scopes.launchOnDefault {
					Logger.d(TAG, "Delete geotags $ids")
					dbHelper.deleteGeotags(ids)
					continuation.resume(Unit)
				}
			}
		}

	/**
	 * Resumes once per call: with SUCCESS for an empty list without any network use, from the
	 * response or error listener, or with FAILURE when no request could be built.
	 */
	suspend fun dispatchToNetwork(geotags: List<Geotag>): NetworkResult =
		suspendCoroutine { continuation ->
			if (geotags.isEmpty()) {
				Logger.d(TAG, "No geotags to send")
				continuation.resume(NetworkResult.SUCCESS)
			} else {
				val httpRequest = NetworkRequest.create(
					"GeotagProcessor",
					config.getEndpoints().getBaseUrl(),
					accountRepository.accountToken,
					geotags,
					gson,
					{
						Logger.d(TAG, "Got geotags response $it")
						continuation.resume(NetworkResult.SUCCESS)
					},
					{
						Logger.e(TAG, "Failed to send geotags", it)
						// Only a NoConnectionError counts as a missing connection and leads to a retry,
						// while any other error just leaves the rows stored.
						if (it is NoConnectionError) {
							continuation.resume(NetworkResult.NO_CONNECTION)
						} else {
							continuation.resume(NetworkResult.FAILURE)
						}
					}
				) ?: run {
					// A null request means nothing can be sent, so resume here and return before
					// execute is reached.
					continuation.resume(NetworkResult.FAILURE)
					return@suspendCoroutine
				}
				networkManager.execute(httpRequest)
			}
		}

	/**
	 * Returns the batch together with the row ids, which sendEvent later passes to deleteGeotags
	 * so that only the rows that were sent get removed.
	 */
	suspend fun fetchFromDatabase(dbHelper: SdkDatabaseHelper): Pair<List<Geotag>, List<Int>> =
		suspendCoroutine { continuation ->
			Scopes.launchOnDefault {
				continuation.resume(dbHelper.getGeotags(CUSTOM_EVENTS_BATCH_SIZE))
			}

		}

	/**
	 * Creates the callback once and reuses it, so a second registration of the same object throws
	 * the IllegalArgumentException that scheduleRetryOnNetworkAvailability catches.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	private fun getNetworkCallback(connectivityManager: ConnectivityManager): NetworkCallback {
		if (networkAvailabilityCallback == null) {
			networkAvailabilityCallback = object : NetworkCallback() {
				override fun onAvailable(network: Network) {
					super.onAvailable(network)
					Logger.d(TAG, "Network availability notification received")
					sendAllStoredEvents()
					// Removing the callback after one notification means later network changes
					// send nothing until the next NO_CONNECTION registers it again.
					connectivityManager.unregisterNetworkCallback(this)
				}
			}
		}
		return networkAvailabilityCallback!!
	}

	/**
	 * Waits until the row is written, so the fetch that follows in sendEvent includes it.
	 */
	suspend fun saveToDatabase(geotag: Geotag) =
		suspendCoroutine<Unit> { continuation ->
			Scopes.launchOnDefault {
				dbHelper.addGeotag(geotag)
				continuation.resume(Unit)
			}
		}

	fun scheduleRetryOnNetworkAvailability(context: Context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // For Android 6 and below we use broadcast receiver
			// to detect connection and try to send events
			val intentFilter = IntentFilter()
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
			val networkStatusReceiver = NetworkStatusReceiver()
			this.context.registerReceiver(networkStatusReceiver, intentFilter)
		} else { // For Android 7 and up, we use register default network callback
			val connectivityManager =
				context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
			try {
				connectivityManager.registerDefaultNetworkCallback(getNetworkCallback(connectivityManager))
			} catch (e: IllegalArgumentException) {
				// Already registered: its onAvailable sends every stored geotag, this one included.
				Logger.d(TAG, "Network availability callback already registered")
			}
		}
	}

	private fun sendAllStoredEvents() {
		sendEvent(null)
	}

	private fun sendEvent(geotag: Geotag?) {
		Logger.d(TAG, "sending geotag $geotag")

		Scopes.launchOnIo {
			if (geotag != null) {
				saveToDatabase(geotag)
			}
			// The let turns the android.util.Pair into a Kotlin Pair so it can be destructured.
			val (geotags, ids) = fetchFromDatabase(dbHelper).let { it.first to it.second }
			// For example, one new geotag plus four stored rows sends five rows; on SUCCESS those
			// five ids are deleted, and on NO_CONNECTION all five stay stored for the retry.
			when (dispatchToNetwork(geotags)) {
				NetworkResult.SUCCESS -> deleteGeotags(ids)
				NetworkResult.NO_CONNECTION -> scheduleRetryOnNetworkAvailability(context)
				NetworkResult.FAILURE -> Logger.w(TAG, "Failed to send geotags")
			}
		}
	}

	// Builds a geotag from the current SDK state, queues it for sending and returns
	// either the location event or the reason why no location could be attached
	fun createGeotag(
		eventData: Map<String, *>,
		location: GeoJSONLocation?
	): DraneTecEvents {
		val locationStateValue = sdkServiceState.getLocation()
		// The first matching branch wins. Tracking that is off reports NOT_TRACKING even when
		// permissions are also missing, and a null location reports START_HAS_NOT_FINISHED rather
		// than NO_GPS_SIGNAL while the start is pending.
		val event = when {
			sdkServiceState.isNotTracking() -> createReasonEvent(Reason.NOT_TRACKING)
			!sdkServiceState.isLocationPermissionState() -> createReasonEvent(Reason.MISSING_LOCATION_PERMISSION)
			!sdkServiceState.isActivityPermitted() -> createReasonEvent(Reason.MISSING_ACTIVITY_PERMISSION)
			!sdkServiceState.isLocationEnabled() -> createReasonEvent(Reason.LOCATION_SERVICE_DISABLED)
			locationStateValue == null && sdkServiceState.isStartPending() -> createReasonEvent(Reason.START_HAS_NOT_FINISHED)
			locationStateValue == null -> createReasonEvent(Reason.NO_GPS_SIGNAL)
			sdkServiceState.isGpsStuck() -> createReasonEvent(Reason.NO_GPS_SIGNAL)
			sdkServiceState.isEmissionDue(DeviceUtils.currentTimeMillis()) -> createReasonEvent(Reason.RESTART_REQUIRED)
			else -> createLocationEvent(locationStateValue, location)
		}
		// A reason event leaves the distance null and a distance event leaves the reason null; the
		// geotag is stored and sent in either case.
		val distanceGeotag = (event as? LocationDistanceEvent)?.distance
		val reason = (event as? ReasonEvent)?.reason?.name
		val geotag = Geotag(eventData, null, location, locationStateValue, distanceGeotag, reason)
		sendEvent(geotag)

		return event
	}

	private inner class NetworkStatusReceiver : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			// While there is no internet the broadcast is ignored and the receiver stays
			// registered until a connected broadcast arrives.
			if (DeviceUtils.isNoInternet(context)) {
				return
			}
			val action = intent.action
			if (action != null)
				if (action == ConnectivityManager.CONNECTIVITY_ACTION) {
					Logger.d(TAG, "Received connectivity change broadcast")
					sendAllStoredEvents()
					context.unregisterReceiver(this)
				}
		}
	}

	/**
	 * Kept across calls so that the same callback object is registered and later unregistered.
	 */
	private var networkAvailabilityCallback: NetworkCallback? = null

	companion object {
		/**
		 * Passed to getGeotags as the batch size for each send.
		 */
		private const val CUSTOM_EVENTS_BATCH_SIZE = 100
		private const val TAG = "GeotagProcessor"
	}

}
