package cat.penyafeed.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object NotificationHelper {
    private const val CHANNEL_ID = "penya_news"

    /**
     * Posts one notification for the item, on the app's news channel, that opens the app when
     * tapped. Creating an existing channel again changes nothing.
     */
    fun notifyImportant(context: Context, item: FeedItem) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Notícies", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(item.title)
            .setContentText(item.source)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager.notify(item.id.hashCode(), notification)
    }
}
