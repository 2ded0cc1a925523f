package app.events

import com.dranetec.sdk.service.eventbus.BaseEvent

/**
 * A system broadcast such as the shutdown; eventType is its intent action.
 */
class SystemEvent(eventType: String) : BaseEvent(eventType)
