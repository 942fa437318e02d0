/*
 * Handles the app's alarm broadcasts. A fired alarm starts BackgroundMusicService, and boot
 * reschedules every enabled stored alarm. Stop and snooze send a local broadcast to in-app
 * listeners and stop the service. Snoozing schedules the same alarm id some minutes ahead and
 * posts an ongoing notification; tapping it sends the stop-snooze action back here, which cancels
 * that alarm and notification. The alarm id travels as the long extra "data" and doubles as the
 * notification id and PendingIntent request code, while SpeakingService may announce the time on
 * stop and snooze.
 */
package zenmevel.musicalarm

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.alarm.AlarmDatabaseHelper
import app.alarm.AlarmScheduler
import app.alarm.AlarmUtils.INSTANCE as AlarmUtils
import model.Alarm
import app.notifications.NotificationChannelHelper
import app.alarm.util.isAtLeastS
import app.alarm.util.updateNextAlarmWidget
import java.util.Calendar

class BackgroundMusicReceiver : BroadcastReceiver() {
    private var notificationHelper: NotificationChannelHelper? = null
    /**
     * Does nothing unless the speak_time preference is true; any exception is printed and
     * swallowed, so a speech failure does not abort the stop or snooze handling that called it.
     */
    private fun announceTime(context: Context, timeInMillis: Long, action: AlarmTimeSpeech.AlarmAction) {
        // Determine if speaking the time is allowed
        try {
            if (!PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("speak_time", false)
            ) return
            val calendar = Calendar.getInstance()
            // A timeInMillis of zero or less keeps the current time, which is why the stop branch
            // passes 0L to announce the time now.
            if (timeInMillis > 0) calendar.timeInMillis = timeInMillis
            val speech = AlarmTimeSpeech(calendar.timeInMillis)
            val intent = Intent(context, SpeakingService::class.java)
                .putExtra("data", speech.toSpeech(context, action))
            // From API 26 a service started from a background receiver must be started with
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("LaunchActivityFromNotification")
    private fun snooze(context: Context, alarmId: Long) {
        // Reschedule the alarm
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The duration is stored as a string and parsed with 10 as the default; with "15" at 7:55,
        // the calendar moves to 8:10.
        val snoozeDuration = AlarmUtils.parseIntSafely(
                sharedPrefs.getString("snooze_duration", ""),
                10)
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.MINUTE, snoozeDuration)
        // Only the hour and minute are taken from the calendar, so the seconds are dropped.
        AlarmScheduler.scheduleAlarm(context, Alarm(alarmId,
                calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], 0, true, ""), false)

        // Make a new intent to cancel the snooze
        val stopSnoozeIntent = Intent(context, BackgroundMusicReceiver::class.java)
        stopSnoozeIntent.action = "zenmevel.musicalarm.ALARM_STOP_SNOOZE_ACTION"
        stopSnoozeIntent.putExtra("data", alarmId)
        // The request code is alarmId.toInt(), the same value used as the notification id below,
        // so each snoozed alarm gets its own stop intent.
        val stopSnoozePendingIntent = PendingIntent.getBroadcast(
                context, alarmId.toInt(), stopSnoozeIntent,
                when {
                    // Below API 31 the intent is one-shot; from API 31 a mutability flag is
                    // required, so it is marked immutable.
                    !isAtLeastS() -> PendingIntent.FLAG_ONE_SHOT
                    else -> PendingIntent.FLAG_IMMUTABLE
                }
        )

        // Build notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.channel_name)
            val description = context.getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT

            // Creating a channel with an id that already exists does not duplicate it, so
            // repeating this on each snooze leaves a single channel.
            val channel = NotificationChannel("ALARM_SERVICE_CHANNEL", name, importance)
            channel.description = description

            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
        val builder = NotificationCompat.Builder(context, "ALARM_SERVICE_CHANNEL")
        builder.setSmallIcon(R.drawable.bell_ring)
        builder.setContentTitle(String.format(AlarmUtils.snoozeMinutesFormat, snoozeDuration))
        builder.setContentText(String.format(AlarmUtils.tapToStopText))
        builder.setAutoCancel(false)
        // Ongoing and not auto-cancelled, the notification stays until the stop-snooze branch
        // cancels it by the same id.
        builder.setOngoing(true)
        builder.setContentIntent(stopSnoozePendingIntent)
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(alarmId.toInt(), builder.build())
        announceTime(context, calendar.timeInMillis, AlarmTimeSpeech.AlarmAction.SNOOZE)
    }

    /**
     * Actions not listed are ignored, and a missing "data" extra reads as alarm id 0.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Created once per receiver instance, on the first broadcast it receives.
        if (notificationHelper == null) notificationHelper = NotificationChannelHelper(context)
        Log.d("PowerOff", "onReceive: ${intent.action}")

        // Determine the intent
        when (intent.action) {
            "zenmevel.musicalarm.ALARM_INTENT_ACTION" -> {
                // Get alarm ID from intent
                val id = intent.getLongExtra("data", 0)

                // Start the alarm service for this alarm
                val serviceIntent = Intent(context, BackgroundMusicService::class.java)
                    .putExtra("data", id)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
            }
            Intent.ACTION_BOOT_COMPLETED -> {
                // Get all alarms
                val db = AlarmDatabaseHelper(context)
                val alarms = db.getAllAlarms()
                // The database is closed before rescheduling, since only the loaded list is needed
                // after this.
                db.close()

                // Reschedule each enabled alarm
                for (alarm in alarms) {
                    // Pending system alarms are cleared on reboot, so each enabled alarm is set
                    // again here and disabled ones stay unscheduled.
                    if (alarm.isEnabled) AlarmScheduler.rescheduleAlarm(context, alarm.id, false)
                }

                updateNextAlarmWidget(context)
            }
            "zenmevel.musicalarm.ALARM_STOP_ACTION" -> {
                // Send broadcast to stop the alarm
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(Intent("zenmevel.musicalarm.ALARM_STOP_ACTION"))
                context.stopService(Intent(context, BackgroundMusicService::class.java))
                announceTime(context, 0L, AlarmTimeSpeech.AlarmAction.STOP)
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Only notification id 0 is cancelled here, not the notification that snooze posts
                // under the alarm id.
                notificationManager.cancel(0)
            }
            "zenmevel.musicalarm.ALARM_SNOOZE_ACTION" -> {
                // Get alarm ID from the intent
                val id = intent.getLongExtra("data", 0)

                // Send broadcast to snooze the alarm
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(Intent("zenmevel.musicalarm.ALARM_SNOOZE_ACTION"))
                // The ringing service is stopped before snooze reschedules the alarm and posts its
                // notification.
                context.stopService(Intent(context, BackgroundMusicService::class.java))
                snooze(context, id)
            }
            "zenmevel.musicalarm.ALARM_STOP_SNOOZE_ACTION" -> {
                // Get alarm ID from the intent
                val id = intent.getLongExtra("data", 0)

                // Stop the alarm service
                context.stopService(Intent(context, BackgroundMusicService::class.java))

                // Cancel the snoozed alarm
                AlarmScheduler.cancelAlarm(context, id)
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Removes the notification that snooze posted under this same alarm id.
                notificationManager.cancel(id.toInt())
            }
        }
    }
}
