/*
 * Full-screen alarm alert that appears over the lock screen for the alarm id in the "data" extra.
 * It shows a background image, either a Base64 image saved in preferences or a bundled drawable
 * scaled to the screen, along with the alarm's message. The stop and snooze buttons send a
 * broadcast to BackgroundMusicReceiver, mark the alert dismissed and close the task. A local
 * receiver closes the screen the same way when either action is sent from elsewhere. The dismissed
 * flag tells onDestroy whether it still has to send a stop broadcast.
 */
package zenmevel.musicalarm.layout

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import app.alarm.AlarmDatabaseHelper
import app.alarm.AlarmUtils.INSTANCE as AlarmUtils
import app.alarm.BitmapUtils.INSTANCE as BitmapUtils
import app.alarm.ScreenSizeProvider
import zenmevel.musicalarm.BackgroundMusicReceiver
import zenmevel.musicalarm.R
import app.alarm.util.decodeBase64Bitmap
import app.alarm.util.loadAdBanner

class AlertActivity : Activity() {


    private lateinit var sharedPreferences: SharedPreferences
    private var alarmId: Long = 0
    private var localBroadcastManager: LocalBroadcastManager? = null
    /**
     * Becomes true once a stop or snooze has been handled; onDestroy checks it so the stop
     * broadcast is not sent twice.
     */
    private var dismissed = false
    private val actionReceiver = AlarmActionReceiver()

    private inner class AlarmActionReceiver : BroadcastReceiver() {

        // A null intent gives a null action, which matches neither constant, so nothing happens.
        override fun onReceive(context: Context?, intent: Intent?) {
            var action: String? = null
            if (intent != null) {
                action = intent.action
            }

            // finish this Activity
            if (action == "zenmevel.musicalarm.ALARM_STOP_ACTION" || action == "zenmevel.musicalarm.ALARM_SNOOZE_ACTION") {
                dismissed = true
                // The flag is set before finishing so that onDestroy sends no further stop
                // broadcast.
                finishAndRemoveTask()
            }
        }
    }

    /**
     * Clears the translucent status bar flag and lets the content
     * lay out behind the system bars.
     */
    private fun setFullscreen() {
        val params = window.attributes
        // The status bar flag is removed by ANDing with its inverse, which leaves every other
        // window flag as it was.
        params.flags = params.flags and
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS.inv()
        window.attributes = params

        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    /**
     * The receiver is registered in onCreate and unregistered in onDestroy.
     */
    private fun registerActionReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        if (localBroadcastManager != null) {
            localBroadcastManager!!
                    .registerReceiver(actionReceiver,
                            IntentFilter().apply {
                                addAction("zenmevel.musicalarm.ALARM_STOP_ACTION")
                                addAction("zenmevel.musicalarm.ALARM_SNOOZE_ACTION")
                            }
                    )
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        Log.d("TESTKEY", "press power button")
        return when (event.keyCode) {
            // The power key event is consumed by returning true, so super never sees it; all other
            // keys are passed on.
            KeyEvent.KEYCODE_POWER -> true
            else -> super.dispatchKeyEvent(event)
        }
    }

    public override fun onBackPressed() {
        // Back stops the alarm as the stop button does, so onDestroy sends no second stop.
        stopAlert(null)
        Log.d("TestAds", "onBackpress")
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alarm_alert_layout)
        setFullscreen()
        AdRequest.Builder().build()
        // initialize mobile ads
        MobileAds.initialize(this) { status ->
            for (s in status.adapterStatusMap.keys) {

            }
        }
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        loadAdBanner(this, R.id.adView)
        registerActionReceiver()
        // show the alarm over the lock screen, dismiss the keyguard,
        // turn the screen on and keep it on
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        //set background
        try {
            // The whole background block is wrapped so that a failed lookup or decode only prints
            // the stack trace and leaves the image view as the layout set it.
            val alertContainer = findViewById<ImageView>(R.id.alert_container)

            // The screen size gives the target dimensions used when sampling the bundled drawable.
            val size = ScreenSizeProvider.getScreenSize(this)

            val imgString = sharedPreferences.getString(AlarmUtils.alertBackgroundKey, "")
            // The empty-string default means no custom background is saved, so the bundled grass
            // image is used.
            if (imgString != null && imgString != "") {
                alertContainer.setImageBitmap(decodeBase64Bitmap(imgString))
            } else {
                alertContainer.setImageBitmap(
                        BitmapUtils.decodeSampledResource(resources,
                                R.drawable.grass, size[0], size[1])
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The id is 0 when the extra is missing; it is also forwarded with the snooze broadcast.
        alarmId = intent.getLongExtra("data", 0)
        val dbHlp = AlarmDatabaseHelper(this)
        val alarm = dbHlp.getAlarm(alarmId)
        dbHlp.close()
        // The message view is shown only when the alarm was found and has a non-empty message.
        if (alarm != null && !alarm.message.isNullOrEmpty()) {
            val mess = findViewById<TextView>(R.id.mess)
            mess.visibility = View.VISIBLE
            mess.text = alarm.message
        }
    }

    override fun onDestroy() {
        // If the screen is closed by any path other than stop, snooze or a received action, a stop
        // broadcast is still sent so the music ends.
        if (!dismissed) {
            // stop music alert
            val stopServiceIntent = Intent(this, BackgroundMusicReceiver::class.java)
            stopServiceIntent.action = "zenmevel.musicalarm.ALARM_STOP_ACTION"
            sendBroadcast(stopServiceIntent)
            Log.d("TestAds", "onDestroy")
        }
        localBroadcastManager?.unregisterReceiver(actionReceiver)
        super.onDestroy()
    }

    /**
     * Function to handle on click snooze button.
     * @param view View.
     */
    fun snoozeAlert(view: View?) {
        // Snooze sends the alarm id with the broadcast, whereas stop sends no id.
        val intent = Intent(this, BackgroundMusicReceiver::class.java)
        intent.action = "zenmevel.musicalarm.ALARM_SNOOZE_ACTION"
        intent.putExtra("data", alarmId)
        sendBroadcast(intent)

        dismissed = true
        finishAndRemoveTask()
    }

    /**
     * Handles the stop button, and onBackPressed calls it too.
     */
    fun stopAlert(view: View?) {

        val intent = Intent(this, BackgroundMusicReceiver::class.java)
        intent.action = "zenmevel.musicalarm.ALARM_STOP_ACTION"
        sendBroadcast(intent)

        dismissed = true
        finishAndRemoveTask()
    }
}
