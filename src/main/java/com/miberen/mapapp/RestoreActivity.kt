package com.miberen.mapapp

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import R.AppLog
import R.ZipExtractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Restores the app's data from a backup file (".atlbackup", a zip archive of the app's data
 * folders such as databases/ and shared_prefs/): the file of the intent's data (from the import)
 * or, without one, a file the user picks. After a confirmation its entries replace the app's
 * files; the app takes them at its next start.
 */
class RestoreActivity : AppCompatActivity() {

    private var pending: Uri? = null

    private val pick = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) finish() else confirm(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            savedInstanceState.getParcelable<Uri>("pending_uri")?.let { confirm(it) }
            return
        }
        intent.data?.let { confirm(it) } ?: pick.launch(arrayOf("*/*"))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pending?.let { outState.putParcelable("pending_uri", it) }
    }

    private fun confirm(uri: Uri) {
        pending = uri
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.restore_confirm, uri.lastPathSegment))
            .setPositiveButton(R.string.restore) { _, _ -> restore(uri) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    private fun restore(uri: Uri) {
        lifecycleScope.launch {
            val restored = withContext(Dispatchers.IO) {
                val file = File(cacheDir, "restore.atlbackup")
                try {
                    contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                    ZipExtractor.extract(file, dataDir)
                    true
                } catch (e: Exception) {
                    AppLog.logErrorTagged(e)
                    false
                } finally {
                    file.delete()
                }
            }
            Toast.makeText(this@RestoreActivity, if (restored) R.string.restartRequired else R.string.restore_failed, Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
