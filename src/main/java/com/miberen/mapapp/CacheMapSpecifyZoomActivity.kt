package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import app.routedb.RouteDatabase
import app.routedb.TrackManager
import cache.CacheMapType
import com.miberen.mapapp.ui.NumberEditView
import db.DownloadInfoStore
import geo.BoundingBox
import geo.GeoPoint2

/**
 * Caches the map along a track or route ("cacheMapType", "trackOrRouteId") on the base layer
 * "tcId": the user chooses the zoom levels (up to "zoomStart", the layer's highest), then the
 * download starts (BulkDownloadProgressFragmentActivity).
 */
class CacheMapSpecifyZoomActivity : BaseMapActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cache_map_zoom)
        val type = CacheMapType.entries[intent.getIntExtra("cacheMapType", 0)]
        val refId = intent.getLongExtra("trackOrRouteId", -1)
        val maxZoom = intent.getIntExtra("zoomStart", TileMapActivity.DEFAULT_ZOOM)
        val points: List<GeoPoint2> = when (type) {
            CacheMapType.Track -> TrackManager.get(this).getTrackPoints(refId)
            CacheMapType.Route -> RouteDatabase.get(this).getRoutePoints(refId).orEmpty()
        }
        val area = BoundingBox.fromPoints(points)
        val from = findViewById<NumberEditView>(R.id.zoomFromInput).apply { minVal = 0; maxVal = maxZoom; value = (maxZoom - 2).coerceAtLeast(0) }
        val to = findViewById<NumberEditView>(R.id.zoomToInput).apply { minVal = 0; maxVal = maxZoom; value = maxZoom }
        findViewById<TextView>(R.id.tvCacheMapInfo).text = getString(R.string.cache_map_info, points.size)
        findViewById<TextView>(R.id.btStartCaching).setOnClickListener {
            val zooms = (minOf(from.value, to.value)..maxOf(from.value, to.value)).toList().toIntArray()
            val info = DownloadInfoStore.DownloadInfo(type.name.lowercase(), area, intent.getLongExtra("tcId", -1), zooms, refId = refId)
            startActivity(Intent(this, BulkDownloadProgressFragmentActivity::class.java).putExtra("toStart_blDlInfo", info))
            finish()
        }
    }
}
