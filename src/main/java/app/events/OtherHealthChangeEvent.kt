package app.events

import com.dranetec.sdk.service.eventbus.BaseEvent

/**
 * A health-related broadcast such as the package replaced; eventType is its intent action, the key
 * of HealthData.HINT_FOR_ACTIONS.
 */
class OtherHealthChangeEvent(eventType: String) : BaseEvent(eventType)
