/*
 * Launches each runnable on an IO coroutine that waits out the delay before running it. The job is
 * stored under its task type so that cancel can reach it.
 */
package app.scheduling

import app.services.Scopes

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class CoroutineBasedScheduler : Scheduler {
    private val tasks = mutableMapOf<Scheduler.TaskType, Job>()

    override fun schedule(runnable: Runnable, delayMillis: Long, taskType: Scheduler.TaskType) {
        val task = Scopes.launchOnIo {
            delay(delayMillis)
            if (isActive) {
                runnable.run()
            }
        }
        tasks[taskType] = task
    }

    override fun cancel(taskType: Scheduler.TaskType) {
        // This does nothing when no job of this type has been scheduled.
        tasks[taskType]?.cancel()
    }
}
