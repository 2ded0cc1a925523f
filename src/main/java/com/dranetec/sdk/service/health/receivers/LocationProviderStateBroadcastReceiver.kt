/*
 * Turns location provider change broadcasts into bus events. Every PROVIDERS_CHANGED broadcast
 * posts a LocationProviderChangeEvent matching the current location setting, and turning location
 * off while tracking also posts a sticky ErrorEvent for later subscribers.
 */
package com.dranetec.sdk.service.health.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import org.greenrobot.eventbus.EventBus
import app.events.ErrorEvent
import health.service.LocationProviderChangeEvent
import app.logging.Logger
import app.services.DeviceUtils
import app.services.ServiceHub
import app.tracking.TrackingError

class LocationProviderStateBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions return here, before any service state is read.
        if (LocationManager.PROVIDERS_CHANGED_ACTION != intent.action) {
            return
        }

        val sdkServiceState = ServiceHub.getOrCreateInstance(ServiceHub.account).sdkServiceState
        val isLocationEnabled = DeviceUtils.isLocationEnabled(context)

        val event = if (isLocationEnabled) {
            Logger.i(TAG, "Generating location_provider.granted event")
            LocationProviderChangeEvent("LOCATION_PRODIVER_ENABLED")
        } else {
            Logger.i(TAG, "Generating location_provider.denied event")
            LocationProviderChangeEvent("LOCATION_PROVIDER_DISABLED")
        }
        EventBus.getDefault().post(event)
        // The error follows the change event and is posted only while tracking; when location goes
        // off outside tracking, only the change event is sent.
        if (!isLocationEnabled && sdkServiceState.isTrackingState()) {
            EventBus.getDefault().postSticky(ErrorEvent(TrackingError(4)))
        }
    }

    companion object {
        private const val TAG = "LocationProviderStateBR"
    }
}
