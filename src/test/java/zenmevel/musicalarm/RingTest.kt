/*
 * Drives the ringing path from end to end. A scheduled broadcast starts the music service, which
 * plays the saved songs or the default tone, shows a foreground notification, vibrates, sets the
 * volume and restores it, and opens the alert screen. Other tests cover repeat rescheduling,
 * snoozing from the notification, the alert screen and screen-off, spoken time, shuffle, fade-in
 * and boot. Alarms and songs go through the app's database helper, broadcasts are handed straight
 * to BackgroundMusicReceiver, and services are built by hand from the intents the shadows
 * recorded.
 */
package zenmevel.musicalarm

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.alarm.AlarmDatabaseHelper
import app.alarm.AlarmScheduler
import model.Alarm
import model.Song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import zenmevel.musicalarm.layout.AlertActivity
import zenmevel.musicalarm.layout.expectedTrigger
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RingTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Getters, not stored values, so every use reads the current system service and its shadow.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    private val audio get() = app.getSystemService(AudioManager::class.java)

    @Before
    fun setUp() {
        // Exact alarms are allowed and audio reading is granted, so the app runs as if the user
        // had accepted both.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // Robolectric's media player needs media info for every source it plays; each source here
        // lasts 60,000 ms with no preparation delay.
        val media = ShadowMediaPlayer.MediaInfo(60_000, 0)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), media)
        // These paths match the ones saveSongs stores, /music/name.mp3, for every song name any
        // test saves.
        for (name in listOf("a", "b", "c", "d", "e", "f", "g", "h")) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/$name.mp3"), media)
    }

    private fun save(alarm: Alarm): Alarm {
        val db = AlarmDatabaseHelper(app)
        // insertAlarm returns the new row id; the alarm keeps it so later lookups and intent
        // extras can be matched against it.
        alarm.id = db.insertAlarm(alarm)
        db.close()
        return alarm
    }

    private fun saveSongs(vararg names: String) {
        val db = AlarmDatabaseHelper(app)
        // Every song is 60,000 ms long, matching the media info registered in setUp, and is
        // flagged true.
        db.saveSongs(names.map { Song(0, it, "/music/$it.mp3", 60_000, true) })
        db.close()
    }

    /**
     * Calls the receiver directly, with the alarm id in the data extra, the same key the scheduled
     * intents carry.
     */
    private fun receive(action: String, id: Long = 0) =
        BackgroundMusicReceiver().onReceive(app, Intent(action).putExtra("data", id))

    /**
     * Reads the service's private player field by reflection so a test can inspect what is
     * playing.
     */
    private fun player(service: BackgroundMusicService) =
        BackgroundMusicService::class.java.getDeclaredField("player").apply { isAccessible = true }.get(service) as MediaPlayer

    /**
     * Runs create and then one startCommand with start id 1, which is how every test makes the
     * service ring without the system.
     */
    private fun startService(intent: Intent) =
        Robolectric.buildService(BackgroundMusicService::class.java, intent).create().startCommand(0, 1)

    @Test
    fun scheduledBroadcastRingsTheAlarm() {
        val alarm = save(Alarm(0, 7, 5, 0, true, "wake up"))
        saveSongs("a", "b")
        prefs.edit().putBoolean("vibrate_toggle", true).putInt("volume_control", 50).commit()
        AlarmScheduler.setAlarm(app, alarm.id, false)
        // Fires the single scheduled alarm, then drains the looper so the receiver's service start
        // is recorded.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        ShadowLooper.idleMainLooper()
        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(BackgroundMusicService::class.java.name, serviceIntent.component!!.className)
        val savedVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Resetting close tracking here means leftOpenBy only reports what the service opens while
        // starting.
        org.robolectric.shadows.ShadowCloseGuard.reset()
        val controller = startService(serviceIntent)
        assertEquals(emptyList<Throwable>(), zenmevel.musicalarm.layout.leftOpenBy(BackgroundMusicService::class.java))
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(listOf("Stop", "Snooze"), notification.actions.map { it.title.toString() })
        // A one-time alarm, repeat days 0, is switched off once it rings.
        assertFalse(AlarmDatabaseHelper(app).getAlarm(alarm.id).isEnabled)
        // Volume setting 50 means half the music stream maximum with integer division; a maximum
        // of 15 gives 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        val player = shadowOf(player(service))
        assertEquals(DataSource.toDataSource("/music/a.mp3"), player.dataSource)
        assertTrue(player(service).isPlaying)
        // Finishing a song moves on to the next saved one, from a to b.
        player.invokeCompletionListener()
        assertEquals(DataSource.toDataSource("/music/b.mp3"), player.dataSource)

        val alertIntent = shadowOf(app).nextStartedActivity
        // The alert screen is started with the same alarm id, and it shows that alarm's message
        // and a background image.
        assertEquals(alarm.id, alertIntent.getLongExtra("data", 0))
        val alert = Robolectric.buildActivity(AlertActivity::class.java, alertIntent).setup().get()
        val message = alert.findViewById<TextView>(R.id.mess)
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals("wake up", message.text.toString())
        assertNotNull(alert.findViewById<ImageView>(R.id.alert_container).drawable)

        controller.destroy()
        // Destroying the service puts back the volume read before it started.
        assertEquals(savedVolume, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun repeatingAlarmIsScheduledAgainAndDefaultToneRings() {
        // Repeat days 0x7F cover all seven days, so the alarm stays enabled and is scheduled again
        // for the next 6:00.
        val alarm = save(Alarm(0, 6, 0, 0x7F, true, ""))
        val service = startService(Intent().putExtra("data", alarm.id)).get()
        assertTrue(AlarmDatabaseHelper(app).getAlarm(alarm.id).isEnabled)
        val next = alarms.scheduledAlarms.single().triggerAtTime
        assertEquals(expectedTrigger(6, 0), next)
        // With no songs saved, the player plays the default alarm tone.
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), shadowOf(player(service)).dataSource)
        assertTrue(player(service).isPlaying)
    }

    @Test
    fun notificationSnoozeCarriesTheRingingAlarm() {
        // Another alarm rings and stops first, so the snooze must carry the alarm ringing now and
        // not an earlier one.
        startService(Intent().putExtra("data", save(Alarm(0, 6, 0, 0, true, "")).id)).destroy()
        val alarm = save(Alarm(0, 7, 0, 0, true, ""))
        val notification = shadowOf(startService(Intent().putExtra("data", alarm.id)).get()).lastForegroundNotification
        assertEquals(alarm.id, shadowOf(notification.fullScreenIntent).savedIntent.getLongExtra("data", 0))
        // Index 1 is Snooze, following the Stop, Snooze order checked in the first test.
        notification.actions[1].actionIntent.send()
        ShadowLooper.idleMainLooper()
        // The snooze leaves exactly one scheduled alarm, and it carries the ringing alarm's id.
        assertEquals(alarm.id, shadowOf(alarms.scheduledAlarms.single().operation).savedIntent.getLongExtra("data", 0))
    }

    @Test
    fun vibrationLastsTheDurationSettingsShows() {
        prefs.edit().putBoolean("vibrate_toggle", true).commit()
        // The settings screen is built once before ringing, with vibration switched on.
        Robolectric.buildActivity(zenmevel.musicalarm.layout.SettingsActivity::class.java).setup()
        startService(Intent().putExtra("data", 1L))
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // Still vibrating at 2,900 ms and stopped by 3,000 ms of looper time, so vibration lasts
        // three seconds.
        ShadowLooper.idleMainLooper(2_900, TimeUnit.MILLISECONDS)
        assertTrue(vibrator.isVibrating)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertFalse(vibrator.isVibrating)
    }

    /** Waits, up to a generous limit, for the stream volume to leave this value. */
    private fun volumeAfter(value: Int): Int {
        // The limit is 30 s of real time, polled every 20 ms; if it passes, the unchanged value is
        // returned and the caller's assert fails.
        val deadline = System.currentTimeMillis() + 30_000
        while (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == value && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    @Test
    fun fadeInRaisesTheVolumeStepByStep() {
        prefs.edit().putBoolean("fadein_sound", true).commit()
        val before = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        val controller = startService(Intent().putExtra("data", 9L))
        // Starting leaves the volume untouched at first; the fade then raises it on its own over
        // real time.
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Ninety percent of the maximum with integer division; a maximum of 15 gives 13.
        val target = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 90 / 100
        val first = volumeAfter(before)
        // The first change lands three below the target and the next lands two below, one step per
        // change; with a target of 13 that is 10, then 11.
        assertEquals(target - 3, first)
        assertEquals(target - 2, volumeAfter(first))
        controller.destroy()
        // Waits 3.5 s of real time after destroy for the volume to return to its value from before
        // ringing.
        Thread.sleep(3_500)
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun shuffleChangesThePlayOrder() {
        saveSongs("a", "b", "c", "d", "e", "f", "g", "h")
        // Without shuffle, loadSongList returns the songs in the order the database gives them.
        val service = startService(Intent().putExtra("data", -5L)).get()
        val saved = AlarmDatabaseHelper(app).allSongs.map { it.path!! }
        assertEquals(saved, service.loadSongList().map { it.path })
        prefs.edit().putBoolean("music_shuffle", true).commit()
        // Each of five shuffled loads must hold the same paths, and at least one must differ in
        // order. With 8 songs there are 40,320 orders, so five misses in a row are very unlikely.
        val orders = (1..5).map { service.loadSongList().map { it.path!! } }
        orders.forEach { assertEquals(saved.sorted(), it.sorted()) }
        assertTrue(orders.any { it != saved })
    }

    /** Presses a button of the alert screen: the screen closes and the ringing service is stopped. */
    private fun pressOnAlert(alarm: Alarm, press: (AlertActivity) -> Unit) {
        // Builds the alert for the given alarm id and runs it through setup before the button is
        // pressed.
        val alert = Robolectric.buildActivity(AlertActivity::class.java, Intent().putExtra("data", alarm.id)).setup().get()
        press(alert)
        assertTrue(alert.isFinishing)
        // Drains the looper so the stop request for the music service is recorded before it is
        // checked.
        ShadowLooper.idleMainLooper()
        assertEquals(BackgroundMusicService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun stopClosesAlertAndService() {
        val alarm = save(Alarm(0, 7, 0, 0, true, ""))
        pressOnAlert(alarm) { it.stopAlert(null) }
        // The back button must close the alert and stop the service the same way the stop button
        // does.
        pressOnAlert(alarm) { it.onBackPressed() }
        // an alert closed by the system stops the ringing, and its destroyed screen hears no more stops
        val closed = Robolectric.buildActivity(AlertActivity::class.java, Intent().putExtra("data", alarm.id)).setup().destroy().get()
        ShadowLooper.idleMainLooper()
        assertEquals(BackgroundMusicService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Closed by destroy rather than finish, so isFinishing stays false.
        assertFalse(closed.isFinishing)

        val controller = startService(Intent().putExtra("data", alarm.id))
        val player = player(controller.get())
        controller.destroy()
        // Destroying the service also stops its player.
        assertFalse(player.isPlaying)
    }

    @Test
    fun snoozeSchedulesTheAlarmAndItsNotificationCancelsIt() {
        val alarm = save(Alarm(0, 7, 0, 0, true, ""))
        pressOnAlert(alarm) { it.snoozeAlert(null) }
        // The snooze target is ten minutes from now with seconds dropped, so 7:03:40 gives
        // 7:13:00; the minute must not roll over during the test.
        val inTen = Calendar.getInstance().apply { add(Calendar.MINUTE, 10); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val scheduled = alarms.scheduledAlarms.single()
        assertEquals(inTen.timeInMillis, scheduled.triggerAtTime)
        assertEquals(alarm.id, shadowOf(scheduled.operation).savedIntent.getLongExtra("data", 0))
        // The snooze notification uses the alarm id as its notification id and is marked ongoing.
        val snoozed = shadowOf(notifications).getNotification(alarm.id.toInt())
        assertEquals("Alarm snooze for 10 minutes", snoozed.extras.getString("android.title"))
        assertTrue(snoozed.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)

        val other = save(Alarm(0, 8, 0, 0, true, ""))
        receive("zenmevel.musicalarm.ALARM_SNOOZE_ACTION", other.id)
        // Tapping the other alarm's notification cancels only that snooze; the first alarm's
        // schedule and notification stay.
        shadowOf(notifications).getNotification(other.id.toInt()).contentIntent.send()
        ShadowLooper.idleMainLooper()
        assertEquals(alarm.id, shadowOf(alarms.scheduledAlarms.single().operation).savedIntent.getLongExtra("data", 0))
        assertEquals(listOf(alarm.id.toInt()), shadowOf(notifications).activeNotifications.map { it.id })

        // Tapping the first notification clears the last scheduled alarm and the last
        // notification.
        snoozed.contentIntent.send()
        ShadowLooper.idleMainLooper()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(0, shadowOf(notifications).size())
    }

    @Test
    fun snoozeDurationComesFromSettingsOrFallsBackToTen() {
        // The snooze duration is stored as a string. 5 gives five minutes, and a value that cannot
        // be parsed, such as soon, falls back to ten.
        prefs.edit().putString("snooze_duration", "5").commit()
        receive("zenmevel.musicalarm.ALARM_SNOOZE_ACTION", 3)
        val inFive = Calendar.getInstance().apply { add(Calendar.MINUTE, 5); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals(inFive.timeInMillis, alarms.scheduledAlarms.single().triggerAtTime)
        prefs.edit().putString("snooze_duration", "soon").commit()
        receive("zenmevel.musicalarm.ALARM_SNOOZE_ACTION", 4)
        assertEquals("Alarm snooze for 10 minutes", shadowOf(notifications).getNotification(4).extras.getString("android.title"))
    }

    @Test
    fun screenOffWhileRingingSnoozes() {
        val alarm = save(Alarm(0, 7, 0, 0, true, ""))
        startService(Intent().putExtra("data", alarm.id))
        // Turning the screen off while ringing sends a snooze broadcast carrying the ringing
        // alarm's id.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        ShadowLooper.idleMainLooper()
        val snooze = shadowOf(app).broadcastIntents.single { it.action == "zenmevel.musicalarm.ALARM_SNOOZE_ACTION" }
        assertEquals(alarm.id, snooze.getLongExtra("data", 0))
    }

    @Test
    fun speakTimeOnStop() {
        prefs.edit().putBoolean("speak_time", true).commit()
        receive("zenmevel.musicalarm.ALARM_STOP_ACTION")
        val speakIntent = shadowOf(app).nextStartedService
        assertEquals(SpeakingService::class.java.name, speakIntent.component!!.className)
        val text = speakIntent.getStringExtra("data")!!
        // Accepts the current or previous minute in case the clock moves on. Calendar.HOUR runs 0
        // to 11, and (h + 11) % 12 + 1 turns 0 into 12 and keeps 7 as 7.
        val spoken = (-1..0).map { Calendar.getInstance().apply { add(Calendar.MINUTE, it) } }.map {
            "Alarm stopped. the time is, ${(it[Calendar.HOUR] + 11) % 12 + 1} hour ${it[Calendar.MINUTE]} minutes ${if (it[Calendar.AM_PM] == 0) "AM" else "PM"}"
        }
        assertTrue(text, text in spoken)
        val service = Robolectric.buildService(SpeakingService::class.java, speakIntent).create().startCommand(0, 1).get()
        ShadowLooper.idleMainLooper()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The text is spoken only once the engine reports success; the service stops itself when
        // the utterance with this id finishes.
        tts.onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
        assertEquals(text, tts.lastSpokenText)
        assertFalse(shadowOf(service).isStoppedBySelf)
        tts.utteranceProgressListener.onDone("alarm_alert_speak_id")
        assertTrue(shadowOf(service).isStoppedBySelf)

        // With no text the service stops at once; an engine that fails to start up also makes it
        // stop.
        val silent = Robolectric.buildService(SpeakingService::class.java, Intent()).create().startCommand(0, 1).get()
        assertTrue(shadowOf(silent).isStoppedBySelf)
        val noEngine = Robolectric.buildService(SpeakingService::class.java, speakIntent).create().startCommand(0, 1).get()
        noEngine.onInit(android.speech.tts.TextToSpeech.ERROR)
        assertTrue(shadowOf(noEngine).isStoppedBySelf)
    }

    @Test
    fun bootReschedulesEnabledAlarmsAndRefreshesWidget() {
        val on = save(Alarm(0, 8, 0, 0, true, ""))
        save(Alarm(0, 9, 0, 0, false, ""))
        // Boot schedules only the enabled alarm, for its next 8:00, and broadcasts a widget
        // update.
        receive(Intent.ACTION_BOOT_COMPLETED)
        val scheduled = alarms.scheduledAlarms.single()
        assertEquals(on.id, shadowOf(scheduled.operation).savedIntent.getLongExtra("data", 0))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "android.appwidget.action.APPWIDGET_UPDATE" })
        assertEquals(expectedTrigger(8, 0), scheduled.triggerAtTime)
    }
}
