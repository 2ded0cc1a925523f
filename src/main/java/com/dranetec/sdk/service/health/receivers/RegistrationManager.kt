/*
 * Registers the SDK's broadcast receivers at runtime on the given Context and keeps the instances
 * so unregisterReceivers can remove them later. registerReceivers also adds this object to the
 * process lifecycle, which turns app foreground and background transitions into ForegroundEvent
 * posts on the EventBus. The two methods work as a pair: unregistering removes both the receivers
 * and the lifecycle observer.
 */
package com.dranetec.sdk.service.health.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import app.events.ForegroundEvent
import org.greenrobot.eventbus.EventBus
import app.logging.Logger
import app.services.DeviceUtils
import app.services.Scopes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Registers receivers dynamically.
 */
class RegistrationManager(private val mContext: Context) : LifecycleObserver {

    /**
     * Each field keeps the exact instance that was registered, because unregisterReceiver must be
     * given that same object.
     */
    private var bootEventReceiver: BootEventReceiver? = null
    private var batteryEventReceiver: BatteryEventReceiver? = null
    private var healthEventsReceiver: HTOtherHealthEventsReceiver? = null
    private var locationProviderStateReceiver: LocationProviderStateBroadcastReceiver? = null

    fun registerReceivers() {
        Logger.d(TAG, "Registering dynamic receivers")

        // Only ACTION_SHUTDOWN is registered here, so this dynamic instance never sees the boot
        // branch of BootEventReceiver.
        bootEventReceiver = BootEventReceiver()
        mContext.registerReceiver(
            bootEventReceiver,
            DeviceUtils.createIntentFilter(Intent.ACTION_SHUTDOWN)
        )

        batteryEventReceiver = BatteryEventReceiver()
        val filterBattery = DeviceUtils.createIntentFilter(Intent.ACTION_POWER_CONNECTED)
        filterBattery.addAction(Intent.ACTION_POWER_DISCONNECTED)
        filterBattery.addAction(Intent.ACTION_BATTERY_LOW)
        filterBattery.addAction(Intent.ACTION_BATTERY_OKAY)
        // ACTION_POWER_SAVE_MODE_CHANGED exists only from Lollipop, so older versions get the
        // filter without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            filterBattery.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        }
        mContext.registerReceiver(batteryEventReceiver, filterBattery)

        healthEventsReceiver = HTOtherHealthEventsReceiver()
        val filterHealth = DeviceUtils.createIntentFilter(Intent.ACTION_MY_PACKAGE_REPLACED)
        mContext.registerReceiver(healthEventsReceiver, filterHealth)

        locationProviderStateReceiver = LocationProviderStateBroadcastReceiver()
        val filterProviderState = DeviceUtils.createIntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        mContext.registerReceiver(locationProviderStateReceiver, filterProviderState)

        // Lifecycle observers must be added on the main thread, so the call is posted to
        // Dispatchers.Main and may run after registerReceivers returns.
        Scopes.io.launch(Dispatchers.Main) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this@RegistrationManager)
        }
    }

    fun unregisterReceivers() {
        Logger.d(TAG, "Unregistering dynamic receivers")

        listOfNotNull<BroadcastReceiver>(
            bootEventReceiver,
            batteryEventReceiver,
            healthEventsReceiver,
            locationProviderStateReceiver,
        )
            .forEach {
                // Each receiver is unregistered on its own, so a failure such as a receiver that
                // is no longer registered is logged and does not stop the rest.
                try {
                    mContext.unregisterReceiver(it)
                } catch (error: Throwable) {
                    Logger.e(TAG, "Cannot unregister receiver ${it.javaClass.simpleName}", error)
                }
            }

        Scopes.io.launch(Dispatchers.Main) {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this@RegistrationManager)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStartEvent() {
        Logger.i(TAG, "Got lifecycle event about transition to foreground")
        EventBus.getDefault().post(ForegroundEvent(true))
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStopEvent() {
        Logger.i(TAG, "Got lifecycle event about transition to background")
        EventBus.getDefault().post(ForegroundEvent(false))
    }

    companion object {
        private val TAG = RegistrationManager::class.java.simpleName
    }
}
