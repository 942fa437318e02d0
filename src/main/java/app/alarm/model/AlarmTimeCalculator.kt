/*
 * Turns an Alarm's hour, minute and repeat bitmask into epoch milliseconds in Calendar's default
 * time zone; AlarmScheduler registers the result with AlarmManager.
 */
package app.alarm.model

import app.alarm.AlarmUtils
import model.Alarm
import java.util.Calendar

object AlarmTimeCalculator {
    /**
     * Next time the alarm rings: today at its hour and minute unless that time is past, then the
     * first following day whose bit is set in repeatDates (any day when none is set).
     */
    fun getNextTriggerMillis(alarm: Alarm): Long {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, alarm.hour)
        calendar.set(Calendar.MINUTE, alarm.minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // Example: at 08:10 an alarm for 07:30 moves to tomorrow 07:30 before the repeat-day
        // search begins.
        if (AlarmUtils.INSTANCE.isTimePast(alarm.hour, alarm.minute)) calendar.add(Calendar.DAY_OF_YEAR, 1)
        if (alarm.repeatDates and 0x7F != 0) {
            // Calendar counts Sunday as 1; the bitmask index counts Monday as 1 and Sunday as 7.
            while (alarm.repeatDates and AlarmUtils.INSTANCE.repeatBitmasks[(calendar[Calendar.DAY_OF_WEEK] + 5) % 7 + 1] == 0) {
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }
        }
        return calendar.timeInMillis
    }
}
