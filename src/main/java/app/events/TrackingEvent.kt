package app.events

/**
 * Locations stopped (isTracking false, at the outage time) or came back (true, at the recovery
 * time), in epoch milliseconds.
 */
class TrackingEvent(val isTracking: Boolean, val time: Long)
