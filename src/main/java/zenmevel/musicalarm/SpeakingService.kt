/*
 * Speaks a text from the start intent with the platform text-to-speech engine while running as a
 * foreground service. onCreate saves the music volume and sets a new one from the volume_control
 * percentage. onStartCommand creates the engine only for the first non-empty text, and onInit then
 * sets the language and listener and speaks. The service stops when speech finishes, when it fails
 * twice in a row, or when the engine fails to start, and onDestroy shuts the engine down and
 * restores the volume.
 */
package zenmevel.musicalarm

import app.alarm.AlarmUtils.INSTANCE as AlarmUtils
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.preference.PreferenceManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.core.app.NotificationCompat
import app.notifications.NotificationChannelHelper
import zenmevel.musicalarm.layout.MainActivity
import java.util.HashMap
import java.util.Locale

class SpeakingService : Service(), TextToSpeech.OnInitListener {

    private var tts: TextToSpeech? = null

    /**
     * Text from the first start request, kept so onInit and the single error retry can speak it.
     */
    private var pendingText: String? = null

    // flag to indicate if we've failed utterance before
    private var retryCount = 0

    /**
     * Music volume from before onCreate changed it; onDestroy restores it.
     */
    private var savedVolume = 0

    private lateinit var notificationHelper: NotificationChannelHelper

    companion object {
        /**
         * Fallback language for the one retry after an utterance error.
         */
        private val speechLocale: Locale = Locale.ENGLISH
        /**
         * Parameter map for the speak call used before Lollipop; its id matches the one passed on
         * newer versions.
         */
        private val utteranceParams = HashMap<String, String>().apply {
            put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "alarm_alert_speak_id")
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        val audioManager =
            applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val alarmVolume = preferences.getInt("volume_control", 90).toFloat()
        val systemMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val multiplier = alarmVolume / 100f

        // Example: a stream maximum of 15 at the default 90 percent sets the volume to 13.
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            (systemMaxVolume * multiplier).toInt(),
            0
        )

        if (!::notificationHelper.isInitialized) {
            notificationHelper = NotificationChannelHelper(applicationContext)
        }
    }

    override fun onDestroy() {
        if (tts != null) {
            // the engine is only created when there is text to speak
            tts?.stop()
            tts?.shutdown()
        }

        val audioManager =
            applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)

        super.onDestroy()
    }

    override fun onInit(status: Int) {
        if (status != TextToSpeech.ERROR) {
            // The device's default language is tried first.
            tts!!.language = Locale.getDefault()
            tts!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onDone(utteranceId: String) {
                    // Ends the service once the utterance finishes; -1 is the value stopSelf()
                    // itself passes, so later start ids do not keep the service alive.
                    stopSelf(-1)
                }

                override fun onError(utteranceId: String) {
                    // Allows one retry per run: the first error switches to English and speaks
                    // again. onStart resets the count, so only two errors with no start between
                    // them stop the service.
                    if (retryCount == 0) {
                        retryCount++
                        tts!!.language = speechLocale
                        speak(pendingText)
                    } else {
                        stopSelf(-1)
                    }
                }

                override fun onStart(utteranceId: String) {
                    // set the retryCount back to 0
                    retryCount = 0
                }
            })

            speak(pendingText)
        } else {
            // Nothing can be spoken, so the service stops and onDestroy restores the volume.
            stopSelf(-1)
        }
    }

    @Suppress("DEPRECATION")
    private fun speak(text: String?) {
        // we do not want to use an empty string
        if (!text.isNullOrEmpty()) {
            // speak the text
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // QUEUE_FLUSH drops anything still queued, and the utterance id lets the progress
                // listener receive callbacks for this speech.
                tts!!.speak(
                    text, TextToSpeech.QUEUE_FLUSH, null,
                    "alarm_alert_speak_id"
                )
            } else {
                tts!!.speak(text, TextToSpeech.QUEUE_FLUSH, utteranceParams)
            }
        }
    }

    /**
     * Only a start while no engine exists reads the text; a later start, or one without text,
     * falls through to stopSelf.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (tts == null) {
            pendingText = intent.getStringExtra("data")

            if (!pendingText.isNullOrEmpty()) {
                tts = TextToSpeech(applicationContext, this)

                // set up the notification channel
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
                    // Android 12 (S) and later require the mutability flag; FLAG_IMMUTABLE is used
                    // alone there.
                    PendingIntent.FLAG_IMMUTABLE
                }

                val fullScreenPendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    pendingIntentFlags
                )

                val notification = NotificationCompat.Builder(this, "ALARM_SERVICE_CHANNEL")
                    .setSmallIcon(R.drawable.bell_ring)
                    .setContentTitle(AlarmUtils.getSpeakServiceText())
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setSound(null)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    .setFullScreenIntent(fullScreenPendingIntent, true)
                    .build()

                // Foreground notification id 1 keeps the service alive while the engine starts and
                // speaks.
                startForeground(1, notification)

                return START_NOT_STICKY
            }
        }

        stopSelf(-1)

        return START_NOT_STICKY
    }
}
