package app.events

/**
 * The device moved during an outage yet no location came: GPS is stuck and needs a restart.
 */
class StuckGpsEvent
