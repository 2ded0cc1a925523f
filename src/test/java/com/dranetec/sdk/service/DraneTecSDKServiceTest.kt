/*
 * Tests the tracking foreground service against BackendServer on port 8089 and the application
 * that Host.start prepares. The tests play Android's side by hand: deliverStart takes the service
 * intent the SDK queued and runs onCreate and onStartCommand, and answerPermissions builds the
 * permission screen the start opened and calls its result method directly. The long test walks one
 * account through refusal, denial, granted tracking and stop in that order, since each phase
 * starts from the backend and stored state the one before left.
 */
package com.dranetec.sdk.service

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import app.services.SdkComponents
import app.services.ServiceHub
import app.tracking.DraneTec
import app.tracking.ResourceIds
import app.tracking.TrackingBroadcaster
import app.tracking.TrackingError
import backend.BackendServer
import com.dranetec.sdk.permissions.PermissionsRequestActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import testsupport.Host
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DraneTecSDKServiceTest {
    private lateinit var backend: BackendServer
    private lateinit var app: Application
    private lateinit var components: SdkComponents

    @Before
    fun setUp() {
        backend = BackendServer.start(8089)
        // Runs the app's content providers for this test's application before any SDK object is
        // built.
        app = Host.start()
        // Components for this test's application (Robolectric makes a new one for each test).
        components = ServiceHub.createInstance(ServiceHub.account.create(KEY, ServiceHub.createOsApis()))
    }

    @After
    fun tearDown() = backend.stop()

    /** Android delivers the intent the SDK started to the service. */
    private fun deliverStart(): ServiceController<DraneTecSDKService> =
        Robolectric.buildService(DraneTecSDKService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    /** The user answers the permission screen that the start opened. */
    private fun answerPermissions(grant: Boolean) {
        assertTrue(Host.idleUntil { shadowOf(app).peekNextStartedActivity() != null })
        val screen = Robolectric.buildActivity(PermissionsRequestActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val asked = shadowOf(screen).lastRequestedPermission
        // A grant also adds ACCESS_BACKGROUND_LOCATION to what the screen asked for, so this
        // single answer grants it too.
        if (grant) shadowOf(app).grantPermissions(*asked.requestedPermissions, ACCESS_BACKGROUND_LOCATION)
        // Answers with 0 (granted) for every asked permission, or -1 (denied) for every one.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { if (grant) 0 else -1 })
    }

    private fun sent(type: String) = Host.idleUntil(10_000) { backend.events.any { it.asJsonObject["type"].asString == type } }

    @Test
    fun startTracksUntilStopAndEndsOnInvalidAccountOrMissingPermissions() {
        val calls = CopyOnWriteArrayList<String>()
        // The listener logs its callbacks in order as "error <code>", "started" or "stopped", and
        // the phases check them by membership or as an exact list.
        val sdk = DraneTec.getInstance(KEY).addTrackingListener(object : TrackingBroadcaster.TrackingListener {
            override fun onError2(error: TrackingError) { calls += "error ${error.code}" }
            override fun onStarted() { calls += "started" }
            override fun onStopped() { calls += "stopped" }
        })
        // The trial has ended for this account: the start ends as an invalid account.
        sdk.start()
        // KEY is not active on the fresh backend, so any token request for it is answered 403
        // "trial ended".
        val refused = deliverStart().get()
        assertTrue(Host.idleUntil { shadowOf(refused).isStoppedBySelf })
        assertTrue("error 2" in calls)

        // Active account, permissions denied: the denial is reported and the service stops.
        backend.activate(KEY)
        sdk.start()
        val denied = deliverStart().get()
        answerPermissions(grant = false)
        assertTrue(sent("outage.denied"))
        assertTrue(Host.idleUntil { shadowOf(denied).isStoppedBySelf })
        assertTrue("error 3" in calls)
        assertFalse(components.eventDispatcher.isRunning())

        // Permissions granted: the foreground service starts the tracking services.
        calls.clear()
        sdk.start()
        val controller = deliverStart()
        // The service is already in the foreground with notification id 101010 before the
        // permissions are answered.
        assertEquals(101010, shadowOf(controller.get()).lastForegroundNotificationId)
        answerPermissions(grant = true)
        assertTrue(Host.idleUntil(30_000) { components.eventDispatcher.isRunning() })
        assertTrue(sent("resumption.started"))
        assertEquals(listOf("started"), calls)

        // isRunning follows the system's list of running services.
        assertFalse(sdk.isRunning)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, DraneTecSDKService::class.java) }
        ))
        assertTrue(sdk.isRunning)

        // Stop: the stop intent ends the services, reports the stop and resets the state.
        sdk.stop()
        // sdk.stop queued a stop intent, which is delivered to the same service instance as start
        // id 2.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(sent("outage.stopped"))
        assertTrue(Host.idleUntil { !components.eventDispatcher.isRunning() && shadowOf(controller.get()).isStoppedBySelf })
        assertEquals(listOf("started", "stopped"), calls)
        assertFalse(components.sdkServiceState.isTrackingState())
    }

    @Test
    fun aStartDeliveredForAnInvalidAccountLeavesTheServiceStopped() {
        ServiceHub.account.create("", ServiceHub.createOsApis())
        // The service is built from a bare start action intent rather than through sdk.start().
        val controller = Robolectric.buildService(DraneTecSDKService::class.java, Intent("com.dranetec.sdk.service.DraneTecSdkService.ACTION_START")).create()
        // create() alone is enough for the service to stop itself, before any start command
        // arrives.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.startCommand(0, 1)
        assertFalse(components.eventDispatcher.isRunning())
    }

    @Test
    fun notificationShowsTheDefaultsThenTheStoredValuesOnRequest() {
        val controller = Robolectric.buildService(DraneTecSDKService::class.java).create()
        val defaults = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Alfred Driver is tracking location", defaults.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tap to open the app", defaults.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(ResourceIds.resourceId, defaults.smallIcon.resId)
        assertNull(defaults.getLargeIcon())
        assertTrue(shadowOf(defaults.contentIntent).isImmutable)

        components.sdkServiceState.getStateStore().run {
            setTitle("Shift 7")
            setBody("On duty")
            setSmallIcon(android.R.drawable.ic_dialog_info)
            setLargeIcon(android.R.drawable.ic_dialog_map)
        }
        // The update action makes the service rebuild the notification from the stored title, body
        // and icons.
        controller.withIntent(Intent("com.dranetec.sdk.service.DraneTecSdkService.ACTION_UPDATE_NOTIFICATION")).startCommand(0, 1)
        // Read from NotificationManager under the foreground id, where the rebuilt notification is
        // posted.
        val stored = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(101010)
        assertEquals("Shift 7", stored.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("On duty", stored.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(android.R.drawable.ic_dialog_info, stored.smallIcon.resId)
        assertNotNull(stored.getLargeIcon())
    }

    private companion object {
        const val KEY = "pk_service"
    }
}
