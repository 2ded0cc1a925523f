package app.events

import app.tracking.TrackingError

/**
 * A tracking error for the listeners and the TRACKING_ERROR broadcast (TrackingBroadcaster).
 */
class ErrorEvent(@JvmField val error: TrackingError)
