/*
 * Keeps one exact wake-up alarm per alarm id. setAlarm loads the row through AlarmDatabaseHelper
 * and passes it to scheduleAlarm. scheduleAlarm asks AlarmTimeCalculator for the next trigger time
 * and registers a broadcast PendingIntent for it. cancelAlarm rebuilds the same PendingIntent so
 * AlarmManager can match and remove it, and rescheduleAlarm runs cancel and then set.
 */
package app.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.AlarmManagerCompat
import app.alarm.model.AlarmTimeCalculator
import app.alarm.util.showToast
import model.Alarm
import zenmevel.musicalarm.BackgroundMusicReceiver
import java.util.Calendar

/**
 * Exact AlarmManager alarms that deliver ALARM_INTENT_ACTION with the alarm id as the "data"
 * extra to BackgroundMusicReceiver.
 */
object AlarmScheduler {
    private fun pendingIntent(context: Context, alarmId: Long): PendingIntent {
        val intent = Intent(context, BackgroundMusicReceiver::class.java)
            .setAction("zenmevel.musicalarm.ALARM_INTENT_ACTION")
            .putExtra("data", alarmId)
        // The id, cut to an Int, is the request code that keeps alarms' PendingIntents apart.
        // Extras are not compared when PendingIntents are matched, and FLAG_UPDATE_CURRENT writes
        // the current extra onto an existing match.
        return PendingIntent.getBroadcast(
            context, alarmId.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Schedules the saved alarm with this id; nothing happens when there is none. */
    fun setAlarm(context: Context, alarmId: Long, showTimeLeft: Boolean) {
        val dbHelper = AlarmDatabaseHelper(context)
        val alarm = dbHelper.getAlarm(alarmId)
        dbHelper.close()
        if (alarm != null) scheduleAlarm(context, alarm, showTimeLeft)
    }

    fun rescheduleAlarm(context: Context, alarmId: Long, showTimeLeft: Boolean) {
        // Cancelling first means an alarm no longer in the database still loses its old broadcast,
        // because setAlarm then schedules nothing.
        cancelAlarm(context, alarmId)
        setAlarm(context, alarmId, showTimeLeft)
    }

    /** With showTimeLeft the time until it rings is shown as a toast. */
    fun scheduleAlarm(context: Context, alarm: Alarm, showTimeLeft: Boolean) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = AlarmTimeCalculator.getNextTriggerMillis(alarm)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP counts wall-clock time and wakes the device; the compat call uses the exact,
        // idle-allowed method that the platform version offers.
        AlarmManagerCompat.setExactAndAllowWhileIdle(
            alarmManager, AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent(context, alarm.id)
        )
        if (showTimeLeft) showToast(context, AlarmUtils.INSTANCE.formatTimeUntil(calendar))
    }

    fun cancelAlarm(context: Context, alarmId: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent(context, alarmId))
    }
}
