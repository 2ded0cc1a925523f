/*
 * Compares the OS permission grants with the tracking flags stored in SdkServiceState to produce
 * status keys and to find or repair mismatches between them. Every field, including the foreground
 * state, is read once at construction, so later permission or lifecycle changes need a new
 * instance. The key and resumption getters only read this snapshot, while syncSdkState writes the
 * OS values back into sdkState.
 */
package app.permissions

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.service.SdkServiceState

internal class PermissionStatus(
  private val sdkState: SdkServiceState,
  context: Context
) {

  private val locationTracking = sdkState.isLocationPermissionState()
  private val activityTracking = sdkState.isActivityPermitted()

  val fineLocationGranted = context.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)

  private val activityRecognitionGranted =
    context.isPermissionGranted(Manifest.permission.ACTIVITY_RECOGNITION)

  private val backgroundLocationGranted =
    context.isPermissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

  private val locationResumable = sdkState.isBackgroundStartAllowed()
  private val activityResumable = sdkState.isInForegroundState()

  /**
   * Below Android R, background location and foreground state are left out of the grant checks and
   * are not synced.
   */
  private val legacyOs = Build.VERSION.SDK_INT < Build.VERSION_CODES.R

  // Captured once, when the status is created
  val isAppForeground = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(
    Lifecycle.State.STARTED
  )

  private fun describePermissionState(): String {
    return when {
      isLocationGranted() && !locationTracking -> "location.permission_granted"
      isLocationGranted() && !activityTracking -> "activity.permission_granted"
      !isLocationGranted() && !fineLocationGranted -> "location.permission_denied"
      !isLocationGranted() && !activityRecognitionGranted -> "activity.permission_denied"
      else -> ""
    }
  }

  /**
   * From R on, location counts as granted only when fine location and activity recognition are
   * both granted and either background location is granted or the app is at least started. For
   * example, with both granted, no background access and the app in the background, the result is
   * false.
   */
  private fun isLocationGranted(): Boolean {

    return if (legacyOs) {
      fineLocationGranted && activityRecognitionGranted
    } else {
      fineLocationGranted && activityRecognitionGranted && (backgroundLocationGranted || isAppForeground)
    }
  }

  private fun isBackgroundGranted(): Boolean {

    return if (legacyOs) {
      locationTracking && activityTracking
    } else {
      locationTracking && activityTracking && (locationResumable || activityResumable)
    }
  }

  fun getResumptionStatus(): String {
    return if (isLocationGranted()) {
      "resumption.granted"
    } else {
      "outage.denied"
    }
  }

  /**
   * Cases are checked in order, so fine location denied while tracking is on wins over every later
   * case. On a legacy OS the background cases are skipped and describePermissionState decides,
   * which may return an empty string.
   */
  fun getPermissionStatusKey(): String {
    return when {
      !fineLocationGranted && locationTracking -> "location.permission_denied"
      !activityRecognitionGranted && activityTracking -> "activity.permission_denied"
      legacyOs -> describePermissionState()
      !backgroundLocationGranted && !isLocationGranted() && fineLocationGranted && activityRecognitionGranted -> "location.permission_when_in_use_background"
      !backgroundLocationGranted && isLocationGranted() -> "location.permission_granted_when_in_use"
      else -> describePermissionState()
    }
  }

  /**
   * True when the OS grant snapshot and the stored tracking flags disagree, in either direction.
   */
  fun hasPermissionMismatch(): Boolean =
    (isLocationGranted() && !isBackgroundGranted()) ||
      (!isLocationGranted() && isBackgroundGranted())

  fun syncSdkState() {

    if (locationTracking != fineLocationGranted) {
      sdkState.setLocationPermissionsGranted(fineLocationGranted)
    }
    if (activityTracking != activityRecognitionGranted) {
      sdkState.setActivityEnabledState(activityRecognitionGranted)
    }
    // The foreground and background-start flags are written every time on R and above, whereas the
    // two flags above are written only when they differ.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      sdkState.setInForegroundState(isAppForeground)
      sdkState.setCanStartFromBackgroundState(backgroundLocationGranted)
    }
  }
}
