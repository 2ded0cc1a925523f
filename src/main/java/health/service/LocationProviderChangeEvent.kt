package health.service

import com.dranetec.sdk.service.eventbus.BaseEvent

/**
 * The location provider was switched on ("LOCATION_PRODIVER_ENABLED") or off
 * ("LOCATION_PROVIDER_DISABLED").
 */
class LocationProviderChangeEvent(eventType: String) : BaseEvent(eventType)
