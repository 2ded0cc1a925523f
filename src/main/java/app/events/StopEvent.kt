package app.events

/**
 * Posted when the SDK service gets a stop command; TrackingBroadcaster tells listeners.
 */
class StopEvent
