/*
 * Holds the previous session's last-active time, read from an Intent's "last_active" extra or
 * defaulting to LAST_ACTIVE_UNKNOWN.
 */
package health.service

import android.content.Intent
import app.service.ServiceConstants

data class PreviousSessionState(
    val lastActive: Long
) {
    constructor(intent: Intent) : this(
        lastActive = intent.getLongExtra(
            "last_active",
            ServiceConstants.LAST_ACTIVE_UNKNOWN
        )
    )
}
