/*
 * Turns a failed Firebase token task into a normal result: it logs the exception and resumes the
 * waiting continuation with PushTokenUnavailable, so the caller gets a value rather than an
 * exception.
 */
package app.init

import app.logging.Logger
import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class FetchPushTokenFailureListener(
    private val continuation: Continuation<PushTokenResult>
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Logger.e(TAG, "Failed to retrieve push token from Firebase.", e)
        continuation.resume(PushTokenUnavailable)
    }

    companion object {
        private const val TAG = "FetchPushTokenStep"
    }
}
