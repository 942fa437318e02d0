/*
 * Plays a ringing alarm as a foreground service. The first start request turns the alarm off or
 * reschedules it, refreshes the widget, opens AlertActivity and stores the alarm id. It then
 * starts vibration, the volume fade-in, and either the song list or the default alarm tone.
 * onCreate must run first: it sets up the player, audio manager and preferences, and the start and
 * target volumes that the fade and onDestroy use. The started flag limits repeat start requests to
 * re-posting the notification. Turning the screen off sends a snooze broadcast for the stored id,
 * and onDestroy stops the sound and timer and restores the saved music volume.
 */
package zenmevel.musicalarm

import app.alarm.AlarmDatabaseHelper
import app.alarm.AlarmScheduler
import app.alarm.AlarmUtils.INSTANCE as AlarmUtils
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.app.NotificationCompat
import model.Song
import app.notifications.NotificationChannelHelper
import zenmevel.musicalarm.layout.AlertActivity
import app.alarm.util.hasAudioPermission
import app.alarm.util.isAtLeastOreo
import app.alarm.util.updateNextAlarmWidget
import java.io.IOException
import java.util.Collections
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max

class BackgroundMusicService : Service() {

    private lateinit var player: MediaPlayer
    private lateinit var audioManager: AudioManager
    /**
     * Music stream volume read in onCreate before any change, written back in onDestroy so the
     * alarm's level does not stay after it ends.
     */
    private var savedVolume = 0
    private var alarmUri: Uri? = null
    /**
     * Position in the list given to playPlaylist; it wraps to 0 after the last song.
     */
    private var songIndex = 0
    /**
     * Next volume the fade will apply; it starts fadeStep below targetVolume, never under 0, and
     * grows by one per tick.
     */
    private var currentVolume = 0
    private var targetVolume = 0
    /**
     * Used both as the seconds between fade ticks and as the number of steps below the target
     * where the fade begins.
     */
    private val fadeStep = 3
    private var fadeTimer: Timer? = null
    /**
     * Set by the first onStartCommand so later start requests skip the one-time setup and
     * playback.
     */
    private var started = false
    private var alarmId = -1L

    private lateinit var prefs: SharedPreferences

    /**
     * Registered at run time because screen on and off broadcasts are not delivered to receivers
     * declared in the manifest; screen on is only logged, while screen off snoozes the alarm.
     */
    private val screenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The filter built in registerScreenReceiver admits only the two screen actions, so
            // action is expected to be present.
            when (intent.action!!) {
                Intent.ACTION_SCREEN_ON -> {
                    Log.d("PowerOff", "action screen on")
                }
                Intent.ACTION_SCREEN_OFF -> {
                    Log.d("BackgroundService", "action screen off")
                    sendSnoozeBroadcast()
                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * A one-off alarm (repeatDates 0) is saved as disabled, and a repeating one is passed to
     * AlarmScheduler.setAlarm with false. An id with no stored alarm changes nothing.
     */
    private fun disableAlarm(alarmId: Long) {
        val databaseHelper = AlarmDatabaseHelper(applicationContext)
        val alarm = databaseHelper.getAlarm(alarmId)
        databaseHelper.close()

        if (alarm != null) {
            if (alarm.repeatDates == 0) {
                // just turn off a non-repeating alarm
                alarm.isEnabled = false
                databaseHelper.updateAlarm(alarm)
                databaseHelper.close()
            } else {
                AlarmScheduler.setAlarm(applicationContext, alarmId, false)
            }
        }
    }

    /**
     * With true, loads alarmUri (the default alarm tone from onCreate), plays it and replays it
     * from a fresh prepare after each completion. With false, it releases the player, which cannot
     * be used after that. Exceptions are printed and not rethrown.
     */
    private fun resetPlayer(playAlarm: Boolean) {
        try {
            // Stopping first halts a player that is already sounding before it is reset or
            // released.
            player.stop()

            if (playAlarm) {
                player.reset()
                player.setDataSource(applicationContext, alarmUri!!)
                player.prepare()
                player.start()
                player.setOnCompletionListener(MediaPlayer.OnCompletionListener { mediaPlayer ->
                    try {
                        player.reset()
                        player.setDataSource(applicationContext, alarmUri!!)
                        player.prepare()
                        player.start()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                })
            } else {
                // release the player
                player.release()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Example with fadeStep 3 and targetVolume 13: the first tick comes at 3000 ms and then every
     * 3000 ms. Volumes 10, 11, 12 and 13 are applied, then currentVolume becomes 14 and the timer
     * stops. The daemon Timer does not keep the process alive; onDestroy cancels it.
     */
    private fun startFadeIn() {
        // fadein_sound defaults to off, and then the target volume is applied at once.
        val fadeIn = prefs.getBoolean("fadein_sound", false)

        if (fadeIn) {
            // Kept in fadeTimer so onDestroy can cancel a fade that is still running.
            val timer = Timer(true).also { fadeTimer = it }

            val task = object : TimerTask() {
                override fun run() {
                    // Runs on the timer's own thread: it applies currentVolume and then adds one.
                    raiseVolume(1f)

                    if (currentVolume > targetVolume) {
                        timer.cancel()
                        timer.purge()
                    }
                }
            }

            timer.schedule(
                task,
                fadeStep.toLong() * 1000,
                fadeStep.toLong() * 1000
            )
        } else {
            applyVolume(targetVolume)
        }
    }

    /**
     * Flags 0 change the music stream volume without showing the system volume panel.
     */
    private fun applyVolume(volume: Int) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context; the alarm id
     * travels in the data extra.
     */
    private fun launchAlertActivity(alarmId: Long) {
        val activityIntent = Intent(applicationContext, AlertActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("data", alarmId)
        }

        startActivity(activityIntent)
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("BackgroundService", "onCreate")

        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        started = false
        player = MediaPlayer()
        player.isLooping = true
        audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Default alarm tone, played when there are no songs or no audio permission.
        alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // Read before anything changes the volume, so onDestroy can put the user's level back.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // volume_control is a percentage, default 90. Example: a stream maximum of 15 at 90 gives
        // 15 × 0.9 = 13.5, truncated to a target of 13, and the fade then starts at 10.
        val alarmVolume = prefs.getInt("volume_control", 90).toFloat()
        val systemMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val multiplier = alarmVolume / 100f
        targetVolume = (systemMaxVolume * multiplier).toInt()
        // max keeps the start at 0 or above; for example, target 2 starts at 0 instead of -1.
        currentVolume = max(0, targetVolume - fadeStep)
        // Registered on applicationContext, the same context onDestroy unregisters from.
        registerScreenReceiver(applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("BackgroundService", "onDestroy")
        // Cancels a fade that has not reached the target, so it cannot raise the volume after the
        // service ends.
        fadeTimer?.cancel()

        // unregisterReceiver throws if the receiver is not registered, so the failure is only
        // logged.
        try {
            applicationContext.unregisterReceiver(screenReceiver)
            Log.d("BackgroundService", "un register")
        } catch (e: Exception) {
            Log.d("BackgroundService", "exception unregister: ${e.localizedMessage}")
        }

        resetPlayer(false)

        // make sure the player has stopped playback
        try {
            player.stop()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)
    }

    private fun startVibration() {
        // vibrate_toggle is off by default, and then nothing vibrates.
        val applyVibration = prefs.getBoolean("vibrate_toggle", false)

        if (applyVibration) {
            val defaultDuration = 3
            val vibrationDuration =
                AlarmUtils.parseIntSafely(prefs.getString("vibrate_duration", ""), defaultDuration)
            val vibrationDurationMillis = vibrationDuration.toLong() * 1000
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Entries alternate between off and on times, starting with a 1 s wait. Repeat index 1
            // loops from the second entry, giving 1 s on and 1 s off until cancelled.
            val pattern = longArrayOf(1000L, 1000L, 1000L, 1000L, 1000L, 1000L)

            // From Oreo on, the waveform effect with alarm-usage attributes is used; older
            // versions get the array form with the same pattern and repeat index.
            if (isAtLeastOreo()) {
                val vibrationEffect = VibrationEffect.createWaveform(pattern, 1)
                val vibrationAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build()

                vibrator.vibrate(vibrationEffect, vibrationAttributes)
            } else {
                vibrator.vibrate(pattern, 1)
            }

            // Posted to the main thread, this cancel is the only thing that ends the repeating
            // pattern.
            Handler(Looper.getMainLooper()).postDelayed(
                { vibrator.cancel() },
                vibrationDurationMillis
            )
        }
    }

    /**
     * Reads every stored song and shuffles them when music_shuffle is on. The time-seeded Random
     * gives a fresh order on each call, and the result fixes the play order for playPlaylist.
     */
    fun loadSongList(): MutableList<Song> {
        val dbHelper = AlarmDatabaseHelper(applicationContext)
        val songList: MutableList<Song> = dbHelper.allSongs
        dbHelper.close()

        val shuffle = prefs.getBoolean("music_shuffle", false)

        if (shuffle) {
            val seed = System.nanoTime()
            Collections.shuffle(songList, Random(seed))
        }

        for (song in songList) {
            Log.d("TestSongPlay", "songId: ${song.id} - ${song.title}")
        }

        return songList
    }

    /**
     * Every call re-posts the foreground notification, but the alarm setup and playback run only
     * once per service instance.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.d("BackgroundService", "onStartCommand")

        // Only the first start request reads the id of the alarm that rings (0 when the extra is
        // missing); later requests keep it, so the activity and snooze intents below carry it.
        if (!started) alarmId = intent.getLongExtra("data", 0)

        // set up the notification channel
        val notificationHelper = NotificationChannelHelper(applicationContext)
        notificationHelper.createChannel(
            getString(R.string.channel_name),
            getString(R.string.channel_description),
            NotificationManager.IMPORTANCE_DEFAULT,
            "ALARM_SERVICE_CHANNEL"
        )

        // get the pending intent flags based on the OS version
        val pendingIntentFlags = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        }

        // Opened full screen when the notification is posted, showing AlertActivity for the same
        // alarm id.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, AlertActivity::class.java).apply {
                putExtra(
                    "data",
                    alarmId
                )
            },
            pendingIntentFlags
        )

        val stopIntent = Intent(this, BackgroundMusicReceiver::class.java)
        // set intent action
        stopIntent.action = "zenmevel.musicalarm.ALARM_STOP_ACTION"

        // Request code 0 is shared with the snooze broadcast, but the different actions keep the
        // two PendingIntents distinct.
        val stopPendingIntent =
            PendingIntent.getBroadcast(applicationContext, 0, stopIntent, pendingIntentFlags)

        val snoozeIntent =
            Intent(this, BackgroundMusicReceiver::class.java).apply { this.action = "zenmevel.musicalarm.ALARM_SNOOZE_ACTION" }
        snoozeIntent.putExtra("data", alarmId)

        val snoozePendingIntent =
            PendingIntent.getBroadcast(applicationContext, 0, snoozeIntent, pendingIntentFlags)

        val notification = NotificationCompat.Builder(this, "ALARM_SERVICE_CHANNEL")
            .setSmallIcon(R.drawable.bell_ring)
            .setContentTitle(AlarmUtils.getAlarmOnText())
            .setContentText(AlarmUtils.getTapButtonsText())
            .setAutoCancel(false)
            .setOngoing(true)
            .setSound(null)
            .addAction(
                R.drawable.stop,
                applicationContext.getString(R.string.text_stop_alarm),
                stopPendingIntent
            )
            .addAction(
                R.drawable.alarm_snooze,
                applicationContext.getString(R.string.text_snooze),
                snoozePendingIntent
            )
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .build()

        // Promotes the service to the foreground with notification id 1; later calls replace that
        // same notification.
        startForeground(1, notification)

        if (!started) {
            started = true

            // disable the alarm ID
            disableAlarm(alarmId)

            // update the next alarm widget after disabled
            updateNextAlarmWidget(applicationContext)

            // start the AlertActivity
            launchAlertActivity(alarmId)

            // save the current alarm id
            saveAlarmId(alarmId)

            // Vibration and fade start before playback. The fade changes only the stream volume,
            // so it applies to whichever source then plays.
            startVibration()
            val songList = loadSongList()
            startFadeIn()

            // Songs play only when the list is non-empty and audio permission is granted; every
            // other case falls back to the default alarm tone.
            if (songList.isNotEmpty()) {
                if (hasAudioPermission(applicationContext)) {
                    playPlaylist(songList)
                } else {
                    resetPlayer(true)
                }
            } else {
                resetPlayer(true)
            }
        }

        // START_NOT_STICKY means the system does not recreate the service if its process is
        // killed.
        return START_NOT_STICKY
    }

    /**
     * Starts at the first song and moves to the next one on each completion, wrapping around. With
     * 3 songs, finishing index 2 gives 3, which equals the count, so the index returns to 0. The
     * listener captures songList, so the order from loadSongList holds for the whole alarm.
     */
    private fun playPlaylist(songList: MutableList<Song>) {
        val songCount = songList.size

        try {
            songIndex = 0

            player.stop()
            player.reset()
            // Songs are opened by file path; an error here falls to the outer catch, so no song
            // starts.
            player.setDataSource(songList[songIndex].path)
            player.prepare()
            player.start()

            player.setOnCompletionListener { mediaPlayer ->
                songIndex++

                if (songIndex == songCount) {
                    songIndex = 0
                }

                try {
                    player.reset()
                    player.setDataSource(songList[songIndex].path)
                    player.prepare()
                    player.start()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Called from screenReceiver when the screen turns off; it uses the stored preference instead
     * of the alarmId field.
     */
    private fun sendSnoozeBroadcast() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Reads the id stored by saveAlarmId. The result is -1 if none was stored.
        val alarmId = preferences.getLong(AlarmUtils.getCurrentAlarmIdKey(), -1)

        val snoozeIntent =
            Intent(applicationContext, BackgroundMusicReceiver::class.java).apply { this.action = "zenmevel.musicalarm.ALARM_SNOOZE_ACTION" }
        snoozeIntent.putExtra("data", alarmId)

        // The explicit component sends the snooze action straight to BackgroundMusicReceiver.
        sendBroadcast(snoozeIntent)
    }

    private fun registerScreenReceiver(context: Context) {
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        context.registerReceiver(screenReceiver, intentFilter)
    }

    private fun saveAlarmId(alarmId: Long) {
        // apply() updates the in-memory preferences at once and writes to disk later, so
        // sendSnoozeBroadcast can read the id immediately.
        prefs.edit().putLong(AlarmUtils.getCurrentAlarmIdKey(), alarmId).apply()
    }

    /**
     * The current value is applied first and then raised, so each tick sets the volume computed on
     * the tick before.
     */
    private fun raiseVolume(amount: Float) {
        applyVolume(currentVolume)
        currentVolume += amount.toInt()
    }
}
