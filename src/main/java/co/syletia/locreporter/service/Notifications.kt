/*
 * Builds and posts the app's notifications on two channels: a low-importance one for the ongoing
 * tracking notification and a high-importance one for alerts. createChannels must run before
 * anything is posted so both channels exist. Both alerts go through one private builder, and every
 * notification opens MainActivity through openApp. Each kind uses a fixed id, so posting it again
 * replaces the shown one, and clear removes it by id.
 */
package co.syletia.locreporter.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import co.syletia.locreporter.R
import co.syletia.locreporter.ui.MainActivity

/**
 * The tracking foreground-service notification, and two alerts:
 *  - ID_SESSION_EXPIRED: "please log in again".
 *  - ID_PERMISSION: "location permission missing".
 */
object Notifications {

    /**
     * Each builder must use an id that createChannels registers, so these values have to match in
     * both places.
     */
    const val CHANNEL_TRACKING = "tracking"
    const val CHANNEL_ALERTS = "alerts"

    /**
     * Posting with an id already shown replaces that notification, and clear cancels by these same
     * values.
     */
    const val ID_TRACKING = 1
    const val ID_SESSION_EXPIRED = 2
    const val ID_PERMISSION = 3

    fun createChannels(context: Context) {
        // Without a NotificationManager, no channels are created and the method returns quietly.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_TRACKING,
                context.getString(R.string.notif_channel_tracking),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ALERTS,
                context.getString(R.string.notif_channel_alerts),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    /**
     * Only returns the notification and does not post it; ongoing and silent so it stays put and
     * updated text makes no sound.
     */
    fun trackingNotification(context: Context, text: String): Notification =
        NotificationCompat.Builder(context, CHANNEL_TRACKING)
            .setContentTitle(context.getString(R.string.notif_tracking_title))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(openApp(context))
            .build()

    /** Asks the user to log in again. */
    fun showSessionExpired(context: Context) {
        alert(
            context,
            ID_SESSION_EXPIRED,
            context.getString(R.string.notif_login_title),
            context.getString(R.string.notif_login_text),
        )
    }

    fun showPermissionMissing(context: Context) = alert(
        context,
        ID_PERMISSION,
        context.getString(R.string.notif_permission_title),
        context.getString(R.string.notif_permission_text),
    )

    fun clear(context: Context, id: Int) {
        NotificationManagerCompat.from(context).cancel(id)
    }

    /**
     * Tapping dismisses the alert through auto-cancel, and BigTextStyle shows the full text when
     * it is expanded.
     */
    private fun alert(context: Context, id: Int, title: String, text: String) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openApp(context))
            .build()
        // notify() can throw, e.g. without the notification permission; the
        // failure is ignored and no alert is shown.
        runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
    }

    /**
     * Request code 0 and an equal intent yield one shared PendingIntent, which FLAG_UPDATE_CURRENT
     * refreshes on each call.
     */
    private fun openApp(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
