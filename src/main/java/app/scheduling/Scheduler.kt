package app.scheduling

/**
 * Scheduler that keeps one job per task type.
 * Performs a Runnable after a given delay.
 * */
interface Scheduler {
    /**
     * Each type is the key for one stored job, so scheduling a type again overwrites its earlier
     * entry.
     */
    enum class TaskType {
        SYNC_SERVICE_SYNCHRONIZATION,
        CHECK,
        CHECK_FOR_STUCK_GPS,
        SYNC,
        HEALTHCHECK,
        NETWORK_RETRY,
    }

    /**
     * Schedule the given runnable to be executed after the given delay.
     * The given [TaskType] identifies the job; a new job replaces the stored job of the same
     * type without stopping it.
     * */
    fun schedule(runnable: Runnable, delayMillis: Long, taskType: TaskType)

    /**
     * Cancel the currently scheduled job of the given type.
     * */
    fun cancel(taskType: TaskType)
}
