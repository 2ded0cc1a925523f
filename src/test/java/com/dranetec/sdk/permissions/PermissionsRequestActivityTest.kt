/*
 * Tests that the permission step of a tracking start waits on its request screen and completes
 * from the user's answers. waitingStart runs the step off the test thread and builds the screen it
 * opened. answer grants permissions on the shadow application and answers the screen's latest
 * request, and get waits for the step's result.
 */
package com.dranetec.sdk.permissions

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.app.Activity.RESULT_OK
import android.content.Intent
import app.permissions.PermissionFailure
import app.permissions.PermissionGranted
import app.permissions.PermissionResult
import app.permissions.PermissionsRequestStep
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.Host

@RunWith(RobolectricTestRunner::class)
class PermissionsRequestActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A start waiting on the permission step, and the screen the step opened. */
    @OptIn(DelicateCoroutinesApi::class)
    private fun waitingStart(background: Boolean): Pair<Deferred<PermissionResult>, PermissionsRequestActivity> {
        // The step only returns once the screen is answered, so it runs off the test thread, which
        // must stay free to build and answer that screen.
        val result = GlobalScope.async(Dispatchers.IO) { PermissionsRequestStep(app, true, background).requestPermissions() }
        assertTrue(Host.idleUntil { shadowOf(app).peekNextStartedActivity() != null })
        // setup() runs create, start and resume, after which the screen has made the request that
        // answer reads.
        return result to Robolectric.buildActivity(PermissionsRequestActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /**
     * The user answers the system request on screen, granting [granted]. The answer comes back as the
     * system's does, through the dispatch that ends the current request, so the screen may ask again.
     */
    private fun PermissionsRequestActivity.answer(vararg granted: String): List<String> {
        val asked = shadowOf(this).lastRequestedPermission
        shadowOf(app).grantPermissions(*granted)
        // This prefix is the key Android's Activity uses for its own permission requests, so the
        // result reaches onRequestPermissionsResult as a system answer would. Each entry is 0
        // (granted) when its name is in granted, else -1 (denied): asked [fine, recognition] with
        // only fine granted gives [0, -1].
        shadowOf(this).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                    IntArray(asked.requestedPermissions.size) { if (asked.requestedPermissions[it] in granted) 0 else -1 }))
        return asked.requestedPermissions.toList()
    }

    /**
     * A step that never completes fails the test with a timeout after 5 s instead of hanging it.
     */
    private fun Deferred<PermissionResult>.get() = runBlocking { withTimeout(5000) { await() } }

    @Test
    fun grantedAnswersResumeTheStartAfterTheBackgroundRequest() {
        val (result, screen) = waitingStart(background = true)
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACTIVITY_RECOGNITION), screen.answer(ACCESS_FINE_LOCATION, ACTIVITY_RECOGNITION))
        // The foreground answer alone does not finish the start, because the background location
        // request is still open.
        assertFalse(result.isCompleted)
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), screen.answer(ACCESS_BACKGROUND_LOCATION))
        assertEquals(PermissionGranted, result.get())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aDeniedAnswerFailsTheStart() {
        val (result, screen) = waitingStart(background = false)
        screen.answer()
        assertTrue(result.get() is PermissionFailure)
        assertTrue(screen.isFinishing)
    }
}
