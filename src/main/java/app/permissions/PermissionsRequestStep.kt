/*
 * Suspends the caller until location and activity-recognition permissions are settled, then
 * resumes with PermissionGranted or PermissionFailure. When registersEventBus is false, a
 * PermissionCheckEvent is checked right away. Otherwise the step registers on the EventBus, starts
 * PermissionsRequestActivity in a new task, and resumes once a PermissionCheckEvent reaches
 * onRequestPermissionsResult. The pending continuation is kept in a field between the launch and
 * that event.
 */
package app.permissions

import android.content.Context
import android.content.Intent
import android.os.Build
import com.dranetec.sdk.permissions.PermissionsRequestActivity
import app.tracking.TrackingError
import org.greenrobot.eventbus.EventBus
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import app.events.ErrorEvent
import app.events.PermissionCheckEvent
import app.logging.Logger
import org.greenrobot.eventbus.Subscribe

internal class PermissionsRequestStep(
  private val context: Context,
  private val registersEventBus: Boolean,
  private val backgroundAccess: Boolean
) {
  private val skipDialog = !registersEventBus
  private var pendingContinuation: Continuation<PermissionResult>? = null

  private fun isPermissionAlreadyGranted(): Boolean {
      // Returns early only below M, or below R when both checks already pass, so on R and above
      // the request path always runs.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
         (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && context.isActivityRecognitionGranted()
         && context.isLocationGranted())
  }

  // Request Permission
  // Returns PermissionGranted when permissions are granted,
  // PermissionFailure if any of permissions was denied
  suspend fun requestPermissions(): PermissionResult {
    return suspendCoroutine { continuation ->
      // If Android version is less than Marshmallow or permission has been already granted then we
      // are done
      if (isPermissionAlreadyGranted()) {
        continuation.resume(PermissionGranted)
        return@suspendCoroutine
      }
      if (skipDialog) {
        pendingContinuation = continuation
        onRequestPermissionsResult(PermissionCheckEvent(context))
      } else {
        pendingContinuation = continuation
        Logger.info(
          "PermissionsRequestStep",
          "Show permission request"
        )
        // Registering before the activity starts means the result event it posts cannot arrive
        // before this subscriber is listening.
        EventBus.getDefault().register(this)
        val intent = Intent(context, PermissionsRequestActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(
          "com.dranetec.sdk.permissions.PermissionsRequestActivity.shouldRequestBackgroundLocationAccess",
          backgroundAccess
        )
        context.startActivity(intent)
      }
    }
  }

  @Subscribe
  fun onRequestPermissionsResult(event: PermissionCheckEvent) {
    Logger.debug(
      "PermissionsRequestStep", "executed permission request step : " +
        "Location permission ${if (event.isLocationGranted()) "granted" else "denied"}, Activity permission ${
          if (event.isActivityGranted()) "granted."
          else "denied."
        }"
    )

    // Unregisters only in the bus path, because the direct path never registered.
    if (registersEventBus) {
      EventBus.getDefault().unregister(this)
    }

    if (event.isLocationGranted() && event.isActivityGranted()) {
      pendingContinuation?.resume(PermissionGranted)
    } else {
      pendingContinuation?.resume(PermissionFailure(PermissionDeniedException()))
      // A denial also posts an ErrorEvent wrapping TrackingError(3) to the bus, in addition to
      // resuming with a failure.
      EventBus.getDefault().post(ErrorEvent(TrackingError(3)))
    }
  }
}
