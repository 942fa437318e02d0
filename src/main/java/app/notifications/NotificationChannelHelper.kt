/*
 * Builds a notification channel from the caller's id, name, description and importance, and
 * registers it with the system NotificationManager. This happens only on API 26 (O) and up; on
 * older versions createChannel does nothing.
 */
package app.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

class NotificationChannelHelper(private val context: Context) {
    fun createChannel(
        name :String,
        descriptionText :String,
        importance :Int,
        channelId :String
    )
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val channel = NotificationChannel(channelId, name, importance).apply {
                description = descriptionText
                // Passing null for both the sound and the audio attributes makes the channel
                // silent.
                setSound(null, null)
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

}
