/*
 * Screen for adding or editing an alarm. onCreate reads the "mode" extra: mode 1 builds a fresh
 * Alarm set one minute ahead and opens the time picker, and mode 2 loads a stored alarm by the id
 * in the "data" extra. The fields hour, minute and repeatDays hold the user's edits. The time
 * picker and the repeat dialog change those fields until saveAlarm copies them into alarm, writes
 * it to the database and schedules it through AlarmScheduler. bindViews must run before loadAlarm
 * or initNewAlarm, because both write into the bound views.
 */
package zenmevel.musicalarm.layout

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.alarm.AlarmDatabaseHelper
import app.alarm.AlarmScheduler
import app.alarm.AlarmUtils.INSTANCE as AlarmUtils
import java.util.Calendar
import model.Alarm
import zenmevel.musicalarm.R
import app.alarm.util.loadAdBanner

/**
 * Class AlarmDetailsActivity
 *
 *  Show details of alarm, and add or edit an alarm.
 *
 */
class AlarmDetailsActivity : AppCompatActivity() {

    private var mode: Int = 0
    private lateinit var timeTxt: TextView
    private lateinit var formatTxt: TextView
    private lateinit var repeatSummary: TextView
    private lateinit var messageTxt: EditText
    private lateinit var saveFab: FloatingActionButton
    private var hour: Int = 0
    private var minute: Int = 0
    private var repeatDays: Int = 0
    private var message: String? = null
    private var alarm: Alarm? = null
    /**
     * Every time picker this screen opens shares this one listener; it stores the chosen time in
     * the activity fields and refreshes the display.
     */
    private val timeSetListener =
            TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                this@AlarmDetailsActivity.hour = hourOfDay
                // The this@ qualifier is needed because the lambda's own minute parameter shadows
                // the field.
                this@AlarmDetailsActivity.minute = minute
                updateTimeText()
            }

    /** Called when cancel or back */
    private fun cancelPending() {

    }



    /** View of components */
    private fun bindViews() {
        timeTxt = findViewById(R.id.timeTxt)
        formatTxt = findViewById(R.id.formatTxt)
        repeatSummary = findViewById(R.id.repeat_summary)
        messageTxt = findViewById(R.id.mess)
        saveFab = findViewById(R.id.saveFab)
        // The alarm is saved before finish, so the edit is stored and scheduled even though the
        // screen closes right after.
        saveFab.setOnClickListener {
            saveAlarm()
            finish()
        }
    }

    /**
     * Uses the id from the "data" extra, or 0 if it is absent; if the lookup returns null, the
     * fields and views keep their initial values.
     */
    private fun loadAlarm() {
        val id = intent.getLongExtra("data", 0)
        val dbHlp = AlarmDatabaseHelper(this)
        alarm = dbHlp.getAlarm(id)
        // The helper is opened for this single read and closed at once.
        dbHlp.close()

        if (alarm != null) {
            hour = alarm!!.hour
            minute = alarm!!.minute
            updateTimeText()

            repeatDays = alarm!!.repeatDates
            repeatSummary.text = AlarmUtils.formatRepeatDays(repeatDays)

            message = alarm!!.message
            messageTxt.setText(message)
        }

    }

    /**
     * A new alarm defaults to the current time plus one minute; at 23:59 the Calendar rolls over
     * to the next day, giving hour 0 and minute 0.
     */
    private fun initNewAlarm() {
        alarm = Alarm()
        val c = Calendar.getInstance()
        c.add(Calendar.MINUTE, 1)
        hour = c[Calendar.HOUR_OF_DAY]
        minute = c[Calendar.MINUTE]
        updateTimeText()

        repeatDays = 0
        // A mask of 0 means no repeat days, so the summary shows the once label read in onCreate.
        repeatSummary.text = onceLabel

        message = ""
        messageTxt.setText(message)
    }


    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Builds both a 24-hour and a 12-hour string and picks one from the system setting; hour 13,
     * minute 5 gives "13:05" or "01:05" PM, hour 0 gives "12" AM and hour 12 gives "12" PM.
     */
    private fun updateTimeText() {
        val hourString = String.format("%02d", hour)
        // midnight shows as 12 in the 12-hour clock
        val hour12String = String.format("%02d", if (hour > 12) hour - 12 else if (hour == 0) 12 else hour)
        val minString = String.format("%02d", minute)
        if (DateFormat.is24HourFormat(this)) {
            timeTxt.text = "$hourString:$minString"
            formatTxt.visibility = View.GONE
        } else {
            timeTxt.text = "$hour12String:$minString"
            formatTxt.text = if (hour < 12) "AM" else "PM"
        }

    }

    /**
     * Edits repeatDays in place as each box is toggled, and keeps the value it had on opening so
     * Cancel can put it back.
     */
    fun createDateChooser(view: View?) {

        val backup = repeatDays
        val items = resources.getStringArray(R.array.pref_repeat_entries)
        // The initial check states come from the current mask, so the dialog opens with the saved
        // days ticked.
        val booleans = AlarmUtils.toDayFlags(repeatDays)

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.text_select_repeat))
        builder.setMultiChoiceItems(items, booleans
        ) { dialog, which, isChecked ->
            if (isChecked) {
                // List entry `which` maps to repeatBitmasks[which + 1], so the first entry sets
                // the bit at index 1 of the mask table.
                repeatDays = repeatDays or AlarmUtils.repeatBitmasks[which + 1]
            } else {
                // Clears only that bit by ANDing with its inverse; for example, 0b0101 with bit
                // 0b0100 cleared becomes 0b0001.
                repeatDays = repeatDays and AlarmUtils.repeatBitmasks[which + 1].inv()
            }

        }
        // OK only refreshes the summary, because the toggles have already changed repeatDays.
        builder.setPositiveButton(getString(R.string.text_ok)) { dialog, which -> repeatSummary.text = AlarmUtils.formatRepeatDays(repeatDays) }
        builder.setNegativeButton(getString(R.string.text_cancel)) { dialog, which -> repeatDays = backup }
        val dialog = builder.create()
        dialog.show()
    }


    /**
     * Hides the save button while the picker is open, and the dismiss listener shows it again; the
     * picker starts at the current fields.
     */
    fun createTimePickerDialog(view: View?) {
        saveFab.visibility = View.INVISIBLE
        val is24Hour = DateFormat.is24HourFormat(this)
        val dialog = TimePickerDialog(
                this,
                timeSetListener,
                hour,
                minute,
                is24Hour)

        dialog.setOnDismissListener { saveFab.visibility = View.VISIBLE }
        dialog.setTitle(getString(R.string.text_select_time))
        dialog.show()
    }

    /**
     * Requires a non-null alarm, which onCreate provides in mode 1 and in mode 2 when the lookup
     * finds a row.
     */
    fun saveAlarm() {
        val dbHlp = AlarmDatabaseHelper(this)
        alarm!!.hour = hour
        alarm!!.minute = minute
        alarm!!.repeatDates = repeatDays
        alarm!!.message = messageTxt.text.toString()
        // mode 1: a new alarm is added
        if (mode == 1) {
            // The insert returns the new row id, which is then used to schedule the alarm.
            val id = dbHlp.insertAlarm(alarm!!)
            dbHlp.close()
            AlarmScheduler.setAlarm(this, id, true)
        } else {
            dbHlp.updateAlarm(alarm!!)
            dbHlp.close()
            // An enabled alarm has its old schedule cancelled before being set again with the new
            // time; a disabled one is only stored, and a toast says so.
            if (alarm!!.isEnabled) {
                AlarmScheduler.cancelAlarm(this, alarm!!.id)
                AlarmScheduler.setAlarm(this, alarm!!.id, true)
            } else {
                Toast.makeText(this, getString(R.string.inform_alarm_off), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onBackPressed() {
        cancelPending()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before bindViews, and onceLabel must be read before initNewAlarm
        // uses it.
        setContentView(R.layout.alarm_details_layout)
        setupActionBar()
        loadAdBanner(this, R.id.adView)
        onceLabel = getString(R.string.text_once)
        bindViews()
        mode = intent.getIntExtra("mode", 0)
        // mode 1 adds a new alarm, mode 2 edits an existing one
        if (mode == 1) {
            initNewAlarm()
            createTimePickerDialog(null)
        } else if (mode == 2) {
            loadAlarm()
        }
    }

    /**
     * The Up arrow acts like back: it runs cancelPending and then closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            cancelPending()
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    companion object {

        /**
         * Because it is held in the companion object, this label is shared by all instances of the
         * activity.
         */
        private var onceLabel: String? = null
    }
}
