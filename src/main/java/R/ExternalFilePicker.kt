/*
 * Lets an activity pick a file, either through an in-app browser activity or the system document
 * picker, and hands the outcome to a callback as a PickResult. startPick stores the target
 * directory, request code and options in instance fields. onRequestPermissionsResult reuses those
 * fields to restart the pick once storage permission is granted, and onActivityResult uses them to
 * match and route the result. A document picked through the system picker with a target directory
 * is copied there on an IO coroutine, and the callback then runs on the main thread; otherwise the
 * URI is turned straight into a File.
 */
package R

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.miberen.mapapp.util.FileBrowseActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream

class ExternalFilePicker {

    /**
     * Directory that documents from the system picker are copied into; set by startPick and read
     * by writeStreamToFile and by the permission retry.
     */
    private var pendingFile: File? = null
    /**
     * Request code of the last startPick call; results and permission grants carrying any other
     * code are ignored.
     */
    private var requestCode = 0
    private var pendingOptions: PickOptions? = null
    /**
     * True only when the system picker was launched with a target directory, which makes
     * onActivityResult copy the document instead of converting the URI.
     */
    private var useSystemPicker = false

    /**
     * allowsFolders forces the in-app browser; startDir, title and extensions only fill that
     * browser's intent extras.
     */
    class PickOptions {
        var startDir: String? = null
        var title: String? = null
        var extensions: Array<String>? = null
        var hint: String? = null
        var allowsFolders = false
    }

    /**
     * Holds a file on success or an error when copying failed; a null PickResult given to the
     * callback means cancelled or unreadable.
     */
    class PickResult(val file: File? = null, val error: Exception? = null)

    /**
     * Runs on Dispatchers.IO and never throws: any failure during the copy is logged and returned
     * as PickResult.error.
     */
    private suspend fun writeStreamToFile(stream: InputStream, name: String): PickResult =
        withContext(Dispatchers.IO) {

            try {
                // Only the last path segment of the display name is used
                val file = File(pendingFile, File(name).name)
                FileUtils.copyStreamToFile(stream, file)
                PickResult(file = file)
            } catch (e: Exception) {
                AppLog.logError(e)
                PickResult(error = e)
            }
        }

    /**
     * To be called from Activity's `onActivityResult`.
     */
    fun onActivityResult(
        ctx: Context,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        cb: (PickResult?) -> Unit
    ) {
        // This runs before the request code is compared, so a cancelled or empty result for any
        // request code still calls cb with null, while an OK result for another code calls
        // nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            cb.invoke(null)
            return
        }


        if (requestCode == this.requestCode) {
            val uri = data.data
            if (uri == null) {
                cb.invoke(null)
                return
            }
            // Covers the in-app browser, and the system picker launched without a target
            // directory: the URI is mapped to a File without copying.
            if (!useSystemPicker) {
                val file = FileUtils.uriToFile(uri)
                cb.invoke(PickResult(file = file))
                return
            }

            // The display name becomes the file name of the copy, so without it the pick is
            // reported as failed.
            val name = FileUtils.getDisplayName(ctx, uri)
            if (name == null) {
                cb.invoke(null)
                return
            }

            Toast.makeText(ctx, name, Toast.LENGTH_SHORT).show()

            // The copy hands back to Dispatchers.Main, so cb runs on the main thread, after
            // onActivityResult has already returned.
            val scope = CoroutineScope(Dispatchers.Main)
            // The stream is opened on the calling thread and read later on the IO dispatcher.
            val inputStream = ctx.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                cb.invoke(null)
                return
            }
            scope.launch {
                val ret = writeStreamToFile(inputStream, name)
                withContext(Dispatchers.Main) {
                    cb.invoke(ret)
                }
            }
        }
    }

    /**
     * To be called from Activity's `onRequestPermissionsResult`.
     */
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first grant result is checked, since startPick requests a single permission.
        if (grantResults.isEmpty()) return

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == this.requestCode) {
            // Replays the stored arguments; with the permission now granted, startPick skips the
            // request and launches a picker.
            startPick(activity, this.requestCode, pendingOptions, pendingFile)
        }
    }

    /**
     * File picking.
     */
    fun startPick(
        activity: Activity,
        requestCode: Int,
        options: PickOptions? = null,
        file: File? = null
    ) {
        val appCtx = activity.applicationContext
        // State is stored before the permission check so onRequestPermissionsResult can replay
        // this call.
        pendingFile = file
        this.requestCode = requestCode
        pendingOptions = options
        val sdkVersion = Build.VERSION.SDK_INT

        // Below Android 10 the pick needs READ_EXTERNAL_STORAGE; the same request code is used so
        // the grant comes back through onRequestPermissionsResult.
        if (sdkVersion < android.os.Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                appCtx,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                requestCode
            )
            return
        }

        // Use the in-app browser when folders are allowed or below Android 10.
        if (options?.allowsFolders == true || sdkVersion < android.os.Build.VERSION_CODES.Q) {
            useSystemPicker = false
            val intent = Intent(appCtx, FileBrowseActivity::class.java).apply {
                action = "de.miberen.tilemapview.util.PICK_FILE"
                // With null options the intent carries no extras.
                options?.apply {
                    // Falls back to the app-specific external files directory when no start
                    // directory is given.
                    putExtra(
                        "start.dir",
                        startDir ?: appCtx.getExternalFilesDir(null)
                    )
                    title?.let {
                        putExtra("com.miberen.filebrowser.TITLETEXT", it)
                    }
                    extensions?.let { exts ->
                        putExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY", exts)
                        // The hint shown by the browser is derived from the extension list.
                        putExtra("de.miberen.tilemapview.util.HINTTEXT", FileExtensions.hintText(exts))
                    }
                }
            }
            activity.startActivityForResult(intent, requestCode)
        } else {
            // The result is copied only when a target directory was passed; see onActivityResult.
            useSystemPicker = file != null
            // use system picker
            try {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    // Any MIME type is accepted; PickOptions.extensions are not applied on this
                    // path.
                    type = "*/*"
                }
                activity.startActivityForResult(intent, requestCode)
            } catch (e: Exception) {
                AppLog.logError(e)
                Toast.makeText(activity, "No file explorer installed", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }


    /**
     * Launches the system picker without touching any picker instance's state.
     */
    companion object DocumentPickerLauncher {
        /**
         * Launches the system file picker for files of given [mimeType].
         */
        fun launchDocumentPicker(
            activity: Activity,
            requestCode: Int,
            mimeType: String? = "*/*",
            title: String? = null
        ): Boolean {
            val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = mimeType
                title?.let { putExtra(Intent.EXTRA_TITLE, it) }
            }
            activity.startActivityForResult(i, requestCode)
            title?.let {
                Toast.makeText(activity, it, Toast.LENGTH_LONG).show()
            }
            // Always true; an exception from starting the activity propagates to the caller.
            return true
        }
    }
}
