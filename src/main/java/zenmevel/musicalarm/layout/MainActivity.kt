/*
 * Shows the stored alarms in a list and lets the user add, edit or delete them, reloading the list
 * and a next-alarm line from the database after each change. Item taps, the floating button and
 * the context menu all go through openAlarmDetails, whose result comes back to onActivityResult;
 * that reloads the alarms and, when the first alarm has been saved, shows a one-time prompt.
 * onCreate must run first because it sets the adapter, preferences and localized strings that
 * later callbacks read. At start it raises dialogs for exact alarms, drawing over other apps and
 * notifications, and the settings screens they open lead from one permission to the next once each
 * is granted.
 */
package zenmevel.musicalarm.layout

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Log
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Calendar
import zenmevel.musicalarm.BackgroundMusicReceiver
import zenmevel.musicalarm.R
import model.Alarm
import app.alarm.model.AlarmTimeCalculator.getNextTriggerMillis
import app.alarm.AlarmDatabaseHelper
import app.alarm.AlarmScheduler
import app.alarm.AlarmUtils.INSTANCE as AlarmUtils
import app.alarm.RateHelper.INSTANCE as RateHelper
import app.alarm.UrlOpener
import app.alarm.util.areAllNotificationsEnabled
import app.alarm.util.canDrawOverlays
import app.alarm.util.canScheduleExactAlarms
import app.alarm.util.isAtLeastOreo
import app.alarm.util.isPreOreo
import app.alarm.util.loadAdBanner
import app.alarm.util.updateNextAlarmWidget
import app.alarm.util.LocalizedStrings
import ui.adapter.AlarmListAdapter

/**
 * Main activity to display the list of alarms.
 */
class MainActivity : AppCompatActivity() {
	/**
	 * Supplies the permission dialog texts, so it is set in onCreate before checkPermissions runs.
	 */
	private lateinit var langStrings: LocalizedStrings
	private lateinit var sharedPreferences: SharedPreferences
	private lateinit var alarmAdapter: AlarmListAdapter
	/**
	 * Mirrors the "create_alarm_first_time" preference; while true, onActivityResult watches for
	 * the list to hold exactly one alarm.
	 */
	private var firstLaunch = false
	/**
	 * Replaced by a fresh list from the database on each reload and handed to the adapter, so
	 * context menu positions index into it.
	 */
	private var alarms: MutableList<Alarm> = ArrayList()
	/**
	 * showExactAlarmDialog shows its dialog only while this is 1; it becomes 2 when that dialog is
	 * skipped, and 4 after any activity result other than request 101 with notifications still
	 * off.
	 */
	private var state = 1;

	/**
	 * Registered during construction, since the Activity Result API needs registration before the
	 * activity is created; a cancelled result re-asks for notifications while they are off.
	 */
	init {
		registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
			if(it.resultCode == Activity.RESULT_CANCELED) {
				if (!areNotificationsEnabled()) {
					showNotificationPermissionDialog()
				}
			}
			Log.d("MainActivity", "result code:" + it.resultCode)
		}
	}
	/**
	 * Second step of the chain: a cancel with overlay drawing still denied asks again, and once it
	 * is allowed the notification dialog follows.
	 */
	private val overlayPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
		Log.d("MainActivity", "result code:" + it.resultCode)
		// The dialog comes back only while the permission is still missing.
		if (it.resultCode==Activity.RESULT_CANCELED && !canDrawOverlays(applicationContext)) {
			showOverlayPermissionDialog()
		} else if (canDrawOverlays(applicationContext)) {
			showNotificationPermissionDialog()
		}
	}

	/**
	 * First step of the chain: a cancel while exact alarms are still denied asks again, and once
	 * they are allowed the overlay dialog follows.
	 */
	private val exactAlarmLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
		Log.d("MainActivity", "result code:" + it.resultCode)
		if (it.resultCode==Activity.RESULT_CANCELED && !canScheduleExactAlarms(applicationContext)) {
			showExactAlarmDialog()
		} else if (canScheduleExactAlarms(applicationContext)) {
			showOverlayPermissionDialog()
		}
	}

	/**
	 * Each dialog returns without showing when its permission is already granted, so anywhere from
	 * zero to three dialogs may appear stacked.
	 */
	private fun checkPermissions() {
		showExactAlarmDialog()
		showOverlayPermissionDialog()
		showNotificationPermissionDialog()
	}

	private fun sendSnoozeStopBroadcast(alarmId: Long) {
		// Send a broadcast to stop a snoozed alarm
		sendBroadcast(
			Intent(this, BackgroundMusicReceiver::class.java).setAction("zenmevel.musicalarm.ALARM_STOP_SNOOZE_ACTION")
				.putExtra("data", alarmId)
		)
	}

    /**
     * Needs setupAlarmList to have created the adapter; it also updates the next-alarm text and
     * the widget so both match the database.
     */
    private fun refreshAlarms() {
		alarms = loadAlarms()
		alarmAdapter.items = alarms
		alarmAdapter.notifyDataSetChanged()
		showNextAlarm(this)
		updateNextAlarmWidget(this)
	}

	private fun rescheduleAlarmsOnFirstRun() {
		// reschedule all enabled alarms once and remember that it was done
		if (!sharedPreferences.getBoolean(AlarmUtils.updateOldDataKey, false)) {
			val alarmDatabaseHelper = AlarmDatabaseHelper(this)
			val alarms = alarmDatabaseHelper.getAllAlarms()
			alarmDatabaseHelper.close()
			for (alarm in alarms) {
				if (alarm.isEnabled) {
					AlarmScheduler.setAlarm(this, alarm.id, false)
				}
			}
			// The flag is written only after the loop, so a run that stops partway repeats on the
			// next start.
			sharedPreferences.edit().putBoolean(AlarmUtils.updateOldDataKey, true).apply()
		}
	}

	private fun areNotificationsEnabled(): Boolean {
		val notificationManager = NotificationManagerCompat.from(this)
		return notificationManager.areAllNotificationsEnabled()
	}

    /**
     * Each call opens its own helper and closes it before returning; the mutable copy lets
     * deleteAlarm remove entries by position.
     */
    fun loadAlarms(): MutableList<Alarm> {
		val dbHelper = AlarmDatabaseHelper(this)
		val result = dbHelper.getAllAlarms()
		dbHelper.close()
		return result.toMutableList()
	}

    /**
     * mode also serves as the request code, so the result reaches onActivityResult as ADD_ALARM or
     * ADD_EDIT_ALARM; adding a new alarm sends no id.
     */
    private fun openAlarmDetails(mode: Int, alarm: Alarm?) {
		val intent = Intent(this, AlarmDetailsActivity::class.java)
		intent.putExtra("mode", mode)
		// we use the ID of the alarm to transmit it to the details screen
		if (alarm != null) {
			intent.putExtra("data", alarm.id)
		}
		startActivityForResult(intent, mode)
	}

    private fun setupAlarmList() {
		// get alarms from DB
		alarms = loadAlarms()
		alarmAdapter = AlarmListAdapter(this, alarms)
		val listView = findViewById<ListView>(R.id.alarmList)
		listView.adapter = alarmAdapter
		listView.emptyView = findViewById(R.id.empty_listview)
		// The alarm is looked up by list position in the adapter, not by the row id argument.
		listView.onItemClickListener =
			AdapterView.OnItemClickListener { parent: AdapterView<*>, view: View?, position: Int, id: Long ->
				// open details screen on click
				openAlarmDetails(ADD_EDIT_ALARM, parent.adapter.getItem(position) as Alarm)
			}
		// A long press then builds its menu in onCreateContextMenu and is handled in
		// onContextItemSelected.
		registerForContextMenu(listView)
	}

    private fun setupFab() {
		val fab = findViewById<FloatingActionButton>(R.id.fab)
		fab.setOnClickListener(View.OnClickListener {
			openAlarmDetails(ADD_ALARM, null)
		})
	}

    private fun rateApp() {
		RateHelper.openMarketPage(this)
	}

    /**
     * position comes from the context menu and matches both the adapter and the alarms list; the
     * alarm is cancelled, its snooze stopped and its row deleted before the list is reloaded.
     */
    private fun deleteAlarm(position: Int) {
		val alarm = alarms.removeAt(position)
		// cancel running alarms
		AlarmScheduler.cancelAlarm(this, alarm.id)
		// stop snoozing alarms
		sendSnoozeStopBroadcast(alarm.id)
		// update DB
		val dbHelper = AlarmDatabaseHelper(this)
		dbHelper.deleteAlarm(alarm)
		dbHelper.close()
		// update list
		refreshAlarms()
	}

	/**
	 * The only button leads to settings and the dialog is not cancelable; the settings screen
	 * starts with request code 101, and onActivityResult shows this dialog again while
	 * notifications stay off.
	 */
	private fun showNotificationPermissionDialog() {
		if (!areNotificationsEnabled()) {
			val alertDialogBuilder = AlertDialog.Builder(this)
			alertDialogBuilder.setTitle(langStrings.getLocalizedString(R.string.notification_permisison_title))
			alertDialogBuilder.setMessage(langStrings.getLocalizedString(R.string.notification_permission_description))
			alertDialogBuilder.setNegativeButton(
				langStrings.getLocalizedString(R.string.goto_setting_label)
			) { _: DialogInterface?, _: Int ->
				if (!areNotificationsEnabled()) {
					val intent = Intent()
					intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
					// Before Oreo the settings screen reads the package name and uid extras; from
					// Oreo on, the package goes under the key held in AlarmUtils.
					if (isPreOreo()) {
						intent.putExtra(
							"app_package", packageName
						)
						intent.putExtra("app_uid", applicationInfo.uid)
					}
					if(isAtLeastOreo()){
						intent.putExtra(AlarmUtils.appPackageExtraKey, packageName)
					}
					startActivityForResult(
						intent, 101
					)
				}
			}
			alertDialogBuilder.setCancelable(false)
			alertDialogBuilder.show()
		}
	}

	/**
	 * Same shape as the notification dialog, but the settings result goes to
	 * overlayPermissionLauncher, which decides whether to ask again.
	 */
	private fun showOverlayPermissionDialog() {
		if (!canDrawOverlays(this)) {
			val alertDialogBuilder = AlertDialog.Builder(this)
			alertDialogBuilder.setTitle(langStrings.getLocalizedString(R.string.display_over_app_title))
			alertDialogBuilder.setMessage(langStrings.getLocalizedString(R.string.display_over_app_message))
			alertDialogBuilder.setNegativeButton(
				langStrings.getLocalizedString(R.string.goto_setting_label)
			) { _: DialogInterface?, _: Int ->
				if (!canDrawOverlays(this)) {
					val intent = Intent(Intent.ACTION_MAIN)
					// The action set here replaces ACTION_MAIN, so the intent opens the overlay
					// permission settings.
					intent.action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION
					overlayPermissionLauncher.launch(intent)
				}
			}
			alertDialogBuilder.setCancelable(false)
			alertDialogBuilder.show()
		}
	}

	/**
	 * Shown only while state is 1, and unlike the other two it has a cancel button and can be
	 * dismissed; when it is not shown, state moves to 2 and it is not offered again by
	 * checkPermissions.
	 */
	fun showExactAlarmDialog() {
		if (!canScheduleExactAlarms(this) && state == 1) {
			val alertDialogBuilder = AlertDialog.Builder(this)
			alertDialogBuilder.setTitle(langStrings.getLocalizedString(R.string.set_alarm_permission_title))
			alertDialogBuilder.setMessage(langStrings.getLocalizedString(R.string.set_alarm_permission_description))
			alertDialogBuilder.setNegativeButton(
				langStrings.getLocalizedString(R.string.goto_setting_label)
			) { _: DialogInterface?, _: Int ->
				if (!canScheduleExactAlarms(this)) {
					val intent = Intent()
					intent.action = "android.settings.REQUEST_SCHEDULE_EXACT_ALARM"
					exactAlarmLauncher.launch(intent)
				}
			}
			alertDialogBuilder.setPositiveButton(
				langStrings.getLocalizedString(R.string.cancel)
			) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
			alertDialogBuilder.show()
		}else{
			state = 2;
		}
	}

    /**
	 * Handle results of started screens and refresh the alarm list.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Request 101 is the notification settings screen; any other result sets state to 4, which
		// keeps the exact alarm dialog from reappearing.
		if (requestCode == 101 && !areNotificationsEnabled()) {
			showNotificationPermissionDialog()
		} else {
			state = 4
		}
		alarms = loadAlarms()
		alarmAdapter.items = alarms
		alarmAdapter.notifyDataSetChanged()
		// For example, on a fresh install the user saves a first alarm, the reload gives size 1,
		// the flag is cleared and the prompt offers the song folder screen; with two or more
		// alarms nothing happens and the flag stays set.
		if(firstLaunch){
			if(alarms.size == 1){
				firstLaunch = false
				// The Kotlin apply block calls commit on the editor, so the flag is written
				// synchronously.
				sharedPreferences.edit().putBoolean("create_alarm_first_time", false).apply{
					commit()
				}
				val builder = AlertDialog.Builder(this)
				builder.setTitle(getString(R.string.well_done_title))
				builder.setMessage(getString(R.string.well_done_text))
				builder.setCancelable(true)
				builder.setPositiveButton(
					getString(R.string.well_done_button),
					DialogInterface.OnClickListener { dialog, which ->
						startActivity(Intent(this, SongFolderActivity2::class.java))
						dialog.cancel()
					})
				val alert = builder.create()
				alert.show()
			}
		}
	}

    /**
	 * Handle alarm deletion or editing from long click context menu.
	 */
	override fun onContextItemSelected(menuItem: MenuItem): Boolean {
		// menuInfo comes from the list registered in setupAlarmList, so it carries the pressed
		// row's position.
		val info = menuItem.menuInfo as AdapterView.AdapterContextMenuInfo
		return when (menuItem.itemId) {
			ADD_EDIT_ALARM -> {
				openAlarmDetails(
					ADD_EDIT_ALARM, alarmAdapter.getItem(info.position) as Alarm
				)
				true
			}
			DELETE_ALARM -> {
				deleteAlarm(info.position)
				true
			}
			else -> super.onContextItemSelected(menuItem)
		}
	}

    override fun onCreate(savedInstanceState: Bundle?) {
		// Order matters: the layout comes before any view lookup, and langStrings is set before
		// checkPermissions builds dialogs with it.
		super.onCreate(savedInstanceState)
		setContentView(R.layout.main_layout)
		langStrings = LocalizedStrings(this)
		val toolbar = findViewById<Toolbar?>(R.id.toolbar)
		setSupportActionBar(toolbar)
		setupFab()
		setupAlarmList()
		showNextAlarm(this)
		RateHelper.maybeShowRatePrompt(this)
		// Read after setupAlarmList but before firstLaunch and rescheduleAlarmsOnFirstRun, both of
		// which depend on it.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
		firstLaunch = sharedPreferences.getBoolean("create_alarm_first_time", true)
		rescheduleAlarmsOnFirstRun()
		// The checklist screen opens on every start until the preference under
		// dontShowWhenStartKey is true.
		if (!sharedPreferences.getBoolean(AlarmUtils.dontShowWhenStartKey, false))
			startActivity(Intent(this, ChecklistPermisisons::class.java))
		loadAdBanner(this, R.id.adView_main)
		checkPermissions()
	}

    /**
	 * Create long click context menu with edit and delete actions.
	 */
	override fun onCreateContextMenu(
		menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo
	) {
		super.onCreateContextMenu(menu, v, menuInfo)
		val info = menuInfo as AdapterView.AdapterContextMenuInfo?
		val alarm = alarmAdapter.getItem(info!!.position) as Alarm
		// The header always uses 24-hour form, so an alarm at hour 7 and minute 5 reads "07:05".
		val time = String.format("%02d:%02d", alarm.hour, alarm.minute)
		menu.setHeaderTitle(time)
		menu.add(0, ADD_EDIT_ALARM, 0, getString(R.string.text_edit_alarm))
		menu.add(0, DELETE_ALARM, 0, getString(R.string.text_delete_alarm))
	}

    override  fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_main, menu)
		return true
	}

    override  fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			R.id.select_songs_action -> {
				startActivity(Intent(this, SongFolderActivity2::class.java))
				true
			}
			R.id.setting_action -> {
				startActivity(Intent(this, SettingsActivity::class.java))
				true
			}
			R.id.change_alert_background ->{
				startActivity(Intent(this, ChangeAlertBackgroundActivity::class.java))
				true
			}
			R.id.rate_action -> {
				rateApp()
				true
			}
			R.id.fb_action -> {
				val url = "https://www.facebook.com/ExamplePage"
				UrlOpener(url).openUrl(this)
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

    override protected fun onResume() {
		super.onResume()
		refreshAlarms()
	}

	companion object {
		/**
		 * ADD_ALARM is 1, ADD_EDIT_ALARM 2 and DELETE_ALARM 3; they serve as request codes and as
		 * context menu item ids.
		 */
		private const val ADD_EDIT_ALARM = 2
		private const val DELETE_ALARM = ADD_EDIT_ALARM + 1
		private const val ADD_ALARM = ADD_EDIT_ALARM - 1
		fun showNextAlarm(context: Activity) {
			// get the time value in ms
			val startTime = findNextAlarmTime(context)
			val nextAlarmView = context.findViewById<TextView>(R.id.next_alarm)
			// Zero from findNextAlarmTime means no enabled alarm, so the line is hidden, though
			// its text is still built.
			if (startTime <= 0) {
				nextAlarmView.visibility = View.GONE
			} else {
				nextAlarmView.visibility = View.VISIBLE
			}
			val weekDays = context.resources.getStringArray(R.array.pref_repeat_entries)
			val calendar = Calendar.getInstance()
			calendar.timeInMillis = startTime
			var hour: Int
			val amPm: String
			if (DateFormat.is24HourFormat(context)) {
				hour = calendar[Calendar.HOUR_OF_DAY]
				amPm = ""
			} else {
				// HOUR runs from 0 to 11, so 13:05 is formatted as 01:05 PM and 12:05 as 12:05 PM.
				hour = if (calendar[Calendar.HOUR] == 0) 12 else calendar[Calendar.HOUR]
				amPm = if (calendar[Calendar.HOUR_OF_DAY] >= 12) "PM" else "AM"
			}
			val dayOfWeek = calendar[Calendar.DAY_OF_WEEK]
			// The array is read as starting on Monday: Monday (2) maps to index 0, Saturday (7) to
			// 5, and Sunday (1) to 6.
			val dayName = if (dayOfWeek == Calendar.SUNDAY) weekDays[6] else weekDays[dayOfWeek - 2]
			val nextAlarm = String.format(
				context.getString(R.string.next_alarm) + " %02d:%02d %s, %s",
				hour,
				calendar[Calendar.MINUTE],
				amPm,
				dayName
			)
			nextAlarmView.text = nextAlarm
		}

		/**
		 * Find enabled alarm with the lowest time.
		 *
		 * @param context the activity
		 * @return start time in ms or 0 if no active alarms found
		 */
		private fun  findNextAlarmTime(context: Activity): Long {
			// Takes the smallest next trigger time over enabled alarms; disabled ones are skipped.
			// With enabled alarms due at 5000 and 2000 ms it returns 2000, and with none enabled
			// it keeps 0. idx makes the first enabled alarm the starting minimum, even if a later
			// one is smaller.
			val alarmDatabaseHelper = AlarmDatabaseHelper(context)
			val alarms = alarmDatabaseHelper.getAllAlarms()
			alarmDatabaseHelper.close()
			var minTime: Long = 0
			var idx = 1
			for (alarm in alarms) {
				if (alarm.isEnabled) {
					val curTime: Long = getNextTriggerMillis(alarm)
					if (idx == 1) {
						// initialize with first occurring value
						minTime = curTime
						idx++
						continue
					}
					if (curTime < minTime) {
						minTime = curTime
					}
				}
			}
			return minTime
		}
	}
}
