/*
 * Checks for one given Service class and starts it. The start methods build an explicit Intent for
 * that class and let the caller's block add extras before handing the Intent to Android.
 */
package app.services

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.logging.Logger

class ServiceLauncher(private val serviceClass: Class<out Service>) {

    fun isServiceRunning(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE puts no cap on the list. A match needs the same class name and this
        // app's package, with the package compared ignoring case.
        val running = manager.getRunningServices(Integer.MAX_VALUE).any { service ->
            serviceClass.name == service?.service?.className &&
                    service.service.packageName.equals(context.packageName, ignoreCase = true)
        }
        Logger.verbose("ServiceLauncher", "isServiceRunning is $running")
        return running
    }

    @Synchronized
    fun startForegroundService(
        context: Context,
        block: (Intent) -> Unit
    ) {
        val intent = Intent(context, serviceClass)
        block(intent)
        Logger.debug("ServiceLauncher", "Start service for intent $intent xtras ${intent.extras}")
        // ContextCompat calls startForegroundService on Android 8 and later, and startService on
        // older versions.
        ContextCompat.startForegroundService(context, intent)
    }

    @Synchronized
    fun startService(
        context: Context,
        block: (Intent) -> Unit
    ) {
        val intent = Intent(context, serviceClass)
        block(intent)
        context.startService(intent)
    }

}
