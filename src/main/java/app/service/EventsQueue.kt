/*
 * Sends stored events to the sync URL in batches of up to 100, draining the local database one
 * request at a time. New events are saved first and then sending starts. Each success deletes its
 * batch and sends the next if rows remain, while a failure only frees the ids for a later attempt.
 * Ids in flight are collected in pendingIds and passed to each batch query; that set is shared
 * between the synchronized sender and the network callbacks. Offline-state changes trigger resends
 * only after startService registers the listener.
 */
package app.service

import android.content.Context
import android.util.Pair
import app.config.AccountRepository
import app.db.SdkDatabaseHelper
import app.logging.Logger
import app.settings.SdkConfig
import app.services.DeviceUtils
import app.services.Scopes
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.dranetec.sdk.models.Event
import network.AuthorizedNetworkManager
import network.NetworkRequest
import java.util.concurrent.CopyOnWriteArraySet

internal class EventsQueue(
    private val mContext: Context,
    private val sdkState: SdkServiceState,
    private val mConfig: SdkConfig,
    private val mNetworkManager: AuthorizedNetworkManager,
    private val mAccountRepository: AccountRepository,
    private val mGson: Gson,
    private val mDbHelper: SdkDatabaseHelper
) : SdkServiceState.StateListener {

    private val pendingIds: MutableSet<Int> = CopyOnWriteArraySet()

    override fun onStateChanged(sdkServiceState: SdkServiceState, changedKey: String) {
        // Resends only when the offline flag changes and a connection is present; other keys are
        // ignored.
        if ("is_offline" == changedKey && !DeviceUtils.isNoInternet(mContext)) {
            sendQueuedEvents()
        }
    }

    fun sendEvents(events: List<Event>) {
        Scopes.launchOnDefault {
            // Events are stored before sending, so they stay queued if the send is skipped or
            // fails.
            mDbHelper.addEvents(events)
            sendQueuedEvents()
        }
    }

    fun startService() {
        sdkState.addListener(this)
        Scopes.launchOnDefault {
            sendQueuedEvents()
        }
    }

    fun stopService() {
        // Flushes once more before unregistering; the launched send is not awaited.
        Scopes.launchOnDefault { sendQueuedEvents() }
        sdkState.removeListener(this)
    }

    // Reading a batch and marking its ids pending (in sendEventsBatch) happen under one lock.
    @Synchronized
    private fun sendQueuedEvents() {
        // When offline nothing is read or marked pending, and the events wait in the database for
        // the next trigger.
        if (DeviceUtils.isNoInternet(mContext)) {
            Logger.warn(TAG, "No internet connection, cancelling events submission")
            return
        }
        // first holds the events and second their row ids, used side by side below.
        val list = mDbHelper.getEvents(TRANSMISSION_CHUNK_SIZE, pendingIds)
        if (list.first.isNotEmpty()) {
            sendEventsBatch(list)
        }
    }

    private fun sendEventsBatch(list: Pair<List<Event>, List<Int>>) {
        val url = mConfig.syncConfig.url
        Logger.debug(TAG, "executing network step for sending L1 event to server at $url")
        pendingIds.addAll(list.second)
        // If create returns null, the ids marked just above are unmarked at once so the rows can
        // be picked up again.
        NetworkRequest.create(
            TAG,
            url,
            mAccountRepository.accountToken,
            list.first,
            onSuccess(list.second),
            onError(list.second),
            mGson
        )
            ?.let {
                mNetworkManager.execute(it)
                Logger.debug(TAG, "Scheduled transmission for L1 events: ${list.first}")
            } ?: pendingIds.removeAll(list.second)
    }

    private fun onError(ids: List<Int>): (VolleyError) -> Unit = { error: VolleyError ->
        Logger.error(TAG, "post events network request failed", error)
        Scopes.launchOnDefault {
            // Frees the ids without deleting the rows, so the same events are sent on a later
            // trigger.
            pendingIds.removeAll(ids)
            sdkState.setLastAliveState(DeviceUtils.currentTimeMillis())
            // A failure whose body mentions the trial ending clears the whole database, not just
            // this batch.
            if (DeviceUtils.decodeResponseBody(error).contains("trial ended")
            ) {
                mDbHelper.clearAll()
            }
        }
    }

    private fun onSuccess(ids: List<Int>): (JsonObject) -> Unit = { response: JsonObject ->
        Logger.debug(TAG, "post events network request succeeded ")
        Scopes.launchOnDefault {
            mDbHelper.deleteEvents(ids)
            pendingIds.removeAll(ids)
            sdkState.setLastAliveState(DeviceUtils.currentTimeMillis())
            // Chains the next batch: for example, 250 stored events go out as 100, 100 and 50
            // across three successful requests.
            if (mDbHelper.eventCount > 0) {
                Logger.debug(TAG, "more events in db so starting transmission pipeline again")
                sendQueuedEvents()
            } else {
                Logger.debug(TAG, "no events in db so stopping transmission pipeline")
            }
        }
    }

    companion object {

        private const val TAG = "EventsQueue"
        /**
         * Maximum number of events per request.
         */
        private const val TRANSMISSION_CHUNK_SIZE = 100

    }
}
