/*
 * Checks that starting the host application initializes the SDK and that the launcher intent opens
 * MainActivity, which becomes visible. It also checks that the app resolves the SDK's string,
 * integer and drawable resources. Finally, it checks that an AppLifecycleObserver created off the
 * main thread still registers with the process lifecycle once the main looper runs.
 */
package co.com.elrifen.alfreddriverapp

import android.content.Intent
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import app.services.ServiceHub
import app.tracking.ResourceIds
import com.dranetec.sdk.service.sync.AppLifecycleObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.Host
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launchingTheAppInitializesTheSdkAndShowsMainActivityWithTheAppsResources() {
        val app = Host.start()
        assertNotNull(ServiceHub.account)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(launch)).setup().get()
        assertTrue(activity.window.decorView.isShown)
        assertEquals("dranetec_sdk_tracking", activity.getString(R.string.sdk_notification_channel_id))
        assertEquals(60, activity.resources.getInteger(core.R.integer.dranetec_tracking_start_timeout))
        assertNotNull(activity.getDrawable(ResourceIds.resourceId))

        // Made on another thread, the lifecycle observer is still added, on the main thread.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Counted beforehand, so exactly one added observer is expected.
        val observers = lifecycle.observerCount
        thread { AppLifecycleObserver(app) }.join()
        // Registration happens on the main thread, so the looper must be idled before the count
        // changes.
        assertTrue(Host.idleUntil { lifecycle.observerCount == observers + 1 })
    }
}
