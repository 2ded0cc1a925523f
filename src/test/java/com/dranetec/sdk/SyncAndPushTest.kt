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
import org.junit.Before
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

@RunWith(RobolectricTestRunner::class)
class SyncAndPushTest {

    private val app by lazy { Host.start() }
    private val state get() = ServiceHub.getOrCreateInstance(ServiceHub.account).storage

    @Before
    fun setUp() {
        app
    }

    private fun started(trigger: StartTrigger) = Host.idleUntil {
        generateSequence { shadowOf(app).nextStartedService }
            .any { it.getStringExtra("com.dranetec.sdk.service.EVENT_HINT_EXTRA") == trigger.extra }
    }

    /** Each test has its own key, so the SDK instance is built on this test's application. */
    private fun initialize(key: String): DraneTec {
        backend.activate(key)
        return DraneTec.getInstance(key)
    }

    private fun settingsSynced(key: String, count: Int) = Host.idleUntil(15000) {
        backend.settingsRequests.count { it == getDeviceId(key, DeviceInfoProvider(app)) } >= count
    }

    @Test
    fun settingsSyncExecutesTheBackendsStartCommand() {
        backend.setCommand(getDeviceId("pk_settings", DeviceInfoProvider(app)), "START", null)
        initialize("pk_settings").syncDeviceSettings()
        assertTrue(Host.idleUntil(15000) { state.isTrackingState() })
        assertTrue(started(StartTrigger.SYNC))
    }

    @Test
    fun pushStartsStopsAndUpdatesConfig() {
        initialize("pk_push")
        backend.putConfig("/configs/a.json", "{\"sync_debounce_interval\": 3}")
        push("{\"tracking\":\"START\"}")
        assertTrue(state.isTrackingState())
        assertTrue(started(StartTrigger.PUSH))
        push("{\"tracking\":\"STOP\",\"config\":\"http://127.0.0.1:8089/configs/a.json\"}")
        assertFalse(state.isTrackingState())
        assertTrue(Host.idleUntil { state.getConfigId() == "http://127.0.0.1:8089/configs/a.json" })
        // A payload that is not JSON is dropped.
        push("not json")
    }

    private fun push(payload: String) =
        DraneTecSDKFirebaseMessageReceiver().onReceive(app, Intent().putExtra("dranetec", payload))

    @Test
    fun newPushTokenIsStoredForTheNextRegistration() {
        initialize("pk_token")
        Robolectric.buildService(DraneTecMessagingService::class.java).create().get().onNewToken("tok-1")
        assertEquals("tok-1", ServiceHub.account.pushToken)
    }

    @Test
    fun foregroundAndBackgroundSyncAndAppStopFinishesItsBroadcast() {
        initialize("pk_lifecycle")
        assertTrue(settingsSynced("pk_lifecycle", 1))
        state.setLastSyncTimeState(0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(settingsSynced("pk_lifecycle", 2))
        state.setLastSyncTimeState(0)
        activity.pause().stop()
        Host.advance(Duration.ofSeconds(1))
        assertTrue(settingsSynced("pk_lifecycle", 3))

        // The APP_STOP broadcast went async and was finished once its sync was done.
        val receiver = shadowOf(app).getReceiversForIntent(Intent(app, SyncBroadcastReceiver::class.java)).single()
        val shadowReceiver = Shadow.extract<ShadowBroadcastReceiver>(receiver)
        assertTrue(shadowReceiver.wentAsync())
        val pending = Shadow.extract<ShadowBroadcastPendingResult>(shadowReceiver.originalPendingResult)
        assertTrue(Host.idleUntil { pending.future.isDone })
    }

    companion object {
        // One stand-in backend for the class: restarting it on the same port between tests can
        // fail while the closed connections linger.
        private val backend by lazy { BackendServer.start(8089) }
    }
}
