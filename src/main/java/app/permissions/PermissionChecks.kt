/*
 * Context permission checks in which a runtime check always passes below Android M and activity
 * recognition always passes below Q, while the location check looks only at fine location.
 */
package app.permissions

import android.Manifest.permission
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

internal fun Context.isRuntimePermissionGranted(
  permissionString: String
): Boolean {
  return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) true
  else PackageManager.PERMISSION_GRANTED ==
    checkSelfPermission(permissionString)
}

// Pre android Q no need to check this permission
internal fun Context.isActivityRecognitionGranted() =
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) true
  else isPermissionGranted(permission.ACTIVITY_RECOGNITION)

internal fun Context.isLocationGranted() =
  isRuntimePermissionGranted(permission.ACCESS_FINE_LOCATION)
