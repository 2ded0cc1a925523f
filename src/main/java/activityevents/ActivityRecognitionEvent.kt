package activityevents

import com.google.android.gms.location.ActivityRecognitionResult

/**
 * A recognized activity result from Play services.
 */
class ActivityRecognitionEvent(val result: ActivityRecognitionResult)
