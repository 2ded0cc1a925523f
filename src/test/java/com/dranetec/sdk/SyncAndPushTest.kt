/*
 * Runs one scenario through settings sync, push messages, push token refresh and lifecycle-driven
 * sync against a local BackendServer on port 8089. The backend's START command makes a settings
 * sync turn tracking on and start the service with the SYNC trigger. Push payloads then stop
 * tracking while applying a config URL and restart it with the PUSH trigger, and a non-JSON
 * payload is ignored. A new push token is stored in the account. Moving MainActivity to the
 * foreground and to the background each causes a settings request, the background one through a
 * SyncBroadcastReceiver that finishes its broadcast asynchronously. Settings requests are counted
 * by this device's id.
 */
package com.dranetec.sdk

import android.content.Intent
import app.config.getDeviceId
import app.services.DeviceInfoProvider
import app.services.ServiceHub
import app.tracking.DraneTec
import backend.BackendServer
import co.com.elrifen.alfreddriverapp.MainActivity
import com.dranetec.sdk.service.DraneTecSDKFirebaseMessageReceiver
import com.dranetec.sdk.service.sync.SyncBroadcastReceiver
import health.service.StartTrigger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowBroadcastReceiver
import testsupport.Host
import java.time.Duration

/**
 * One test method: the SDK's process-wide objects keep the first test's application, so a
 * second method in this class would run on stale objects.
 */
@RunWith(RobolectricTestRunner::class)
class SyncAndPushTest {

    @Test
    fun settingsSyncPushTokenAndLifecycleSync() {
        val app = Host.start()
        val backend = BackendServer.start(8089)
        try {
            val deviceId = getDeviceId(KEY, DeviceInfoProvider(app))
            // Drains Robolectric's started-service queue until an intent carries the trigger's
            // extra; intents checked along the way are consumed.
            fun started(trigger: StartTrigger) = Host.idleUntil {
                generateSequence { shadowOf(app).nextStartedService }
                    .any { it.getStringExtra("com.dranetec.sdk.service.EVENT_HINT_EXTRA") == trigger.extra }
            }
            // Counts only this device's settings requests, waiting up to 15000 ms for them.
            fun synced(count: Int) = Host.idleUntil(15000) { backend.settingsRequests.count { it == deviceId } >= count }
            // Wraps the payload as a string extra and hands it straight to the receiver.
            fun push(payload: String) =
                DraneTecSDKFirebaseMessageReceiver().onReceive(app, Intent().putExtra("dranetec", payload))

            // The settings sync executes the backend's START command.
            backend.activate(KEY)
            backend.setCommand(deviceId, "START", null)
            DraneTec.getInstance(KEY).syncDeviceSettings()
            val state = ServiceHub.getOrCreateInstance(ServiceHub.account).sdkServiceState
            assertTrue(Host.idleUntil(15000) { state.isTrackingState() })
            assertTrue(started(StartTrigger.SYNC))
            // Clears the command so that later syncs do not carry START again.
            backend.setCommand(deviceId, null, null)

            // Push STOP with a config URL, then push START; a payload that is not JSON is dropped.
            backend.putConfig("/configs/a.json", "{\"sync_debounce_interval\": 1}")
            push("{\"tracking\":\"STOP\",\"config\":\"http://127.0.0.1:8089/configs/a.json\"}")
            // The STOP push changes the tracking state at once, while the config fetch completes
            // later.
            assertFalse(state.isTrackingState())
            assertTrue(Host.idleUntil { state.getConfigId() == "http://127.0.0.1:8089/configs/a.json" })
            push("{\"tracking\":\"START\"}")
            assertTrue(state.isTrackingState())
            assertTrue(started(StartTrigger.PUSH))
            push("not json")

            // A new push token is stored for the next registration.
            Robolectric.buildService(DraneTecMessagingService::class.java).create().get().onNewToken("tok-1")
            assertEquals("tok-1", ServiceHub.account.pushToken)

            // Foreground and background each sync; APP_STOP holds its broadcast until done.
            val before = backend.settingsRequests.count { it == deviceId }
            // The last sync time is zeroed before each lifecycle change, so each change is
            // expected to cause its own sync.
            state.setLastSyncTimeState(0)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
            assertTrue(synced(before + 1))
            state.setLastSyncTimeState(0)
            activity.pause().stop()
            // Moves the clock on one second so that work delayed after the stop can run.
            Host.advance(Duration.ofSeconds(1))
            assertTrue(synced(before + 2))
            // Exactly one SyncBroadcastReceiver must be registered, or single throws.
            val receiver = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
                .filterIsInstance<SyncBroadcastReceiver>().single()
            val shadowReceiver = Shadow.extract<ShadowBroadcastReceiver>(receiver)
            // The receiver called goAsync, so the broadcast stays open until its pending result
            // finishes.
            assertTrue(shadowReceiver.wentAsync())
            val pending = Shadow.extract<ShadowBroadcastPendingResult>(shadowReceiver.originalPendingResult)
            // The pending result completing shows that the receiver released the broadcast.
            assertTrue(Host.idleUntil { pending.future.isDone })
        } finally {
            backend.stop()
        }
    }

    companion object {
        private const val KEY = "pk_sync"
    }
}
