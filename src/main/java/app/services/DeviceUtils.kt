/*
 * Answers the SDK's questions about the device and the time, using Android system services, the
 * sticky battery broadcast and Build fields. All times go through the replaceable clock, so
 * currentTimeMillis and currentIsoTime follow the same source. A missing system service reads as
 * the negative or unknown answer instead of throwing.
 */
package app.services

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import androidx.core.location.LocationManagerCompat
import com.android.volley.VolleyError
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Device state and time as the SDK reads them. Times come from [clock].
 */
object DeviceUtils {
    /**
     * As an internal var it can be swapped within the module, and every time helper here follows
     * the swap.
     */
    internal var clock: ClockSource = SystemClockSource()

    @JvmStatic
    fun currentTimeMillis(): Long = clock.getCurrentTimeMillis()

    /** The current time in UTC, e.g. "1999-09-20T20:00:00.000Z". */
    @JvmStatic
    fun currentIsoTime(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(currentTimeMillis()))

    @JvmStatic
    @Suppress("DEPRECATION")
    fun isNoInternet(context: Context): Boolean {
        // A missing service, no active network and a network that is still connecting all count as
        // no internet.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.isConnected != true
    }

    /** False on an emulator. */
    @JvmStatic
    fun isRealDevice(): Boolean =
        !(Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.PRODUCT.startsWith("sdk"))

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        // Without a location service, location counts as off.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return LocationManagerCompat.isLocationEnabled(lm)
    }

    @JvmStatic
    fun createIntentFilter(action: String): IntentFilter = IntentFilter(action)

    /**
     * registerReceiver with a null receiver registers nothing and only returns the last sticky
     * ACTION_BATTERY_CHANGED intent, or null.
     */
    private fun batteryIntent(context: Context): Intent? =
        context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    /** 0 unknown, 1 plugged in (charging), 2 on battery. */
    @JvmStatic
    fun getPowerSource(context: Context): Int {
        // EXTRA_PLUGGED is 0 on battery and a positive plug type when plugged in, and -1 stands
        // for no intent or no extra. So a USB or AC plug maps to 1, and unplugged maps to 2.
        val plugged = batteryIntent(context)?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        return when {
            plugged < 0 -> 0
            plugged == 0 -> 2
            else -> 1
        }
    }

    /** 0 unknown, 1 low (15 % or less), 2 normal. */
    @JvmStatic
    fun getBatteryStatus(context: Context): Int {
        val intent = batteryIntent(context) ?: return 0
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // A missing level or a zero scale reads as unknown, which also avoids dividing by zero.
        if (level < 0 || scale <= 0) return 0
        // The percentage is an integer and truncated. Level 31 of scale 200 is 15 %, so low. Level
        // 16 of 100 is 16 %, so normal.
        return if (level * 100 / scale <= 15) 1 else 2
    }

    /**
     * Without a power service, power saving reads as off.
     */
    @JvmStatic
    fun isPowerSaveOn(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager?)?.isPowerSaveMode == true

    /** The body of the error's response as text; "" without one. */
    @JvmStatic
    fun decodeResponseBody(error: VolleyError?): String =
        error?.networkResponse?.data?.let { String(it, Charsets.UTF_8) } ?: ""
}
