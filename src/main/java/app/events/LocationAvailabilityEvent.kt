package app.events

/**
 * Whether locations are available from source (the provider that reported it).
 */
class LocationAvailabilityEvent(val isAvailable: Boolean, val source: String)
