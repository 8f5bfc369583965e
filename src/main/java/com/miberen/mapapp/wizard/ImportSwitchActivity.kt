package com.miberen.mapapp.wizard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.AppContext
import com.miberen.mapapp.MapInitializer
import com.miberen.mapapp.ModeChecker
import com.miberen.mapapp.RestoreActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.Layouts
import res.Strings
import R.ActivityChecks
import R.AppLog
import util.FileStore
import R.FileUtils
import registry.LayerRegistry
import java.io.File

/**
 * Analyse the `content://` [Uri] set as Intent data and start the according import activity
 * (e.g. vector/raster map layer import, or GPX/KML import).
 * The [Uri] (or, when not started from within the app, the [Uri] of a local copy of the file) is passed
 * also to the started import activity and there it should be called "getIntent.getData()"
 * to get the [Uri]. Since it's possible to reopen the [Uri] there there is no need to pass
 * the file-contents in any way.
 */
class ImportSwitchActivity : AppCompatActivity() {

    /**
     * True only when the "start_from_app" extra is set; otherwise the content is copied into the
     * import directory before being handed on.
     */
    private var startedFromApp = false

    private var importScope: CoroutineScope? = null

    override fun onDestroy() {
        importScope?.cancel()
        importScope = null
        super.onDestroy()
    }

    /**
     * Initialises the map components and then analyses the [Uri] set as intent data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // As the in-app import: without the accepted licence the start asks for it, nothing is imported.
        if (!ModeChecker.isReady(application)) {
            ModeChecker.requestSetup(this)
            return finish()
        }

        setContentView(Layouts.activity_import_switch)

        intent?.let {
            startedFromApp = it.getBooleanExtra("start_from_app", false)

            val uri = it.data
            if (uri == null) {
                showToastAndLog("Uri is null !!")
                return
            }

            val fh = AppContext.getMapAppSpecifics(this@ImportSwitchActivity)
            val tc = fh.createTileCache(application)
            // The import waits until the tile cache has initialised; the callback may arrive after
            // the activity started finishing, so its state is checked again.
            tc.initialize(application, object : MapInitializer.InitListener {

                override fun onInitResult(initResult: MapInitializer.InitResult) {
                    if (initResult.status == MapInitializer.InitResult.InitStatus.ERROR ||
                            this@ImportSwitchActivity.isFinishing || !ActivityChecks.isUsable(this@ImportSwitchActivity)) {
                        showToastAndLog("init had error")
                        return
                    }

                    launchImport(uri)
                }
            })
        }
    }

    private fun launchImport(uri: Uri) {
        val appContext = this@ImportSwitchActivity.applicationContext

        val scope = CoroutineScope(Dispatchers.Main)
        importScope = scope
        scope.launch {
            // Set inside the IO block and read after it; a null value means no local copy is made.
            var fileInfo: FileUtils.FileInfo? = null
            // Extension checks run before the content-based layer detection. A missing file info,
            // missing extension or unknown layer type all fall back to GeoItems. Matching ignores
            // case, so "TRACK.GPX" counts as gpx.
            val importType = withContext(Dispatchers.IO) {
                fileInfo = FileUtils.getFileInfo(appContext, uri)
                val info = fileInfo ?: return@withContext ImportType.GeoItems
                val ext = FileUtils.getExtensionFromName(info.name) ?: return@withContext ImportType.GeoItems
                if (ext.endsWith("gpx", true)) return@withContext ImportType.GeoItems
                if (ext.endsWith("kml", true)) return@withContext ImportType.GeoItems
                if (ext.endsWith("kmz", true)) return@withContext ImportType.GeoItems
                if (ext.endsWith("atlbackup", true)) return@withContext ImportType.BackupFile
                if (ImportGeoDataActivity.shapeExtensions().any { ext.equals(it, true) }) return@withContext ImportType.Shapes
                when (LayerRegistry.detectLayerType(appContext, uri)) {
                    LayerRegistry.LayerType.UNKNOWN -> ImportType.GeoItems
                    else -> ImportType.Map
                }
            }

            val info = fileInfo
            var storedUri: Uri? = uri
            // Only URIs from outside the app are copied; the local copy's URI replaces the
            // original as intent data.
            if (info != null && !startedFromApp) {
                // copy the content to a local file
                val file = withContext(Dispatchers.IO) {
                    val importDir = ModeChecker.getImportDir(appContext)
                    // Keeping only the last name segment drops any directory part of the reported
                    // name, so "a/b.gpx" becomes "b.gpx".
                    val targetFile = File(importDir, File(info.name).name)
                    var copiedFile: File? = null
                    try {
                        // The copy is made only if the canonical target stays directly inside the
                        // import directory.
                        if (isDirectChild(targetFile)) {
                            val input = contentResolver.openInputStream(uri)
                            if (input != null) {
                                FileUtils.copyStreamToFile(input, targetFile)
                                copiedFile = targetFile
                            }
                        }
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                    copiedFile
                }
                if (file != null) {
                    storedUri = FileStore.storeFile(appContext, file)
                }
            }

            withContext(Dispatchers.Main) {
                val intent = when (importType) {
                    ImportType.GeoItems -> Intent(appContext, ImportGeoDataActivity::class.java)
                    ImportType.Shapes -> Intent(appContext, JPCImportShapesActivity::class.java)
                    ImportType.BackupFile -> Intent(appContext, RestoreActivity::class.java).apply {
                        // The restore screen gets the original URI as an extra, while its data may
                        // be the local copy's URI.
                        putExtra("backup_file_uri", uri)
                    }
                    ImportType.Map -> Intent(appContext, AddMBTilesLayerFragmentActivity::class.java)
                }
                intent.data = storedUri
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments or links that resolve outside the parent give
     * false; a file without a parent is rejected.
     */
    private fun isDirectChild(file: File): Boolean {
        val parent = file.parentFile ?: return false
        return file.canonicalFile.parentFile == parent.canonicalFile
    }

    /**
     * The toast always shows the invalid-URI text; logTxt goes only to the log. The screen closes.
     */
    private fun showToastAndLog(logTxt: String) {
        if (ActivityChecks.isUsable(this@ImportSwitchActivity))
            Toast.makeText(this@ImportSwitchActivity, Strings.err_invalid_uri, Toast.LENGTH_LONG).show()

        AppLog.debug(logTxt)
        finish()
    }

    private enum class ImportType {
        Map, GeoItems, Shapes, BackupFile,
    }

}
