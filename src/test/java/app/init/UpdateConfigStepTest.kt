/*
 * Tests how UpdateConfigStep fetches a remote JSON config, applies its values to the account's
 * config, records the URL as the current config id and persists it through ConfigRepository. It
 * also tests how a failed fetch schedules a retry. A local BackendServer on port 8089 serves the
 * config, and a Scheduler that only collects runnables lets the test run the retry by hand. A
 * second test checks that ConfigRepository returns settings added to it immediately.
 */
package app.init

import app.scheduling.Scheduler
import app.services.ServiceHub
import backend.BackendServer
import com.dranetec.sdk.config.LocationConfig
import com.dranetec.sdk.config.SyncConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Host
import java.util.concurrent.CopyOnWriteArrayList

/** Network answers arrive within this many ms even on a loaded machine. */
private const val WAIT = 20_000L

@RunWith(RobolectricTestRunner::class)
class UpdateConfigStepTest {
    @Test
    fun configIsFetchedStoredAndAppliedAndAFailureRetried() {
        val backend = BackendServer.start(8089)
        try {
            Host.start()
            val account = ServiceHub.account.create("pk_config", ServiceHub.createOsApis())
            val components = ServiceHub.getOrCreateInstance(account)
            val config = components.config
            val retries = CopyOnWriteArrayList<Runnable>()
            // Collects scheduled runnables instead of running them, so a retry runs only when the
            // test calls it and the number of retries can be counted.
            val scheduler = object : Scheduler {
                override fun schedule(runnable: Runnable, delayMillis: Long, taskType: Scheduler.TaskType) {
                    retries += runnable
                }

                override fun cancel(taskType: Scheduler.TaskType) = Unit
            }
            val url = "http://127.0.0.1:8089/configs/fleet.json"
            val step = UpdateConfigStep(ServiceHub.networkManager, config, url, components.sdkServiceState, scheduler, ServiceHub.configRepository)

            // Not served yet: the fetch fails and, the config being outdated, a retry is scheduled.
            assertFalse(runBlocking { step.fetchConfig() })
            // The retry is scheduled asynchronously, so the test idles until it appears.
            assertTrue(Host.idleUntil(WAIT) { retries.size == 1 })

            backend.putConfig("/configs/fleet.json", """{"tracking_start_timeout": 77, "sync_debounce_interval": 5}""")
            // Running the saved retry after the config is served makes the second attempt succeed.
            retries[0].run()
            assertTrue(Host.idleUntil(WAIT) { components.sdkServiceState.getConfigId() == url })
            // The JSON keys map to typed fields: tracking_start_timeout 77 becomes
            // trackingStartTimeout and sync_debounce_interval 5 becomes syncDebounceInterval.
            assertEquals(77, config.locationConfig.trackingStartTimeout)
            assertEquals(5L, config.syncConfig.syncDebounceInterval)
            assertTrue(Host.idleUntil(WAIT) {
                ServiceHub.dataStore.getString("com.dranetec.sdk.repositories.ConfigRepository.config", null)
                    ?.contains("77") == true
            })
            // The successful fetch scheduled no further retry, so the list still holds only the
            // first one.
            assertEquals(1, retries.size)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun settingsAddedToTheRepositoryAreReturnedAtOnce() {
        Host.start()
        val repository = ServiceHub.configRepository
        repository.addConfig("url", "{}", SyncConfig(syncDebounceInterval = 9), LocationConfig(trackingStartTimeout = 88))
        assertEquals(88, repository.getConfig("url").locationConfig.trackingStartTimeout)
        assertEquals(9L, repository.getConfig("url").syncConfig.syncDebounceInterval)
    }
}
