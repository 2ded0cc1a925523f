/*
 * Requests fine location, plus activity recognition from Android 10, and optionally background
 * location in a second round. After the last answer it posts PermissionCheckEvent with itself on
 * the EventBus and finishes.
 */
package com.dranetec.sdk.permissions

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import app.events.PermissionCheckEvent
import app.permissions.isPermissionGranted
import org.greenrobot.eventbus.EventBus

/**
 * Shows only the system permission request, reports the answer to the waiting start and
 * finishes.
 */
class PermissionsRequestActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity already has its request on screen.
        if (savedInstanceState == null) {
            val permissions = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
            // ACTIVITY_RECOGNITION is a runtime permission only from Android 10 (Q).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissions.add(Manifest.permission.ACTIVITY_RECOGNITION)
            }
            requestPermissions(permissions.toTypedArray(), FOREGROUND_REQUEST)
        }
    }

    /**
     * From Android 11 background location can only be asked for once foreground location is
     * granted, in a request of its own.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The extra is read from the starting intent on every answer; when it is absent the
        // default is false and only one request is made.
        val askBackground = intent.getBooleanExtra(
            "com.dranetec.sdk.permissions.PermissionsRequestActivity.shouldRequestBackgroundLocationAccess",
            false
        )
        // Example: on Android 11 with the extra set, fine location granted and background not, the
        // first answer starts the background request and returns. That answer comes back with code
        // 2, fails the first test and goes on to post and finish.
        if (requestCode == FOREGROUND_REQUEST && askBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) &&
            !isPermissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        ) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), BACKGROUND_REQUEST)
            return
        }
        // The event is posted whether or not anything was granted.
        EventBus.getDefault().post(PermissionCheckEvent(this))
        finish()
    }

    companion object {
        private const val FOREGROUND_REQUEST = 1
        private const val BACKGROUND_REQUEST = 2
    }
}
