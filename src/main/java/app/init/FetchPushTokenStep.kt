/*
 * Obtains the device's Firebase push token, stores it in accountRepository.pushToken and reports
 * the outcome as a PushTokenResult. fetchPushToken uses reflection to choose one of three paths:
 * the FirebaseMessaging token task, the FirebaseInstanceId.getInstanceId task, or the synchronous
 * FirebaseInstanceId.getToken call. The two task paths suspend until a success or failure listener
 * resumes the continuation. Failures caught by the listeners and try blocks come back as
 * PushTokenUnavailable.
 */
package app.init

import app.config.AccountRepository
import app.logging.Logger
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class FetchPushTokenStep(
    private val accountRepository: AccountRepository
) {
    /**
     * Loads FirebaseInstanceId by name and calls its static getInstance. Method.invoke ignores the
     * receiver for a static method, so passing the Class object has no effect. This throws if the
     * class is absent, so each caller wraps it in try.
     */
    private fun getFirebaseInstance(): Pair<Class<*>, Any?> {
        val forName = Class.forName("com.google.firebase.iid.FirebaseInstanceId")
        val instance = forName.getMethod("getInstance").invoke(forName)
        return Pair(forName, instance)
    }

    /**
     * Returns PushTokenAvailable only after pushToken has been written in this call.
     */
    suspend fun fetchPushToken(): PushTokenResult {
        if (hasFirebaseMessagingGetToken()) {
            // The continuation must be resumed exactly once: the success listener and
            // FetchPushTokenFailureListener each resume it on their own branch.
            return suspendCoroutine { cont: Continuation<PushTokenResult> ->
                FirebaseMessaging.getInstance().token
                        .addOnSuccessListener { token ->
                            Logger.d(TAG, "Got Firebase token $token")
                            accountRepository.pushToken = token
                            cont.resume(PushTokenAvailable)
                        }.addOnFailureListener(FetchPushTokenFailureListener(cont))
            }
        } else {
            // Older Firebase versions only expose the token through FirebaseInstanceId
            return if (hasInstanceIdMethod()) {
                // Prefers the asynchronous getInstanceId task when that method exists, and falls
                // back to the blocking getToken call otherwise.
                return fetchTokenViaInstanceId()
            } else {
                return fetchTokenLegacy()
            }
        }
    }

    /**
     * A missing class, a reflection error, or a non-String result (including null) all map to
     * PushTokenUnavailable.
     */
    private fun fetchTokenLegacy(): PushTokenResult {
        return try {
            val (firebaseInstanceIdClazz, firebaseInstanceId) = getFirebaseInstance()
            val firebaseToken = firebaseInstanceIdClazz.getMethod("getToken")
                    .invoke(firebaseInstanceId)
            if (firebaseToken is String) {
                Logger.d(TAG, "Got firebase token from FirebaseInstanceId.getToken() $firebaseToken")
                accountRepository.pushToken = firebaseToken
                PushTokenAvailable
            } else {
                PushTokenUnavailable
            }
        } catch (e: Exception) {
            PushTokenUnavailable
        }
    }

    /**
     * Resumes from a Task listener, or resumes directly when invoke returns something other than a
     * Task or throws. The try covers only this setup and not the later listener callbacks.
     */
    private suspend fun fetchTokenViaInstanceId(): PushTokenResult = suspendCoroutine { cont: Continuation<PushTokenResult> ->
        try {
            val (firebaseInstanceIdClazz, firebaseInstanceId) = getFirebaseInstance()
            val instanceIdMethod = firebaseInstanceIdClazz.getMethod("getInstanceId")
            val tokenTask = instanceIdMethod.invoke(firebaseInstanceId)
            if (tokenTask is Task<*>) {
                // Unchecked cast that only lets the typed listeners be attached.
                tokenTask as Task<Any>
                tokenTask
                        .addOnSuccessListener {
                            onInstanceIdResult(cont, it as Any)
                        }
                        .addOnFailureListener {
                            onInstanceIdFailure(cont, it)
                        }
            } else {
                cont.resume(PushTokenUnavailable)
            }
        } catch (e: Exception) {
            cont.resume(PushTokenUnavailable)
        }
    }

    private fun onInstanceIdResult(cont: Continuation<PushTokenResult>, iidResult: Any) {
        // getDeclaredMethod looks only at methods declared on the result's exact runtime class and
        // ignores inherited ones.
        val tokenMethod = iidResult.javaClass.getDeclaredMethod("getToken")
        val token = tokenMethod.invoke(iidResult)
        if (token is String) {
            Logger.d(TAG, "Got Token from FirebaseInstanceId $token")
            accountRepository.pushToken = token
            cont.resume(PushTokenAvailable)
        } else {
            cont.resume(PushTokenUnavailable)
        }
    }

    private fun onInstanceIdFailure(cont: Continuation<PushTokenResult>, e: Exception) {
        cont.resume(PushTokenUnavailable)
    }

    private fun hasInstanceIdMethod(): Boolean {
        return try {
            val instanceIdClazz = Class.forName("com.google.firebase.iid.FirebaseInstanceId")
            // Matches by name only, so any overload called getInstanceId counts. A missing class
            // gives false.
            instanceIdClazz.declaredMethods.find { it.name == "getInstanceId" } != null
        } catch (e: Exception) {
            false
        }
    }

    private fun hasFirebaseMessagingGetToken(): Boolean {
        // Unlike hasInstanceIdMethod this has no try, so it depends on
        // FirebaseMessaging.getInstance() succeeding.
        val clazz = FirebaseMessaging.getInstance()::class.java
        return clazz.declaredMethods.any { it.name == "getToken" }
    }

    companion object {
        private const val TAG = "FetchPushTokenStep"
    }
}
