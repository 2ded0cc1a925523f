/*
 * Snapshots the location and activity recognition grants in the constructor, so later reads report
 * the state at creation time, not the current state.
 */
package app.events

import android.content.Context
import app.permissions.isActivityRecognitionGranted
import app.permissions.isLocationGranted

/**
 * The outcome of a permission request, read from the context when the event is created.
 */
class PermissionCheckEvent(context: Context) {
    private val locationGranted = context.isLocationGranted()
    private val activityGranted = context.isActivityRecognitionGranted()

    fun isLocationGranted(): Boolean = locationGranted

    fun isActivityGranted(): Boolean = activityGranted
}
