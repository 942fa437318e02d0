/*
 * Lets the user choose an alert background image from the gallery or the camera, preview it, and
 * store it in default shared preferences as a Base64 string. onCreate shows the stored image, or a
 * sampled grass drawable, in backgroundView. The menu items lead to pickImage or
 * dispatchCameraIntent. Each of these either launches an activity or moves through a permission
 * flow whose progress is held in permissionRequestCount and cameraPermanentlyDenied, both restored
 * from preferences. onActivityResult decodes the returned image to screen size, shows it, keeps it
 * in selectedBitmap and sets imageChanged, which saveClick and confirmExit check before writing.
 */
package zenmevel.musicalarm.layout

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import com.google.android.material.snackbar.Snackbar
import databinding.ChangeAlertBackgroundBinding
import app.alarm.BitmapUtils.INSTANCE as BitmapUtils
import app.alarm.AlarmUtils.INSTANCE as AlarmUtils
import app.alarm.ScreenSizeProvider
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import zenmevel.musicalarm.R
import app.alarm.util.decodeBase64Bitmap
import app.alarm.util.encodeBitmapToBase64
import app.alarm.util.getExifOrientation
import app.alarm.util.getRealPathFromUri
import app.alarm.util.getStoragePermissions
import app.alarm.util.hasCameraPermission
import app.alarm.util.hasImagePermission
import app.alarm.util.loadAdBanner
import app.alarm.util.openAppSettings
import app.alarm.util.rotateBitmap
import app.alarm.util.shouldShowCameraRationale
import app.alarm.util.shouldShowImageRationale

class ChangeAlertBackgroundActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other method reads it; reading a lateinit property before
     * assignment throws.
     */
    private lateinit var binding: ChangeAlertBackgroundBinding
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * The bitmap that is shown and that gets persisted on save. It starts as the loaded background
     * and is replaced by successful camera or gallery results.
     */
    private var selectedBitmap: Bitmap? = null

    /**
     * Absolute path of the temp file the camera writes into. onActivityResult reads it back, so it
     * must be set before the capture intent starts.
     */
    private var currentPhotoPath: String? = null
    /**
     * Loaded from preferences in onCreate. When true and no rationale is due, dispatchCameraIntent
     * shows the settings snackbar instead of requesting again.
     */
    private var cameraPermanentlyDenied = false

    /**
     * The request codes differ from one another so onRequestPermissionsResult and the settings
     * screen can tell the flows apart.
     */
    private val cameraPermissionRequestCode = 51802
    private val cameraSettingsRequestCode = 12382

    private val cameraRationaleRequestCode = 14981

    private val imagePermissionRequestCode = 1902

    /**
     * Stage of the image permission flow: 1 means the system dialog has not been asked for yet, 2
     * that it has, and 3 that the rationale request was made. Tapping the settings snackbar can
     * push it to 4.
     */
    private var permissionRequestCount = 1

    /**
     * Base64 form of selectedBitmap as last written; it is empty when there was no bitmap.
     */
    private var savedImageData = ""

    /**
     * Set only at the end of a successful onActivityResult, and never cleared. It gates every
     * preference write of the image.
     */
    private var imageChanged = false

    /**
     * Asks to save or discard only when there is an unsaved change, and otherwise finishes at
     * once. Both dialog buttons finish the activity, so there is no way back to editing.
     */
    private fun confirmExit() {
        if (imageChanged) {
            AlertDialog.Builder(this)
                    .setTitle(getString(R.string.exit))
                    .setMessage(getString(R.string.save_change_background_message))
                    .setPositiveButton(getString(R.string.agree)) { dialog, _ ->
                        if (imageChanged) {
                            // A null selectedBitmap stores an empty string, which
                            // loadSavedBackground reads as no saved image, falling back to the
                            // drawable.
                            savedImageData = selectedBitmap?.let { encodeBitmapToBase64(it) } ?: ""
                            // apply() commits to memory at once and writes to disk in the
                            // background, so the finish() that follows does not wait on storage.
                            sharedPreferences.edit().putString(AlarmUtils.alertBackgroundKey, savedImageData).apply()

                            Toast.makeText(this, R.string.inform_saved, Toast.LENGTH_SHORT).show()
                        }

                        finish()
                        dialog.dismiss()
                    }
                    .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                        finish()
                        dialog.dismiss()
                    }
                    .show()
        } else {
            finish()
        }
    }

    /**
     * Creates an empty, uniquely named file such as JPEG_yyyyMMdd_HHmmss_ plus random digits,
     * ending in .jpg. It records the path in currentPhotoPath as a side effect. A null storageDir
     * makes createTempFile fall back to the default temp directory.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
                "JPEG_${timeStamp}_", /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        ).apply {
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Launches the camera with a FileProvider output URI when the permission is held. Otherwise it
     * chooses between the rationale, the settings snackbar and a permission request. The request
     * result comes back into this method through onRequestPermissionsResult.
     */
    private fun dispatchCameraIntent() {
        if (hasCameraPermission(this)) {
            Log.d("CaptureImage", "getExternalStoreage:${Environment.getExternalStorageDirectory()}")
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
                // Ensure that there's a camera activity to handle the intent
                takePictureIntent.resolveActivity(packageManager)?.also {
                    // Create the File where the photo should go
                    val photoFile: File? = try {
                        createImageFile()
                    } catch (ex: IOException) {
                        // Error occurred while creating the File
                        null
                    }
                    // Continue only if the File was successfully created
                    photoFile?.also {
                        // Must match a FileProvider authority declared for the app. getUriForFile
                        // throws IllegalArgumentException for a file outside the provider's
                        // configured paths.
                        val authority = "zenmevel.musicalarm.fileprovider"
                        val photoURI: Uri = FileProvider.getUriForFile(this, authority, it)
                        // With EXTRA_OUTPUT set, the camera writes the full image to this URI and
                        // returns no bitmap in the result intent. That is why onActivityResult
                        // decodes currentPhotoPath.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        // This request code is what onActivityResult matches for camera results.
                        // It must differ from AlarmUtils.requestCodeImage.
                        startActivityForResult(takePictureIntent, AlarmUtils.notificationIdAlarm)
                    }
                }
            }
        } else {
            Log.d("CaptureImage", "getExternalStoreage:${Environment.getExternalStorageDirectory()}")
            // This is checked first. While the system says a rationale is due, the rationale
            // snackbar wins even if cameraPermanentlyDenied is set.
            if (shouldShowCameraRationale(this)) {
                showCameraRationale()
            } else if (cameraPermanentlyDenied) {
                // The camera permission was refused again after the rationale was shown
                showCameraPermanentlyDeniedSnackbar()
            } else {
                // requestPermissions exists only from API 23, so below that this branch does
                // nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), cameraPermissionRequestCode)
                }
            }
        }
    }

    /**
     * Opens the gallery picker when image permission is held. Otherwise it advances the staged
     * flow in permissionRequestCount: the first call requests, a due rationale at stage 2
     * explains, and any other stage of 2 or more offers settings.
     */
    private fun pickImage() {
        if (hasImagePermission(this)) {
            val intent = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            try {
                // The result arrives in onActivityResult under this code. If no app handles
                // ACTION_PICK, the exception is swallowed and nothing visible happens.
                startActivityForResult(intent, AlarmUtils.requestCodeImage)
            } catch (e: ActivityNotFoundException) {
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d("TestPermission", "deny: ${shouldShowImageRationale(this)}")

                // The rationale is offered only on the second attempt, and only when the system
                // says one is due. With the count at 2 and no rationale due, the settings snackbar
                // is shown.
                if (shouldShowImageRationale(this) && permissionRequestCount == 2) {
                    showImageRationale()
                } else when {
                    // The stage moves to 2 before asking, so the re-entry from
                    // onRequestPermissionsResult after a refusal does not request a second time.
                    permissionRequestCount == 1 -> {
                        permissionRequestCount = 2
                        requestPermissions(getStoragePermissions(), imagePermissionRequestCode)
                    }
                    // Example: at stage 2 with no rationale due, or at stage 3 after the rationale
                    // request, the user is pointed to the settings page.
                    permissionRequestCount >= 2 -> {
                        showImagePermissionSettingsSnackbar()

                        // Only stage 3 is persisted, so later launches start at the settings
                        // snackbar. Stage 2 is not saved and reads back as 1 on the next creation.
                        if (permissionRequestCount == 3) {
                            sharedPreferences.edit().putInt(AlarmUtils.imagePermissionCountKey, 3).apply()
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the stored Base64 image, or the grass drawable sampled to the screen size when nothing
     * is stored, and makes it selectedBitmap. Any failure is only logged, which leaves the view
     * and selectedBitmap as they were.
     */
    private fun loadSavedBackground() {
        try {
            // The first two entries of the returned size bound the sampled decode of the fallback
            // drawable.
            val screenSize = ScreenSizeProvider.getScreenSize(this)

            val savedImageData = sharedPreferences.getString(AlarmUtils.alertBackgroundKey, "")
            val bitmap = if (savedImageData != null && savedImageData != "")
                decodeBase64Bitmap(savedImageData)
            else BitmapUtils.decodeSampledResource(resources, R.drawable.grass, screenSize[0], screenSize[1])
            binding.backgroundView.setImageBitmap(bitmap)
            selectedBitmap = bitmap
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Receives the image chosen in the photo picker.
    private val selectImage = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) {
        if (it != null) {
            // Log the URI so you can see it in LogCat during your testing

            val filePath = getRealPathFromUri(this, it)
            Log.d("PhotoPicker", "Selected URI: ${it.path} - realpath: $filePath")

            try {
                val size = ScreenSizeProvider.getScreenSize(this)
                val bitmap = BitmapUtils.decodeSampledFile(filePath, size[0], size[1])

                // load image to image view
                binding.backgroundView.setImageBitmap(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            Log.d("PhotoPicker", "No media selected")
        }
    }

    /**
     * Uses the layout's toolbar as the action bar. Its up arrow reaches onOptionsItemSelected as
     * android.R.id.home.
     */
    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The snackbar stays until it is acted on. maxLines of 3 lets the longer message show instead
     * of being cut at the default limit.
     */
    private fun showCameraPermanentlyDeniedSnackbar() {
        val snackbar = Snackbar
                .make(findViewById(android.R.id.content), getString(R.string.deny_many_time_camera_permission), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.agree)) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Log.d("TestPermission", "request twice")
                        /*
                           When a user selects don't ask again on a permission dialog,
                            the only way to re-enabled this permission is
                           through the app setting and we provide direct link for that.
                         */
                        openAppSettings(this, packageName, cameraSettingsRequestCode)
                    }
                }

        val mainTextView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
        mainTextView.maxLines = 3
        snackbar.show()
    }

    /**
     * Works like the camera settings snackbar, but each tap also advances permissionRequestCount,
     * so stage 2 becomes 3 and stage 3 becomes 4.
     */
    private fun showImagePermissionSettingsSnackbar() {
        val snackbar = Snackbar
                .make(findViewById(android.R.id.content), getString(R.string.deny_many_time_image_permission), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.agree)) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Log.d("TestPermission", "request twice")
                        /*
                           When a user selects don't ask again on a permission dialog,
                            the only way to re-enabled this permission is
                           through the app setting and we provide direct link for that.
                         */
                        openAppSettings(this, packageName, imagePermissionRequestCode)
                        permissionRequestCount += 1
                    }
                }

        val mainTextView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
        mainTextView.maxLines = 3
        snackbar.show()
    }

    /**
     * Explains why the camera is needed. Its action asks again under cameraRationaleRequestCode,
     * which onRequestPermissionsResult uses to record a refusal made after the explanation.
     */
    private fun showCameraRationale() {
        Log.d("TestPermission", "show snackbar")
        val snackbar = Snackbar
                .make(findViewById(android.R.id.content), getString(R.string.you_need_allow_camera_permission), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.agree)) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(arrayOf(Manifest.permission.CAMERA), cameraRationaleRequestCode)
                    }
                }

        val mainTextView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
        mainTextView.minLines = 1
        snackbar.show()
    }

    /**
     * Sets stage 3 before asking. If the request is refused, the re-entry into pickImage then
     * reaches the settings snackbar and persists stage 3.
     */
    private fun showImageRationale() {
        Log.d("TestPermission", "show snackbar")
        val snackbar = Snackbar
                .make(findViewById(android.R.id.content), getString(R.string.you_need_allow_image_permission), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.agree)) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Log.d("TestPermission", "request twice")
                        permissionRequestCount = 3
                        // Code 102 is matched together with imagePermissionRequestCode in
                        // onRequestPermissionsResult, so both lead back into pickImage.
                        requestPermissions(getStoragePermissions(), 102)
                    }
                }

        val mainTextView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
        mainTextView.minLines = 1
        snackbar.show()
    }

    /**
     * Handles the camera and gallery results. Each failure path returns early, so imageChanged is
     * set only after a new bitmap is both shown and kept.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == AlarmUtils.notificationIdAlarm && resultCode == Activity.RESULT_OK) {
            var bitmap: Bitmap? = null
            try {
                val size = ScreenSizeProvider.getScreenSize(this)
                // Decodes the file the camera wrote, downsampled toward the screen size. A null
                // decode returns and leaves the previous image in place.
                bitmap = BitmapUtils.decodeSampledFile(currentPhotoPath, size[0], size[1])
                if (bitmap == null) return
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }

            try {
                binding.backgroundView.setImageBitmap(bitmap)
                selectedBitmap = bitmap
            } catch (e: Exception) {
                return
            }
        } else if (requestCode == AlarmUtils.requestCodeImage && resultCode == Activity.RESULT_OK) {
            val imageUri = data?.data
            if (imageUri != null) {
                MediaStore.Images.Media.getBitmap(this.contentResolver, imageUri)
            }

            var bitmap: Bitmap? = null
            var orientedBitmap: Bitmap? = null
            try {
                val size = ScreenSizeProvider.getScreenSize(this)
                // The URI is turned into a file path so that the EXIF orientation can be read and
                // the file decoded by path.
                val filePath = if (imageUri != null) getRealPathFromUri(this, imageUri) else null
                val rotation = getExifOrientation(filePath)
                bitmap = BitmapUtils.decodeSampledFile(filePath, size[0], size[1])
                // Applies the EXIF rotation so a photo stored sideways appears upright. If no
                // rotated bitmap is produced, the unrotated one is used below.
                orientedBitmap = rotateBitmap(bitmap, rotation)
                if (imageUri == null) return
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }

            try {
                selectedBitmap = orientedBitmap ?: bitmap
                // load image to image view
                binding.backgroundView.setImageBitmap(orientedBitmap ?: bitmap)
            } catch (e: Exception) {
                return
            }
        } else return

        // Only the two success branches reach this line. A cancelled result or any other request
        // code returns first.
        imageChanged = true
    }

    /**
     * Back uses the same unsaved-change check as the toolbar up button.
     */
    override fun onBackPressed() {
        confirmExit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ChangeAlertBackgroundBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // setting up the action bar to display content
        setupToolbar()

        // display save alert background image data to image view
        loadSavedBackground()

        // Both permission states are restored from preferences. When nothing is stored they fall
        // back to their first stage: count 1, not denied.
        permissionRequestCount = sharedPreferences.getInt(AlarmUtils.imagePermissionCountKey, 1)

        // Becomes true once onRequestPermissionsResult has persisted a camera refusal made after
        // the rationale.
        cameraPermanentlyDenied = sharedPreferences.getBoolean(AlarmUtils.cameraPermissionKey, false)

        loadAdBanner(this, R.id.adView)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_change_alert_background, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Handled items return true so the framework stops dispatching them. Unknown ids go to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            // Navigate up to the home screen
            confirmExit()

            true
        }
        R.id.action_launch_image -> {
            pickImage()
            true
        }
        R.id.action_launch_camera -> {
            dispatchCameraIntent()
            true
        }
        else -> {
            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Each handled request goes back into the launcher it came from. That launcher checks the
     * permission again and either proceeds or moves to the next stage, which is why grantResults
     * is never read.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            imagePermissionRequestCode, 102 -> {
                pickImage()
                return
            }
            cameraPermissionRequestCode, cameraRationaleRequestCode -> {
                // A refusal after the rationale is only persisted here. cameraPermanentlyDenied
                // picks it up when onCreate next reads preferences, not within this instance.
                if (requestCode == cameraRationaleRequestCode) {
                    if (!hasCameraPermission(this)) {
                        sharedPreferences.edit()
                                .putBoolean(AlarmUtils.cameraPermissionKey, true)
                                .apply()
                    }
                }

                dispatchCameraIntent()
                return
            }
        }
    }

// this is where user click at save
    fun saveClick(view: View) {
        // Writes the Base64 image only when something changed, then finishes in every case. Unlike
        // confirmExit, it shows no dialog.
        if (imageChanged) {
            savedImageData = selectedBitmap?.let { encodeBitmapToBase64(it) } ?: ""

            sharedPreferences.edit().putString(AlarmUtils.alertBackgroundKey, savedImageData).apply()

            Toast.makeText(this, R.string.inform_saved, Toast.LENGTH_SHORT).show()
        }

        finish()
    }
}
