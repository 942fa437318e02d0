/*
 * Drives the alarm list screen, the details editor and the widget through the real database and
 * the shadowed alarm manager. Each test checks what the rows show, what gets scheduled and which
 * screens or dialogs open. Two top-level helpers are shared with other tests: expectedTrigger
 * works out when an alarm should fire, and leftOpenBy narrows close-guard reports to one class.
 * Setup allows exact alarms and overlays and sets dont_show_when_start, so permission prompts stay
 * away unless a test turns them back on.
 */
package zenmevel.musicalarm.layout

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import app.alarm.AlarmDatabaseHelper
import app.alarm.model.AlarmTimeCalculator
import model.Alarm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCloseGuard
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import zenmevel.musicalarm.R
import java.lang.reflect.Proxy
import java.util.Calendar

/** The first coming hour:minute on one of the days (Calendar.DAY_OF_WEEK values; any day when none). */
fun expectedTrigger(hour: Int, minute: Int, vararg days: Int): Long {
    // Starts from today at the given hour and minute with zero seconds, then moves a day at a
    // time.
    val c = Calendar.getInstance()
    c.set(Calendar.HOUR_OF_DAY, hour); c.set(Calendar.MINUTE, minute); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
    // A time equal to now counts as past. For 6:30 on Monday or Wednesday asked on a Tuesday at
    // 7:00, today is past and not listed, so the loop stops at Wednesday 6:30.
    while (c.timeInMillis <= System.currentTimeMillis() || days.isNotEmpty() && c[Calendar.DAY_OF_WEEK] !in days) c.add(Calendar.DAY_OF_YEAR, 1)
    return c.timeInMillis
}

/** Cursors, windows and databases that this class opened since ShadowCloseGuard.reset() and left open. */
fun leftOpenBy(type: Class<*>) = ShadowCloseGuard.getErrors().filter { e -> e.stackTrace.any { it.className == type.name } }

@RunWith(RobolectricTestRunner::class)
class AlarmListTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val alarmManager get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)

    @Before
    fun grantPermissions() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ShadowSettings.setCanDrawOverlays(true)
        // With this flag set to true, launching the list does not bring up the permission prompts
        // that a later test expects when it is false.
        prefs.edit().putBoolean("dont_show_when_start", true).commit()
    }

    private fun save(alarm: Alarm): Alarm {
        val db = AlarmDatabaseHelper(context)
        alarm.id = db.insertAlarm(alarm)
        db.close()
        return alarm
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun row(activity: Activity, position: Int): View {
        val list = activity.findViewById<ListView>(R.id.alarmList)
        // getView with no recycled view builds a fresh row, so the test reads the adapter's
        // binding directly rather than the list's children.
        return list.adapter.getView(position, null, list)
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * A proxy menu item that answers only getItemId and getMenuInfo, the latter pointing at the
     * given row and position; every other call returns null.
     */
    private fun contextItem(itemId: Int, row: View, position: Int) = Proxy.newProxyInstance(
        MenuItem::class.java.classLoader, arrayOf(MenuItem::class.java)
    ) { _, method, _ ->
        when (method.name) {
            "getItemId" -> itemId
            "getMenuInfo" -> AdapterView.AdapterContextMenuInfo(row, position, 0)
            else -> null
        }
    } as MenuItem

    @Test
    fun startShowsSavedAlarmsAndNextAlarm() {
        // 0x05 is Monday and Wednesday, and 0x1F is Monday to Friday.
        save(Alarm(0, 7, 5, 0x05, true, "wake"))
        save(Alarm(0, 13, 30, 0x1F, false, ""))
        val activity = launch()
        val first = row(activity, 0)
        assertEquals("07:05", text(first, R.id.time_text))
        assertEquals("AM", text(first, R.id.format_text))
        assertEquals("Mon, Wed", text(first, R.id.repeat_text))
        assertEquals("On", text(first, R.id.status_text))
        val second = row(activity, 1)
        // 13:30 in 12-hour form shows 01:30 with PM.
        assertEquals("01:30", text(second, R.id.time_text))
        assertEquals("PM", text(second, R.id.format_text))
        assertEquals("Weekdays", text(second, R.id.repeat_text))
        assertEquals("Off", text(second, R.id.status_text))
        assertFalse(second.findViewById<Switch>(R.id.toggle).isChecked)
        val next = activity.findViewById<TextView>(R.id.next_alarm)
        assertEquals(View.VISIBLE, next.visibility)
        // Only the enabled 7:05 alarm counts for the next-alarm line.
        assertTrue(next.text.startsWith("Next alarm: 07:05 AM, "))
        // enabled alarms are scheduled once on the first run
        assertEquals(1, alarmManager.scheduledAlarms.size)
    }

    @Test
    fun databaseReadsCloseTheirCursors() {
        val alarm = save(Alarm(0, 7, 5, 0, true, ""))
        // Reset after saving, so only the reads below are checked for cursors left open.
        ShadowCloseGuard.reset()
        val db = AlarmDatabaseHelper(context)
        db.getAlarm(alarm.id)
        db.allSongs
        db.allAlarms
        db.close()
        assertEquals(emptyList<Throwable>(), leftOpenBy(AlarmDatabaseHelper::class.java))
    }

    @Test
    fun widgetShowsTwelveForAnAlarmAtMidnight() {
        // Hour 0 shows in the widget as 12, giving 12:30 AM.
        save(Alarm(0, 0, 30, 0, true, ""))
        val widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(context))
        val widget = widgets.getViewFor(widgets.createWidget(zenmevel.musicalarm.layout.widget.NextAlarmWidget::class.java, R.layout.next_alarm_widget))
        assertEquals("12:30", text(widget, R.id.widget_time))
        assertEquals("AM", text(widget, R.id.widget_am_pm))
    }

    @Test
    fun startShowsEmptyViewAndTwentyFourHourTime() {
        // With 24-hour time the AM/PM field is hidden and 19:45 is shown as it is.
        ShadowSettings.set24HourTimeFormat(true)
        var activity = launch()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_listview).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.next_alarm).visibility)
        save(Alarm(0, 19, 45, 0, true, ""))
        activity = launch()
        val row = row(activity, 0)
        assertEquals("19:45", text(row, R.id.time_text))
        assertEquals(View.GONE, row.findViewById<View>(R.id.format_text).visibility)
        assertEquals("Once", text(row, R.id.repeat_text))
        // the first run already rescheduled, so a later start does not schedule again
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun missingPermissionsBringTheirDialogsAndChecklist() {
        // Every permission is missing and start prompts are allowed, so three dialogs open in this
        // order and the checklist screen is started.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        ShadowSettings.setCanDrawOverlays(false)
        shadowOf(context.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        prefs.edit().putBoolean("dont_show_when_start", false).commit()
        val activity = launch()
        val titles = org.robolectric.shadows.ShadowDialog.getShownDialogs().map { shadowOf(it as AlertDialog).title.toString() }
        assertEquals(listOf("Alarms and reminders", "Display over other apps", "Allow notifications"), titles)
        assertEquals(ChecklistPermisisons::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun ratePromptOnThirdLaunchTwoDaysAfterFirst() {
        launch()
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The first two launches show no prompt; moving the first launch back three days,
        // 259,200,000 ms, makes the third launch ask for a rating.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit()
        launch()
        assertEquals("Rate Alarm Music", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun addAlarmFromFab() {
        val main = launch()
        main.findViewById<View>(R.id.fab).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // Mode 1 opens the editor for a new alarm; a row click uses mode 2.
        assertEquals(1, request.intent.getIntExtra("mode", 0))
        val details = Robolectric.buildActivity(AlarmDetailsActivity::class.java, request.intent).setup().get()
        // For a new alarm the editor opens its time picker during setup, so it is the latest
        // dialog.
        val picker = ShadowAlertDialog.getLatestAlertDialog() as TimePickerDialog
        picker.updateTime(6, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Called directly with a null view, as a click handler would be, to open the day chooser.
        details.createDateChooser(null)
        val days = ShadowAlertDialog.getLatestAlertDialog()
        // Item 0 is Monday and item 2 is Wednesday, giving repeat days 0x05.
        days.listView.performItemClick(null, 0, 0)
        days.listView.performItemClick(null, 2, 2)
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Mon, Wed", details.findViewById<TextView>(R.id.repeat_summary).text.toString())
        details.findViewById<EditText>(R.id.mess).setText("gym")
        details.findViewById<View>(R.id.saveFab).performClick()
        assertTrue(details.isFinishing)
        val saved = AlarmDatabaseHelper(context).allAlarms.single()
        assertEquals(listOf(6, 30, 0x05, "gym"), listOf(saved.hour, saved.minute, saved.repeatDates, saved.message))
        assertTrue(saved.isEnabled)
        val scheduled = alarmManager.scheduledAlarms.single()
        // The next 6:30 that falls on a Monday or a Wednesday.
        assertEquals(expectedTrigger(6, 30, Calendar.MONDAY, Calendar.WEDNESDAY), scheduled.triggerAtTime)
        val fired = shadowOf(scheduled.operation).savedIntent
        assertEquals("zenmevel.musicalarm.ALARM_INTENT_ACTION", fired.action)
        assertEquals(saved.id, fired.getLongExtra("data", 0))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm is set for "))
        // Handing RESULT_OK back to the list reloads it and shows the Well done dialog.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(1, main.findViewById<ListView>(R.id.alarmList).adapter.count)
        assertEquals("Well done", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun editAlarmFromRowAndSaveDisabled() {
        val alarm = save(Alarm(0, 7, 5, 0x05, true, "wake"))
        val main = launch()
        val list = main.findViewById<ListView>(R.id.alarmList)
        // A row click opens the editor in mode 2, filled with that alarm's time, days and message.
        list.performItemClick(row(main, 0), 0, 0)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(2, request.intent.getIntExtra("mode", 0))
        val details = Robolectric.buildActivity(AlarmDetailsActivity::class.java, request.intent).setup().get()
        assertEquals("07:05", details.findViewById<TextView>(R.id.timeTxt).text.toString())
        assertEquals("Mon, Wed", details.findViewById<TextView>(R.id.repeat_summary).text.toString())
        assertEquals("wake", details.findViewById<EditText>(R.id.mess).text.toString())
        details.findViewById<EditText>(R.id.mess).setText("late")
        details.findViewById<View>(R.id.saveFab).performClick()
        assertEquals("late", AlarmDatabaseHelper(context).getAlarm(alarm.id).message)
        // Saving an edit schedules the alarm again for its next Monday or Wednesday 7:05.
        assertEquals(expectedTrigger(7, 5, Calendar.MONDAY, Calendar.WEDNESDAY), alarmManager.scheduledAlarms.single().triggerAtTime)

        // The alarm is cancelled and stored as disabled, so saving again from the editor keeps it
        // unscheduled and says so.
        app.alarm.AlarmScheduler.cancelAlarm(context, alarm.id)
        alarm.isEnabled = false
        AlarmDatabaseHelper(context).updateAlarm(alarm)
        val off = Robolectric.buildActivity(AlarmDetailsActivity::class.java, request.intent).setup().get()
        off.findViewById<View>(R.id.saveFab).performClick()
        assertEquals("The alarm is saved but off", ShadowToast.getTextOfLatestToast())
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun deleteFromContextMenu() {
        val alarm = save(Alarm(0, 8, 0, 0, true, ""))
        val main = launch()
        assertEquals(1, alarmManager.scheduledAlarms.size)
        // Context item 3 deletes: the schedule is cancelled, a stop-snooze broadcast with the id
        // goes out, and the row leaves both the database and the list.
        assertTrue(main.onContextItemSelected(contextItem(3, row(main, 0), 0)))
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        val stop = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
            .single { it.action == "zenmevel.musicalarm.ALARM_STOP_SNOOZE_ACTION" }
        assertEquals(alarm.id, stop.getLongExtra("data", 0))
        assertTrue(AlarmDatabaseHelper(context).allAlarms.isEmpty())
        assertEquals(0, main.findViewById<ListView>(R.id.alarmList).adapter.count)
    }

    @Test
    fun switchTurnsAlarmOffAndOn() {
        val alarm = save(Alarm(0, 9, 15, 0, true, ""))
        val widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(context))
        // A widget exists before launch, so its text can be checked after each toggle.
        val widgetId = widgets.createWidget(zenmevel.musicalarm.layout.widget.NextAlarmWidget::class.java, R.layout.next_alarm_widget)
        val main = launch()
        val row = row(main, 0)
        val toggle = row.findViewById<Switch>(R.id.toggle)
        toggle.performClick()
        // Drains the looper after each click so the toggle's database, schedule and widget work is
        // done before checking.
        ShadowLooper.idleMainLooper()
        assertFalse(AlarmDatabaseHelper(context).getAlarm(alarm.id).isEnabled)
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        assertEquals("Off", text(row, R.id.status_text))
        assertEquals(View.GONE, main.findViewById<View>(R.id.next_alarm).visibility)
        // With no enabled alarm, the widget shows No alarm and the next-alarm line is hidden.
        assertEquals("No alarm", text(widgets.getViewFor(widgetId), R.id.widget_time))
        toggle.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(AlarmDatabaseHelper(context).getAlarm(alarm.id).isEnabled)
        assertEquals(expectedTrigger(9, 15), alarmManager.scheduledAlarms.single().triggerAtTime)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.next_alarm).visibility)
        assertEquals("09:15", text(widgets.getViewFor(widgetId), R.id.widget_time))
    }

    @Test
    fun menuItemsOpenTheirScreens() {
        val main = launch()
        // Each item is clicked and the started screen read at once, so the result keeps the order
        // of the items.
        val opened = listOf(R.id.select_songs_action, R.id.setting_action, R.id.change_alert_background).map {
            shadowOf(main).clickMenuItem(it)
            shadowOf(main).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(SongFolderActivity2::class.java.name, SettingsActivity::class.java.name,
            ChangeAlertBackgroundActivity::class.java.name), opened)
        shadowOf(main).clickMenuItem(R.id.rate_action)
        // Rating opens a market link for this app's package.
        assertEquals("market://details?id=zenmevel.musicalarm", shadowOf(main).nextStartedActivity.dataString)
        shadowOf(main).clickMenuItem(R.id.fb_action)
        // This item opens a web page with a plain view intent.
        val page = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://www.facebook.com/ExamplePage", page.dataString)
    }

    @Test
    fun nextTriggerHonoursRepeatDaysAndPastTimes() {
        val past = Calendar.getInstance().apply { add(Calendar.MINUTE, -2) }
        val weekLater = Calendar.getInstance().apply {
            timeInMillis = past.timeInMillis; set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); add(Calendar.DAY_OF_YEAR, 7)
        }
        // the minute two minutes ago, on its own weekday only, comes again a week after it
        val alarm = Alarm(1, past[Calendar.HOUR_OF_DAY], past[Calendar.MINUTE], dayBit(past), true, "")
        // Today's minute has already passed and only today's weekday is set, so the next trigger
        // is seven days on, not tomorrow.
        assertEquals(weekLater.timeInMillis, AlarmTimeCalculator.getNextTriggerMillis(alarm))
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        val future = Alarm(2, 23, 59, dayBit(tomorrow), true, "")
        val expected = Calendar.getInstance().apply {
            timeInMillis = tomorrow.timeInMillis; set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // 23:59 tomorrow, with only tomorrow's weekday set, fires at that minute tomorrow.
        assertEquals(expected.timeInMillis, AlarmTimeCalculator.getNextTriggerMillis(future))
    }

    /** Monday 0x01 ... Sunday 0x40, as the repeat days are stored. */
    private fun dayBit(c: Calendar) = 1 shl (c[Calendar.DAY_OF_WEEK] + 5) % 7
}
