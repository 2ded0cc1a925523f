/*
 * Entry point through which other components ask for a sync by passing a trigger.
 */
package app.sync

/**
 * Accepts sync triggers; SyncService queues them and runs one sync step at a time.
 */
interface SyncScheduler {
    fun enqueue(trigger: SyncTrigger)
}
