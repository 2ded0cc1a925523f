package activityevents

/**
 * One activity transition (enter or exit of an activity type) from Play services.
 */
class ActivityTransitionEvent(val event: com.google.android.gms.location.ActivityTransitionEvent)
