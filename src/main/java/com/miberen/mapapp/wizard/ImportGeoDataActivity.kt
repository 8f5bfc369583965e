package com.miberen.mapapp.wizard

import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.export.RouteReader
import app.export.TrackBuilder
import app.routedb.PlaceDatabase
import app.routedb.RouteDatabase
import com.miberen.mapapp.AppLimits
import com.miberen.mapapp.ImportOptions
import com.miberen.mapapp.ModeChecker
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteFormats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.StringRes
import R.AppLog
import R.ErrorMessages
import R.FileUtils

/**
 * Imports the GPX, KML, KMZ or TCX file of the intent's data: its waypoints into the waypoint
 * store (as far as the free version's limit allows) and its first track as a route.
 */
class ImportGeoDataActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_geo_data)
        setTitle(R.string.import_title)
        val uri = intent.data ?: return finish()
        findViewById<TextView>(R.id.importFile).text = FileUtils.getFileName(this, uri)
        findViewById<Button>(R.id.importStart).setOnClickListener { importFile(uri) }
    }

    private fun importFile(uri: Uri) {
        val status = findViewById<TextView>(R.id.importStatus)
        val start = findViewById<Button>(R.id.importStart)
        val options = ImportOptions(findViewById<CheckBox>(R.id.importReduce).isChecked)
        val fullVersion = ModeChecker.isFullVersion(application)
        start.isEnabled = false
        status.setText(R.string.import_running)
        lifecycleScope.launch {
            var limited = false
            val result = withContext(Dispatchers.IO) {
                try {
                    val ctx = this@ImportGeoDataActivity
                    val format = RouteFormats.detectFormat(ctx, uri)
                        ?: throw IllegalArgumentException(getString(StringRes.unknownFormat))
                    val builder = TrackBuilder()
                    RouteReader.forFormat(format)?.read(ctx, builder, uri, null)
                    val places = PlaceDatabase.get(ctx)
                    var waypoints = 0
                    for (wp in builder.getWaypoints()) {
                        if (!fullVersion && places.getCount() >= AppLimits.MAX_WAYPOINTS) {
                            limited = true
                            break
                        }
                        places.addWaypoint(wp)
                        waypoints++
                    }
                    val name = FileUtils.getFileName(ctx, uri)?.substringBeforeLast('.')
                    val routes = if (builder.getTrackCount() > 0)
                        RouteDatabase.get(ctx).importRoute(ctx, format, uri, name, null, options) else null
                    getString(R.string.import_result, waypoints, routes?.size ?: 0)
                } catch (e: Exception) {
                    AppLog.logError(e)
                    ErrorMessages.getMessage(e, this@ImportGeoDataActivity)
                }
            }
            status.text = result
            start.isEnabled = true
            if (limited) ModeChecker.showLimitDialog(this@ImportGeoDataActivity)
        }
    }

    companion object {
        fun geoExtensions() = arrayOf("gpx", "kml", "kmz", "tcx")

        fun shapeExtensions() = arrayOf("geojson", "json")

        fun mapExtensions() = arrayOf("mbtiles")
    }
}
