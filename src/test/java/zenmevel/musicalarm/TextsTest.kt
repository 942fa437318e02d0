/*
 * Checks the texts the app builds from alarm data: repeat-day summaries, durations, number
 * parsing, resource lookup and the spoken time. Repeat days are a bit mask from Monday 0x01 up to
 * Sunday 0x40. So 0x05 is Monday plus Wednesday, 0x1F is Monday to Friday, and 0x60 is Saturday
 * plus Sunday.
 */
package zenmevel.musicalarm

import app.alarm.AlarmUtils
import app.alarm.util.LocalizedStrings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

/** Texts the app builds from its own rules and resources. */
@RunWith(RobolectricTestRunner::class)
class TextsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun repeatDaysTexts() {
        val utils = AlarmUtils.INSTANCE
        assertEquals(listOf("Once", "Everyday", "Mon, Wed", "Weekdays", "Weekends"),
            listOf(0, 0x7F, 0x05, 0x1F, 0x60).map { utils.formatRepeatDays(it) })
        // Flags run Monday first, so 0x41, Monday plus Sunday, sets indexes 0 and 6.
        assertArrayEquals(booleanArrayOf(true, false, false, false, false, false, true), utils.toDayFlags(0x41))
        // 125,000 ms is 2 min 5 s, shown as 02:05; hours appear only when present, so 3,725,000 ms
        // shows as 01:02:05.
        assertEquals(listOf("02:05", "01:02:05"), listOf(125_000L, 3_725_000L).map { utils.formatDuration(it) })
        // A text that is not a number, such as 4x, returns the fallback 7.
        assertEquals(listOf(42, 7), listOf("42", "4x").map { utils.parseIntSafely(it, 7) })
    }

    @Test
    fun localizedStringsReadTheAppResources() {
        val strings = LocalizedStrings(context)
        assertEquals("Go to settings", strings.getLocalizedString(R.string.goto_setting_label))
        // Resource id 0 falls back to Unknown.
        assertEquals("Unknown", strings.getLocalizedString(0))
    }

    @Test
    fun spokenTime() {
        // Only hour and minute are set on today's date; seconds keep their current value.
        fun at(hour: Int, minute: Int) = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        }.timeInMillis
        // 19:05 is spoken as 7 hour 5 minutes PM, midnight as 12 hour 0 minutes AM, and
        // noon-thirty as 12 hour 30 minutes PM; a null action gives an empty string.
        assertEquals("Alarm stopped. the time is, 7 hour 5 minutes PM",
            AlarmTimeSpeech(at(19, 5)).toSpeech(context, AlarmTimeSpeech.AlarmAction.STOP))
        assertEquals("Alarm snoozed until, 12 hour 0 minutes AM",
            AlarmTimeSpeech(at(0, 0)).toSpeech(context, AlarmTimeSpeech.AlarmAction.SNOOZE))
        assertEquals("12 hour 30 minutes PM", AlarmTimeSpeech(at(12, 30)).toSpeech(context, AlarmTimeSpeech.AlarmAction.SNOOZE).substringAfter(", "))
        assertEquals("", AlarmTimeSpeech(at(12, 30)).toSpeech(context, null))
    }
}
