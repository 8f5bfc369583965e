/*
 * Starts the file selection that begins an import, and routes the picked file on to
 * ImportSwitchActivity. Every entry point first checks ModeChecker readiness. A fixed flag then
 * selects either the system document picker or the app's file browser. Results return through
 * handleActivityResult, which uses the request codes to send the Uri to ImportSwitchActivity. A
 * pending read permission resumes the flow in handlePermissionResult, so the host activity must
 * forward both callbacks here.
 */
package com.miberen.mapapp.wizard

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.ModeChecker
import com.miberen.mapapp.util.FileBrowseActivity
import R.ErrorMessages
import R.FileExtensions
import util.MimeUtils
import java.io.File

object ImportLauncher {

    // the system document picker is used instead of the app's own file browser
    private val useSystemPicker: Boolean = true

    /**
     * Returns false after asking for setup when ModeChecker isn't ready, so callers stop without
     * opening any picker.
     */
    private fun ensureStorageAccess(activity: FragmentActivity): Boolean {
        if (!ModeChecker.isReady(activity.application)) {
            ModeChecker.requestSetup(activity)
            return false
        }
        return true
    }

    /**
     * Returns true only when a request was just issued, meaning the caller must wait; the answer
     * comes back via handlePermissionResult under the same code 34587.
     */
    private fun requestReadPermission(activity: FragmentActivity): Boolean {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 34587)
            return true
        }
        return false
    }

    /**
     * Yields the expanded extension types, if MimeUtils returns any, followed by three fixed
     * XML/text types. A null expansion still gives those three entries, and duplicates are kept.
     */
    private fun buildMimeTypes(ext: Array<String>?): List<String> {
        val list = ArrayList<String>()
        MimeUtils.expand(ext)?.let { list.addAll(it) }
        list.add("application/xml")
        list.add("text/plain")
        list.add("text/xml")
        return list
    }

    private fun openFileBrowser(activity: FragmentActivity, extensions: Array<String>) {
        val prefs = activity.getPreferences(0)
        // Reopens the directory that handleActivityResult stored after the last browser pick; the
        // parent of external storage is the first-time default.
        val startDir = prefs.getString("last_import_dir", Environment.getExternalStorageDirectory().parent)
        val intent = Intent(activity, FileBrowseActivity::class.java)
        intent.action = "de.miberen.tilemapview.util.PICK_FILE"
        intent.putExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY", extensions)
        intent.putExtra("start.dir", startDir)
        intent.putExtra("de.miberen.tilemapview.util.HINTTEXT", FileExtensions.hintText(extensions))
        // Code 9845 tells handleActivityResult that this result came from the browser and that its
        // directory should be remembered.
        activity.startActivityForResult(intent, 9845)
    }

    private fun openSystemPicker(
        activity: FragmentActivity,
        launcher: ActivityResultLauncher<Intent>?,
        mimeTypes: List<String>?
    ) {
        // the given mime types are not applied, any file type can be picked
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"
            // A launcher result goes to its own registered callback, not through
            // handleActivityResult; only the fallback with code 9846 is routed there.
            if (launcher != null) {
                launcher.launch(intent)
            } else {
                activity.startActivityForResult(intent, 9846)
            }
        } catch (e: Exception) {
            // Launch failures, such as no app handling ACTION_OPEN_DOCUMENT, end as a toast
            // instead of a crash.
            Toast.makeText(activity, ErrorMessages.getMessage(e), Toast.LENGTH_LONG).show()
        }
    }

    private fun startImportActivity(activity: FragmentActivity, uri: Uri?) {
        val intent = Intent(activity, ImportSwitchActivity::class.java)
        intent.data = uri
        intent.putExtra("start_from_app", true)
        activity.startActivity(intent)
    }

    fun pickGeoItems(activity: FragmentActivity, activityResultLauncher: ActivityResultLauncher<Intent>? = null) {
        pickFilesWithExtensions(
            activity,
            ImportGeoDataActivity.geoExtensions(),
            activityResultLauncher
        )
    }

    fun pickShapeFiles(activity: FragmentActivity, activityResultLauncher: ActivityResultLauncher<Intent>? = null) {
        pickFilesWithExtensions(
            activity,
            ImportGeoDataActivity.shapeExtensions(),
            activityResultLauncher
        )
    }

    fun pickMapFile(activity: FragmentActivity, activityResultLauncher: ActivityResultLauncher<Intent>? = null) {
        pickFilesWithExtensions(
            activity,
            ImportGeoDataActivity.mapExtensions(),
            activityResultLauncher
        )
    }

    fun handleActivityResult(
        activity: FragmentActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        // Cancelled or empty results return false, so the caller can treat the result as
        // unhandled.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return false
        }

        val uri = data.data
        return when (requestCode) {
            9845 -> {
                val prefs = activity.getPreferences(0)
                // The browser result is read as a path Uri; the !! operators throw if it has no
                // path.
                val filePath = uri!!.path!!
                val file = File(filePath)
                prefs.edit { putString("last_import_dir", file.parent) }
                startImportActivity(activity, uri)
                true
            }
            // Picker results carry no directory to remember and are passed straight on.
            9846 -> {
                startImportActivity(activity, uri)
                true
            }
            else -> false
        }
    }

    fun handlePermissionResult(activity: FragmentActivity, requestCode: Int): Boolean {
        return when (requestCode) {
            // Any answer to the request from requestReadPermission leads to pickFile; the grant
            // result isn't inspected here.
            34587 -> {
                pickFile(activity)
                true
            }
            else -> false
        }
    }

    private fun pickFilesWithExtensions(
        activity: FragmentActivity,
        extensions: Array<String>,
        activityResultLauncher: ActivityResultLauncher<Intent>?
    ) {
        // The setup check comes first; no picker opens until the app is ready.
        if (!ensureStorageAccess(activity)) return
        if (useSystemPicker) {
            openSystemPicker(activity, activityResultLauncher, buildMimeTypes(extensions))
        } else {
            openFileBrowser(activity, extensions)
        }
    }

    /**
     * Skips the readiness check because both callers, startImportFlow and handlePermissionResult,
     * reach it only after that check.
     */
    private fun pickFile(activity: FragmentActivity, activityResultLauncher: ActivityResultLauncher<Intent>? = null) {

        if (useSystemPicker) {
            openSystemPicker(activity, activityResultLauncher, null)
        } else {
            openFileBrowser(activity, ImportGeoDataActivity.mapExtensions())
        }
    }

    /**
     * Runs setup readiness, then the permission check, then the picker. If permission is pending,
     * handlePermissionResult continues the flow.
     */
    fun startImportFlow(activity: FragmentActivity) {
        if (!ensureStorageAccess(activity)) return
        if (requestReadPermission(activity)) return
        pickFile(activity)
    }
}
