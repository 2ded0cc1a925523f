/*
 * Answers OsApis queries from the device settings and from this app's own package manifest, read
 * through the supplied Context. Each property is computed again on every access, with no caching.
 * The two Boolean properties return null below their API level. Otherwise they inspect the package
 * info, fetched with only the flag that property needs.
 */
package app.services

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.provider.Settings
import com.dranetec.sdk.service.DraneTecSDKService

internal class DeviceInfoProvider(
    private val mContext: Context,
) : OsApis {
    @get:SuppressLint("HardwareIds")
    override val hardwareId: String? get() {
        // Returns the device ANDROID_ID, which may be null. The HardwareIds lint
        // is suppressed for this read.
        return Settings.Secure.getString(mContext.contentResolver, Settings.Secure.ANDROID_ID)
    }

    override val isForegroundEnabled: Boolean? get() {
        // Null below Android 11 (R). Otherwise true only when the manifest's requested permissions
        // include ACCESS_BACKGROUND_LOCATION.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val info = mContext.packageManager.getPackageInfo(
                mContext.packageName,
                PackageManager.GET_PERMISSIONS
            )
            info.requestedPermissions.contains(ACCESS_BACKGROUND_LOCATION)

        } else null
    }

    override val isLocationTrackingEnabled: Boolean? get() {
        // Null below Android 10 (Q). Otherwise it finds the declared DraneTecSDKService and
        // returns false only when its foregroundServiceType equals the location type exactly. It
        // returns true if the type differs or the service is not declared at all, so location
        // combined with another type bit also gives true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val info = mContext.packageManager.getPackageInfo(
                mContext.packageName,
                PackageManager.GET_SERVICES
            )

            val locationService = info.services.firstOrNull {
                it.name == DraneTecSDKService::class.java.name
            }
            if (locationService?.foregroundServiceType == FOREGROUND_SERVICE_TYPE_LOCATION) {
                false
            } else true
        } else null
    }

    companion object {
        private const val ACCESS_BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION"
        private const val FOREGROUND_SERVICE_TYPE_LOCATION = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
    }
}
