package app.permissions

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Suppression relies on the first check: checkSelfPermission runs only on M and later.
 */
@SuppressLint("NewApi")
internal fun Context.isPermissionGranted(permissionString: String): Boolean {
  // A permission this OS version cannot grant counts as granted.
  return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
    // it's not possible to grant this permission in Android < Q
    (
      Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        Manifest.permission.ACTIVITY_RECOGNITION == permissionString
      ) ||
    // it's not possible to grant this permission in Android < Q
    (
      Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        Manifest.permission.ACCESS_BACKGROUND_LOCATION == permissionString
      ) ||
    (
      PackageManager.PERMISSION_GRANTED == checkSelfPermission(
        permissionString
      )
      )
}
