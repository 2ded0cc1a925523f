/*
 * Lets tests start the app as a device process would and drive the main looper, which in
 * Robolectric runs posted work only when a test idles it. idleUntil polls a condition between
 * looper runs, and advance moves the looper's clock on for delayed work.
 */
package testsupport

import android.app.Application
import android.os.Looper
import androidx.startup.InitializationProvider
import com.dranetec.sdk.utils.DraneTecInitProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host's part that Android plays on a device: Robolectric creates no manifest provider, so
 * this creates the app's providers in the manifest's order, as the process start would.
 */
object Host {
    private const val PACKAGE = "co.com.elrifen.alfreddriverapp"

    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        // Skipped when a FirebaseApp already exists for this application, so a second start in one
        // test does not initialise it again.
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "$PACKAGE.firebaseinitprovider")
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$PACKAGE.androidx-startup")
        Robolectric.setupContentProvider(DraneTecInitProvider::class.java, "$PACKAGE.dranetecinitprovider")
        return app
    }

    /** Runs the main looper (Volley and main-thread coroutines deliver there) until [done] or the timeout. */
    fun idleUntil(timeoutMillis: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        // The deadline is wall-clock time; idle() runs only the work due now on the looper clock,
        // leaving delayed work for advance.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        // A last check at the deadline; with a zero timeout it is the only check, and the looper
        // never runs.
        return done()
    }

    /** Moves the main looper's clock on, running what was scheduled in that time. */
    fun advance(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)
}
