/*
 * Bus event created with a tracking flag and the fixed event name WhitelistingFinishedEvent.
 */
package app.permissions

import com.dranetec.sdk.service.eventbus.BaseEvent

class WhitelistingFinishedEvent(tracking: Boolean) : BaseEvent("WhitelistingFinishedEvent")
