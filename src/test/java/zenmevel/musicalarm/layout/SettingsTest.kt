/*
 * Robolectric tests that drive the settings screens through their real views: the preference
 * screen, the permission checklist, and the alert-background picker fed from the gallery and from
 * the camera. Each test builds an activity and acts on it through clicks, dialogs, snackbars, menu
 * items and shadowed system services. It then checks what the activity stored in the application's
 * default shared preferences. Before every test, setUp installs MediaRows and allows exact alarms.
 * Tests that need another system state change the shadows themselves. The background tests finish
 * in assertAlertShows, which follows a picture's width from the stored preference to the alert
 * screen.
 */
package zenmevel.musicalarm.layout

import android.Manifest
import android.app.AlarmManager
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.alarm.util.decodeBase64Bitmap
import app.alarm.util.getExifOrientation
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import zenmevel.musicalarm.MediaRows
import zenmevel.musicalarm.R
import java.io.File

/**
 * Native graphics mode makes Bitmap compress and decode produce real pixels, so the widths
 * asserted below survive the JPEG and Base64 round trips.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the preferences are looked up again at each use rather than held in a field.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        MediaRows.install()
        // Exact alarms start out allowed; the checklist test turns them off before it builds its
        // activity.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /**
     * Writes a blank ARGB bitmap of the given size as a quality-90 JPEG in the cache directory.
     * Callers pick distinct widths (30, 40) so each assertion can tell which picture arrived.
     */
    private fun image(width: Int, height: Int, name: String): File {
        val file = File(app.cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /**
     * The snackbar is shown through a posted message, so the main looper is idled before its text
     * view is read.
     */
    private fun snackbarText(activity: Activity): String {
        ShadowLooper.idleMainLooper()
        return activity.findViewById<TextView>(R.id.snackbar_text).text.toString()
    }

    /**
     * Idling after the click lets the action's permission request or activity start happen before
     * the test inspects it.
     */
    private fun clickSnackbar(activity: Activity) {
        activity.findViewById<View>(R.id.snackbar_action).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Checks the stored background end to end. The Base64 string under key_alert_background must
     * decode to a bitmap of this width, and a freshly built AlertActivity must display a drawable
     * of the same width.
     */
    private fun assertAlertShows(width: Int) {
        val saved = prefs.getString("key_alert_background", "")!!
        assertEquals(width, decodeBase64Bitmap(saved).width)
        val alert = Robolectric.buildActivity(AlertActivity::class.java).setup().get()
        assertEquals(width, (alert.findViewById<ImageView>(R.id.alert_container).drawable as BitmapDrawable).bitmap.width)
    }

    /**
     * Checks the preference summaries and the stored values; for example, picking entry 2 of the
     * snooze list must store "15" and show "15 minutes".
     */
    @Test
    fun settingsShowAndStoreWhatTheRingingServiceReads() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertNotNull(activity.supportActionBar)
        val fragment = activity.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        val screen = fragment.preferenceScreen
        assertEquals("3 seconds", fragment.findPreference("vibrate_duration").summary)
        assertEquals("10 minutes", fragment.findPreference("snooze_duration").summary)
        // The -1 default proves volume_control was written as 90 just by opening the screen, with
        // no user action.
        assertEquals(90, prefs.getInt("volume_control", -1))
        for (key in listOf("vibrate_toggle", "fadein_sound", "music_shuffle", "speak_time")) {
            val preference = fragment.findPreference(key) as CheckBoxPreference
            // The adapter position is found by identity because onItemClick dispatches by
            // position. Each checkbox starts unchecked, so one click must leave it true.
            screen.onItemClick(null, null, (0 until screen.rootAdapter.count).first { screen.rootAdapter.getItem(it) === preference }, 0)
            assertTrue(key, prefs.getBoolean(key, false))
        }
        val snooze = fragment.findPreference("snooze_duration") as ListPreference
        screen.onItemClick(null, null, (0 until screen.rootAdapter.count).first { screen.rootAdapter.getItem(it) === snooze }, 0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.listView.performItemClick(null, 2, 2)
        // the list posts its dismiss on the dialog's window, which Robolectric never attaches
        dialog.dismiss()
        ShadowLooper.idleMainLooper()
        // The chosen entry is stored as the string "15", not an integer.
        assertEquals("15", prefs.getString("snooze_duration", null))
        assertEquals("15 minutes", snooze.summary)
        // Leaving the screen is what shows the "Saved" toast.
        activity.onBackPressed()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    /**
     * With notifications, overlays and exact alarms all refused, each row shows the uncheck icon
     * and its button opens the matching system settings action.
     */
    @Test
    fun checklistShowsEachPermissionAndConfirmsOnceAllAreGranted() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        ShadowSettings.setCanDrawOverlays(false)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val controller = Robolectric.buildActivity(ChecklistPermisisons::class.java).setup()
        val activity = controller.get()
        // Pairs each status icon with its launch button, in the same order as the expected actions
        // below.
        val ids = listOf(R.id.notification_status to R.id.notification_launch, R.id.display_status to R.id.display_launch,
            R.id.exact_alarm_status to R.id.exact_alarm_launch)
        val opened = ids.map { (status, button) ->
            assertEquals(R.drawable.uncheck, shadowOf(activity.findViewById<ImageView>(status).drawable).createdFromResId)
            activity.findViewById<View>(button).performClick()
            shadowOf(activity).nextStartedActivity.action
        }
        assertEquals(listOf("android.settings.APP_NOTIFICATION_SETTINGS", "android.settings.action.MANAGE_OVERLAY_PERMISSION",
            "android.settings.REQUEST_SCHEDULE_EXACT_ALARM"), opened)
        // Confirm stays disabled while any permission is still missing.
        assertFalse(activity.findViewById<View>(R.id.confirm_button).isEnabled)
        activity.findViewById<View>(R.id.app_details_button).performClick()
        assertEquals("package:zenmevel.musicalarm", shadowOf(activity).nextStartedActivity.dataString)

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        // Pausing and resuming makes the activity read the three states again, now all granted.
        controller.pause().resume()
        for ((status, button) in ids) {
            assertEquals(R.drawable.checked, shadowOf(activity.findViewById<ImageView>(status).drawable).createdFromResId)
            // Granted rows hide their button with INVISIBLE.
            assertEquals(View.INVISIBLE, activity.findViewById<View>(button).visibility)
        }
        activity.findViewById<CheckBox>(R.id.dont_show_checkbox).isChecked = true
        activity.findViewById<View>(R.id.confirm_button).performClick()
        assertTrue(prefs.getBoolean("dont_show_when_start", false))
        // With "don't show" ticked, confirming stores dont_show_when_start and closes the screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backgroundFromGalleryAfterThePermissionFlow() {
        val activity = Robolectric.buildActivity(ChangeAlertBackgroundActivity::class.java).setup().get()
        val permission = Manifest.permission.READ_MEDIA_IMAGES
        // With a rationale due, the first denial (-1) explains itself instead of sending the user
        // to settings.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        shadowOf(activity).clickMenuItem(R.id.action_launch_image)
        val first = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(permission), first.requestedPermissions.toList())
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, intArrayOf(-1))
        assertEquals(app.getString(R.string.you_need_allow_image_permission), snackbarText(activity))
        clickSnackbar(activity)
        val retry = shadowOf(activity).lastRequestedPermission
        // The rationale flag is still true here, yet the second denial switches to the message
        // that offers the app settings.
        activity.onRequestPermissionsResult(retry.requestCode, retry.requestedPermissions, intArrayOf(-1))
        assertEquals(app.getString(R.string.deny_many_time_image_permission), snackbarText(activity))
        clickSnackbar(activity)
        // The snackbar action opens the app-details settings screen, started for a result.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)

        shadowOf(app).grantPermissions(permission)
        // Once granted, the same menu item opens the picker on external images.
        shadowOf(activity).clickMenuItem(R.id.action_launch_image)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.data)
        // A path with no file gives an orientation of -1.
        assertEquals(-1, getExifOrientation(File(app.cacheDir, "missing.jpg").path))
        val uri = android.net.Uri.parse("content://media/external/images/media/7")
        // MediaRows.add gives the picked URI a row whose DATA column points at a 30×20 JPEG.
        MediaRows.add(uri, mapOf("_id" to 7, MediaStore.Images.ImageColumns.DATA to image(30, 20, "picked.jpg").path))
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The picked picture is shown at its 30-pixel width.
        assertEquals(30, (activity.findViewById<ImageView>(R.id.background_view).drawable as BitmapDrawable).bitmap.width)
        activity.onBackPressed()
        val ask = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(app.getString(R.string.save_change_background_message), ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Leaving with an unsaved change asks first; the positive button saves and finishes.
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
        assertAlertShows(30)
    }

    /**
     * With no rationale flag set, the very first denial already goes to the settings message.
     */
    @Test
    fun imageRefusedWithNoRationaleDueOffersTheSettings() {
        val activity = Robolectric.buildActivity(ChangeAlertBackgroundActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.action_launch_image)
        val first = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, intArrayOf(-1))
        assertEquals(app.getString(R.string.deny_many_time_image_permission), snackbarText(activity))
    }

    @Test
    fun backgroundFromCamera() {
        val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Registers a handler for the capture intent so the activity has a camera to resolve to.
        shadowOf(app.packageManager).addResolveInfoForIntent(capture, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" }
        })
        val activity = Robolectric.buildActivity(ChangeAlertBackgroundActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.action_launch_camera)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Result 0 is a grant, which lets the activity go on to start the camera.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        val take = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.action)
        // The output URI uses the app's file-provider authority, so the camera writes into the
        // app's own files.
        val output = take.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("zenmevel.musicalarm.fileprovider", output.authority)
        // The activity created exactly one file in its Pictures directory before launching. The
        // test overwrites it with a 40×20 JPEG, standing in for what the camera would have
        // written.
        val photo = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        image(40, 20, "photo.jpg").copyTo(photo, overwrite = true)
        // The result data is null because the picture is read from the output file, not from the
        // returned intent.
        shadowOf(activity).receiveResult(take.intent, Activity.RESULT_OK, null)
        assertEquals(40, (activity.findViewById<ImageView>(R.id.background_view).drawable as BitmapDrawable).bitmap.width)
        activity.saveClick(activity.findViewById(R.id.background_view))
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertAlertShows(40)
        // Saving leaves the photo file in place, still 40 pixels wide.
        assertEquals(40, BitmapFactory.decodeFile(photo.path).width)
    }
}
