package app.events

/**
 * Location updates had to be restarted (stuck GPS); HealthService reports "restart.required".
 */
class LocationRestartEvent
