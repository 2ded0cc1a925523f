/*
 * Pairs the start trigger with the previous session, which is null when none was reported.
 */
package health.service

data class StartEvent(
    val startTrigger: StartTrigger,
    val previousSessionState: PreviousSessionState?
)
