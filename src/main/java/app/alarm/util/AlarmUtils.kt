/*
 * Top-level helpers for the alarm app, exposed to Java as AlarmUtils. SDK checks decide which
 * permission or setting each query tests: exact alarms, images, audio, overlays, camera and
 * notification channels. Enabled alarms from the database are turned into the time and date texts
 * shown by the next-alarm widget, and a broadcast refreshes that widget. Images are straightened
 * by passing getExifOrientation's result, where -1 means the file was unreadable, into
 * rotateBitmap. No state is shared, and each call reads system services or the database afresh.
 */
@file:JvmName("AlarmUtils")

package app.alarm.util

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL
import android.media.ExifInterface.ORIENTATION_FLIP_VERTICAL
import android.media.ExifInterface.ORIENTATION_NORMAL
import android.media.ExifInterface.ORIENTATION_ROTATE_180
import android.media.ExifInterface.ORIENTATION_ROTATE_270
import android.media.ExifInterface.ORIENTATION_ROTATE_90
import android.media.ExifInterface.ORIENTATION_TRANSPOSE
import android.media.ExifInterface.ORIENTATION_TRANSVERSE
import android.media.ExifInterface.ORIENTATION_UNDEFINED
import android.media.ExifInterface.TAG_ORIENTATION
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.alarm.AlarmDatabaseHelper
import app.alarm.model.AlarmTimeCalculator
import zenmevel.musicalarm.R
import zenmevel.musicalarm.layout.widget.NextAlarmWidget
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Locale

/**
 * Below S this always returns true; on S and up it is true only when AlarmManager allows exact
 * alarms, since the final line is then false.
 */
fun canScheduleExactAlarms(context: Context): Boolean {
    if (isAtLeastS()) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (manager.canScheduleExactAlarms()) return true
    }
    return !isAtLeastS()
}

/**
 * Tiramisu and up need READ_MEDIA_IMAGES; older versions check external storage read, and write as
 * well before P.
 */
fun hasImagePermission(context: Context): Boolean {
    if (isAtLeastTiramisu()) {
        val permissionState = ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_MEDIA_IMAGES
        )
        Log.d("TestPermission", "permissionState:$permissionState")
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            return true
        }
    } else {
        val readPermissionState = ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        Log.d("TestPermission", "readPermissionState:$readPermissionState")
        val writePermissionState = ContextCompat.checkSelfPermission(
            context, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        Log.d("TestPermission", "writePermissionState:$writePermissionState")
        // For example, on API 27 with read granted but write denied this is false, while on API 28
        // the same grants give true.
        val hasPermission =
            if (isSdkAtLeast(Build.VERSION_CODES.P)) readPermissionState == PackageManager.PERMISSION_GRANTED
            else readPermissionState == PackageManager.PERMISSION_GRANTED && writePermissionState == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            return true
        }
    }
    return false
}

/**
 * Below Tiramisu, this is true only when both storage permissions call for a rationale.
 */
fun shouldShowImageRationale(context: Activity): Boolean {
    return if (isAtLeastTiramisu()) {
        ActivityCompat.shouldShowRequestPermissionRationale(
            context, Manifest.permission.READ_MEDIA_IMAGES
        )
    } else {
        ActivityCompat.shouldShowRequestPermissionRationale(
            context, Manifest.permission.READ_EXTERNAL_STORAGE
        ) && ActivityCompat.shouldShowRequestPermissionRationale(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }
}

/**
 * Returns the permissions to request for image access. Below Tiramisu it always includes write,
 * even on P and up where hasImagePermission no longer checks it.
 */
fun getStoragePermissions(): Array<String> {
    return if (isAtLeastTiramisu()) arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
    else arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
}

/**
 * Below M, overlays count as allowed; from M they depend on the user's overlay setting.
 */
fun canDrawOverlays(context: Context): Boolean {
    return (isAtLeastMarshmallow() && Settings.canDrawOverlays(context)) || !isAtLeastMarshmallow()
}

fun hasAudioPermission(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(
        context,
        getAudioPermission()
    ) == PackageManager.PERMISSION_GRANTED
}

fun shouldShowAudioRationale(activity: Activity): Boolean {
    return ActivityCompat.shouldShowRequestPermissionRationale(
        activity,
        getAudioPermission()
    )
}

// Notifications count as enabled only if no channel or channel group is blocked.
fun NotificationManagerCompat.areAllNotificationsEnabled(): Boolean {
    // The app-wide switch overrides everything, so the channels are not examined when it is off.
    if (!areNotificationsEnabled()) {
        return false
    }
    // Channels exist only from O, so on older versions the app-wide switch alone decides. An empty
    // channel list gives true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channels = notificationChannels
        for (channel in channels) {
            if (!channel.isChannelEnabled(this)) {
                return false
            }
        }
    }
    return true
}

/**
 * Used by both hasAudioPermission and shouldShowAudioRationale, so the checked permission and the
 * rationale permission always match.
 */
fun getAudioPermission(): String {
    return if (isAtLeastTiramisu()) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
}

/**
 * Sends ACTION_APPWIDGET_UPDATE to NextAlarmWidget with the ids of every placed instance, so each
 * one redraws; with none placed the id array is empty.
 */
fun updateNextAlarmWidget(context: Context) {
    val widgetIntent = Intent(context, NextAlarmWidget::class.java)
    widgetIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
    val manager = AppWidgetManager.getInstance(context)
    val ids =
        manager.getAppWidgetIds(ComponentName(context, NextAlarmWidget::class.java))
    widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
    context.sendBroadcast(widgetIntent)
}

/**
 * Returns three strings, [zero-padded time, AM/PM marker or empty, date text], or an empty list
 * when no enabled alarm gives a positive trigger time.
 */
fun getNextAlarmDetails(context: Context): List<String> {
    val results = ArrayList<String>()
    val nextAlarmMillis = getNextAlarmMillis(context)
    if (nextAlarmMillis <= 0) {
        return ArrayList()
    }
    val dayNames =
        context.resources.getStringArray(R.array.pref_repeat_entries)
    val monthNames = context.resources.getStringArray(R.array.months)
    val c: Calendar = Calendar.getInstance()
    c.setTimeInMillis(nextAlarmMillis)
    val hour: Int
    val amPm: String
    if (DateFormat.is24HourFormat(context)) {
        hour = c.get(Calendar.HOUR_OF_DAY)
        amPm = ""
    } else {
        // HOUR is 0 at noon and midnight, which a 12-hour clock shows as 12.
        hour = if (c.get(Calendar.HOUR) == 0) 12 else c.get(Calendar.HOUR)
        // The Vietnamese locale gets "CH" or "SA" in place of PM or AM; 12:30 counts as PM because
        // HOUR_OF_DAY is 12.
        amPm = if (c.get(Calendar.HOUR_OF_DAY) >= 12) {
            if (Locale.getDefault().language == "vi") "CH" else "PM"
        } else {
            if (Locale.getDefault().language == "vi") "SA" else "AM"
        }
    }
    val dayOfWeek = c.get(Calendar.DAY_OF_WEEK)
    val month = c.get(Calendar.MONTH)
    // DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, while the array is read with Monday at index 0
    // and Sunday at 6. So Monday (2) maps to index 0, Saturday (7) to 5, and Sunday to 6.
    val dayName = if (dayOfWeek == Calendar.SUNDAY) dayNames[6] else dayNames[dayOfWeek - 2]
    val monthName: String = monthNames[month]
    val timeText =
        String.format(
            context.getString(R.string.next_alarm) + " %02d:%02d %s, %s",
            hour,
            c[Calendar.MINUTE],
            amPm,
            dayName
        )
    val dateText: String
    // Vietnamese shows the full day name, the day number, then the full month. Other locales take
    // the first three characters of the day and month names, then the day, so entries shorter than
    // three characters would throw.
    if (Locale.getDefault().language == "vi") {
        dateText = String.format("%s, %s %s", dayName, c[Calendar.DAY_OF_MONTH].toString(), monthName)
    } else {
        dateText = String.format(
            "%s, %s %s", dayName.substring(0, 3), monthName.substring(0, 3),
            c[Calendar.DAY_OF_MONTH].toString()
        )
    }

    // For example, 7:05 PM on a 12-hour clock gives "07:05" here and "PM" as the second element.
    val hourText = String.format("%02d:%02d", hour, c[Calendar.MINUTE])
    return listOf(hourText, amPm, dateText)
}

/**
 * Loads every alarm and closes the helper before computing anything. It returns the smallest next
 * trigger time among enabled alarms, or 0 when none is enabled.
 */
private fun getNextAlarmMillis(context: Context): Long {
    // Get all alarms
    val dbHelper = AlarmDatabaseHelper(context)
    val alarmList = dbHelper.allAlarms
    for (alarm in alarmList) {
        Log.d("NextAlarmWidget", "alarms: $alarm")
    }
    dbHelper.close()

    // Find the next alarm triggered date
    var nextAlarmMillis: Long = 0
    // The flag makes the first enabled alarm's time be taken without comparison, so the initial 0
    // never wins. For example, triggers 500, 300 and 400 give 300.
    var first = true
    for (alarm in alarmList) {
        if (alarm.isEnabled) {
            val millis = AlarmTimeCalculator.getNextTriggerMillis(alarm)
            if (first) {
                first = false
            } else if (millis >= nextAlarmMillis) {
                continue
            }
            nextAlarmMillis = millis
        }
    }
    return nextAlarmMillis
}

/**
 * Removes only the first node whose value equals the item's value. The break right after removeAt
 * keeps the index loop from running past the shrunken list.
 */
fun MutableList<TreeNode<String>>.removeItem(item: TreeNode<String>) {
    val n = size
    for (i in 0 until n) {
        val node = this[i]
        if (node.value == item.value) {
            removeAt(i)
            break
        }
    }
}

fun showToast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}

/**
 * True only on API 22 to 25; versions below 22 also give false.
 */
fun isPreOreo(): Boolean {
    return isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP_MR1) && !isAtLeastOreo()
}

fun isSdkAtLeast(sdkInt: Int): Boolean {
    return Build.VERSION.SDK_INT >= sdkInt
}

fun isAtLeastS(): Boolean {
    return isSdkAtLeast(Build.VERSION_CODES.S)
}

fun isAtLeastTiramisu(): Boolean {
    return isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)
}

fun isAtLeastMarshmallow(): Boolean {
    return isSdkAtLeast(Build.VERSION_CODES.M)
}

fun isAtLeastOreo(): Boolean {
    return isSdkAtLeast(Build.VERSION_CODES.O)
}


/**
 * Reads the DATA column from the first row the content resolver returns for the uri, and closes
 * the cursor in finally. It returns an empty string when either the resolver or the cursor is
 * null.
 */
fun getRealPathFromUri(context: Context, uri: Uri): String {
    if (context.contentResolver != null) {
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        if (cursor != null) {
            cursor.moveToFirst()
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            return try { cursor.getString(idx) } finally { cursor.close() }
        }
    }
    return ""
}

fun getExifOrientation(filePath: String?): Int {
    // -1 means no path was given or the file could not be read. A file without the tag gives
    // ORIENTATION_UNDEFINED instead.
    var orientation = -1
    if (filePath == null) return orientation
    var exif: ExifInterface? = null
    try {
        exif = ExifInterface(filePath)
    } catch (e: IOException) {
        e.printStackTrace()
    }
    // If construction threw, exif is null and the -1 marker is kept; otherwise a missing tag
    // yields ORIENTATION_UNDEFINED.
    orientation = exif?.getAttributeInt(TAG_ORIENTATION, ORIENTATION_UNDEFINED) ?: orientation
    return orientation
}

/**
 * Returns null for -1. NORMAL, UNDEFINED and unknown values return the same bitmap untouched.
 * Otherwise a transformed copy is returned and the input is recycled, so the caller must stop
 * using it. If createBitmap runs out of memory, the result is null and the input is left intact.
 */
fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap? {
    if (orientation == -1) return null
    var rotated: Bitmap? = null
    val matrix = Matrix()
    when (orientation) {
        ORIENTATION_NORMAL -> return bitmap
        ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        // postScale is applied after the rotation, so a 180° turn followed by a horizontal mirror
        // gives the vertical flip.
        ORIENTATION_FLIP_VERTICAL -> {
            matrix.setRotate(180f)
            matrix.postScale(-1f, 1f)
        }

        // A 90° turn followed by a horizontal mirror gives the transpose; TRANSVERSE below does
        // the same with -90°.
        ORIENTATION_TRANSPOSE -> {
            matrix.setRotate(90f)
            matrix.postScale(-1f, 1f)
        }

        ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ORIENTATION_TRANSVERSE -> {
            matrix.setRotate(-90f)
            matrix.postScale(-1f, 1f)
        }

        ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
        else -> return bitmap
    }
    try {
        rotated = Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, matrix,
            true
        )
        // Recycling comes only after createBitmap succeeds, so a failed copy never loses the
        // source.
        bitmap.recycle()
    } catch (err: OutOfMemoryError) {
        err.printStackTrace()
    }
    return rotated
}


/**
 * A channel counts as off when its importance is NONE. From P it is also off when its group is
 * blocked; when the group lookup returns null, the channel counts as enabled.
 */
fun NotificationChannel.isChannelEnabled(
    notificationManager: NotificationManagerCompat
): Boolean {
    if (importance == NotificationManager.IMPORTANCE_NONE) return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val group = notificationManager.getNotificationChannelGroup(group)
        return group == null || !group.isBlocked
    }
    return true
}


fun shouldShowCameraRationale(context: Activity): Boolean {
    return ActivityCompat.shouldShowRequestPermissionRationale(
        context,
        Manifest.permission.CAMERA
    )
}

fun hasCameraPermission(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
}

/**
 * From Gingerbread this opens the app-details screen through a package: URI. Older versions target
 * the settings InstalledAppDetails activity, with an extra key that differs on Froyo. It starts
 * for a result with requestCode so the calling activity can recheck permissions when it returns.
 */
fun openAppSettings(context: Activity, packageName: String?, requestCode: Int) {
    val intent = Intent()
    val sdk = Build.VERSION.SDK_INT
    if (sdk >= Build.VERSION_CODES.GINGERBREAD) {
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri: Uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
    } else {
        val appPkgName =
            if (sdk == Build.VERSION_CODES.FROYO) "pkg" else "com.android.settings.ApplicationPkgName"
        intent.action = Intent.ACTION_VIEW
        intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails")
        intent.putExtra(appPkgName, packageName)
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivityForResult(intent, requestCode)
}

/**
 * Hiding uses INVISIBLE rather than GONE, so the view keeps its layout space.
 */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

/**
 * Nodes are compared by value, not identity. A new value goes to the front of the list, and a
 * duplicate is silently ignored.
 */
fun MutableList<TreeNode<String>>.addUnique(item: TreeNode<String>) {
    val repeatItem = firstOrNull { it.value == item.value }

    if (repeatItem == null) {
        add(0, item)
    }
}

/**
 * The view must exist in the activity's layout under adLayoutId. The listener hides the banner
 * with GONE when loading fails and shows it once an ad loads.
 */
fun loadAdBanner(activity: Activity, adLayoutId: Int) {
    val adView = activity.findViewById<AdView>(adLayoutId)
    val adRequest: AdRequest = AdRequest.Builder().build()

    adView.loadAd(adRequest)
    adView.adListener = object : AdListener() {
        override  fun onAdFailedToLoad(adError: LoadAdError) {
            // Code to be executed when an ad request fails.
            super.onAdFailedToLoad(adError)
            adView.visibility = View.GONE
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            adView.visibility = View.VISIBLE
        }
    }

}

/**
 * Compresses to JPEG at quality 90, so any alpha channel is lost. Base64.DEFAULT inserts line
 * breaks, which decodeBase64Bitmap accepts because it decodes with the same flag.
 */
fun encodeBitmapToBase64(bitmap: Bitmap): String {
    val baos = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)
    return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
}


/**
 * Reverses encodeBitmapToBase64: it decodes the Base64 text to bytes, then hands the whole array
 * to BitmapFactory.
 */
fun decodeBase64Bitmap(base64String: String): Bitmap {
    val decodedString: ByteArray = Base64.decode(base64String, Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
}
