/*
 * Builds and refreshes the ongoing notification that a foreground service shows.
 * buildForegroundNotification creates the channel on Android 8 and later and fills in title, text,
 * icons and a tap action through the private helpers. Each helper falls back to a default when
 * given null or -1. If any step inside its try throws, it returns a blank Notification.
 * updateNotification builds the notification the same way and reposts it under a given id, so the
 * shown notification is replaced rather than duplicated.
 */
package app.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.logging.Logger
import app.tracking.R
import app.tracking.ResourceIds

internal object ServiceNotificationUtil {

    /**
     * Reuses the bitmap of a BitmapDrawable when it has one. Otherwise it draws the drawable into
     * a new ARGB_8888 bitmap. A null drawable throws at the !! check.
     */
    private fun drawableToBitmap(drawable: Drawable?): Bitmap {
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null) {
                return drawable.bitmap
            }
        }

        // Drawables without an intrinsic size report zero or less, so they get a 1x1 bitmap
        // instead of a size Bitmap.createBitmap would reject.
        val bitmap = if (drawable!!.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
            Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
        } else {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }

        val canvas = Canvas(bitmap)
        // Without these bounds the drawable would draw into an empty rectangle and leave the
        // bitmap blank.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    private fun getIconBitmap(context: Context, resourceId: Int): Bitmap? {

        // -1 means no large icon, so the caller skips setLargeIcon.
        return if (resourceId != -1) {

            val drawable: Drawable? = ContextCompat.getDrawable(context, resourceId)

            val bitmap = drawableToBitmap(drawable)

            // Scales to a fixed 128x128 without filtering, so a 48x48 icon is stretched to 128x128
            // and the aspect ratio is not kept.
            Bitmap.createScaledBitmap(bitmap, 128, 128, false)
        } else {
            null
        }
    }

    private fun createLaunchPendingIntent(context: Context): PendingIntent? {
        val launchIntent: Intent? =
            context.packageManager.getLaunchIntentForPackage(context.packageName)
        // If launchIntent is null, notification body won't be clickable
        if (launchIntent == null) {
            Logger.warn(
                "ServiceNotificationUtil",
                "Cannot create launch intent for package " + context.packageName
            )
            return null
        }
        // SINGLE_TOP reuses the activity if it is already on top of its task instead of stacking a
        // new copy.
        launchIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        launchIntent.putExtra(
            "com.dranetec.service_notification.intent_type",
            "com.dranetec.intent_type.notification"
        )

        // With a fixed request code and FLAG_UPDATE_CURRENT, each call yields the same
        // PendingIntent with its extras refreshed. Android 12 and later require a mutability flag.
        return PendingIntent.getActivity(
            context,
            101010, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun getNotificationText(context: Context, text: String?): String {
        return text ?: context.getString(
            R.string.ht_service_notification_text)
    }

    /**
     * With no title given, it formats the app's label into the title string resource. A label that
     * is not a String fails the cast, and that error is caught in buildForegroundNotification.
     */
    private fun getNotificationTitle(context: Context, title: String?): String {
        if (title != null) return title
        return context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        ).let {
            val appName = context.packageManager.getApplicationLabel(it) as String
            context.getString(
                R.string.ht_service_notification_title, appName)
        }
    }

    /**
     * -1 selects the SDK's default small icon.
     */
    private fun resolveSmallIcon(@DrawableRes iconId: Int): Int {
        return if (iconId == -1) {
            ResourceIds.resourceId
        } else {
            iconId
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    fun buildForegroundNotification(
        context: Context,
        @DrawableRes smallIcon: Int,
        @DrawableRes largeIcon: Int,
        title: String?,
        text: String?
    ): Notification {
        var notification = Notification()

        // Runs outside the try below, so an exception here is not caught and reaches the caller.
        val launchIntent: PendingIntent? = createLaunchPendingIntent(context)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Recreating a channel with an existing id does not add a second channel, so doing
                // this on every build is harmless. IMPORTANCE_LOW shows the notification without
                // sound.
                val channel = NotificationChannel(
                    context.getString(R.string.sdk_notification_channel_id),
                    context.getString(R.string.sdk_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                )
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                channel.enableVibration(false)
                channel.enableLights(false)
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                notificationManager?.createNotificationChannel(channel)
            }

            // The channel id must match the one created above, or on Android 8 and later the
            // notification has no valid channel.
            val notificationBuilder =
                NotificationCompat.Builder(
                    context,
                    context.getString(R.string.sdk_notification_channel_id)
                )

            val notificationTitle = getNotificationTitle(
                context,
                title
            )
            val notificationText = getNotificationText(
                context,
                text
            )
            // setOngoing keeps the user from swiping it away, and setOnlyAlertOnce keeps rebuilds
            // from alerting again. PRIORITY_MAX only matters below Android 8, where channels do
            // not exist.
            notificationBuilder
                .setStyle(

                    NotificationCompat.BigTextStyle()
                        .bigText(notificationText)
                )
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setSmallIcon(resolveSmallIcon(smallIcon))
                .setGroup(context.getString(R.string.ht_service_notification_group_key))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOnlyAlertOnce(true)

            if (launchIntent != null) {
                notificationBuilder.setContentIntent(launchIntent)
            }

            val iconBitmap: Bitmap? =
                getIconBitmap(context, largeIcon)
            if (iconBitmap != null) {
                notificationBuilder.setLargeIcon(iconBitmap)
            }

            notificationBuilder.setColor(-0xedcbaa)

            // notification is replaced only when build succeeds, so a failure anywhere above
            // leaves the empty Notification() in place.
            notification = notificationBuilder.build()
        } catch (exception: Exception) {
            Logger.error("ServiceNotificationUtil", "Exception occurred while getForegroundNotification", exception)
        }
        return notification
    }

    /**
     * Does nothing while the user has notifications turned off for the app. Only SecurityException
     * is caught here, since buildForegroundNotification already catches its own errors.
     */
    fun updateNotification(
        context: Context,
        @DrawableRes smallIcon: Int,
        @DrawableRes largeIcon: Int,
        title: String?,
        text: String?,
        notificationId: Int
    ) {
        try {
            val notificationManagerCompat: NotificationManagerCompat = NotificationManagerCompat.from(context)
            if (notificationManagerCompat.areNotificationsEnabled()) {
                val mNotificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                mNotificationManager?.notify(
                    notificationId, buildForegroundNotification(
                        context,
                        smallIcon,
                        largeIcon,
                        title,
                        text
                    )
                )
            }
        } catch (exception: SecurityException) {
            Logger.warnWithException("ServiceNotificationUtil", "Got exception updating notification", exception)
        }
    }
}
