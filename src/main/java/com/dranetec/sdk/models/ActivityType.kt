/*
 * EventFactory sends these constants by name, so renaming one changes what the backend receives,
 * for example drive.
 */
package com.dranetec.sdk.models

/**
 * The activity the device is taking part in, as recognized by activity recognition. LocationConfig
 * gives every type it does not list (moving, unknown) the moving interval and distance.
 */
enum class ActivityType {
    stop,
    walk,
    run,
    cycle,
    drive,
    moving,
    unknown
}
