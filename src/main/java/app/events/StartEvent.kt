package app.events

/**
 * Posted when the SDK service gets a start command; TrackingBroadcaster tells listeners.
 */
class StartEvent
