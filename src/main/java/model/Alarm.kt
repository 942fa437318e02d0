package model

/**
 * One alarm row: the id travels as the "data" long extra; repeatDates is the day bitmask of
 * app.alarm.AlarmUtils (Monday 0x01 ... Sunday 0x40). A new alarm is enabled.
 */
class Alarm(
    var id: Long = 0,
    var hour: Int = 0,
    var minute: Int = 0,
    var repeatDates: Int = 0,
    var isEnabled: Boolean = true,
    var message: String? = ""
)
