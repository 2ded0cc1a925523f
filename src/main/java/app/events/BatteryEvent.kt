/*
 * Wraps battery and power broadcasts as bus events keyed by their intent action, and maps four of
 * those actions to health hint names.
 */
package app.events

import android.content.Intent
import com.dranetec.sdk.service.eventbus.BaseEvent

/**
 * A battery or power broadcast; eventType is its intent action.
 */
class BatteryEvent(eventType: String) : BaseEvent(eventType) {
    companion object {
        /**
         * Health event hint by intent action; power saving changes have none and are worked out
         * by HealthService.
         */
        val HINTS: Map<String, String> = mapOf(
            Intent.ACTION_POWER_CONNECTED to "battery.charging",
            Intent.ACTION_POWER_DISCONNECTED to "battery.discharging",
            Intent.ACTION_BATTERY_LOW to "battery.low",
            Intent.ACTION_BATTERY_OKAY to "battery.back_to_normal"
        )
    }
}
