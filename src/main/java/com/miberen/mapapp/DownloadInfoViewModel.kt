/*
 * Starts or reloads a tile download described by the launching intent, doing storage and network
 * work on the IO dispatcher and calling back on the main thread. handleStartIntent either copies a
 * passed download record into a new stored download through enqueueDownload, or looks up an
 * existing one by id; both paths then load the stored record with findDownloadInfo. That lookup
 * also sets layer, so callers can read it once the callback has run. Bounding-box downloads are
 * named by reverse geocoding the area's center, falling back to formatted coordinates.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import db.DownloadInfoStore
import app.routedb.RouteDatabase
import app.routedb.TrackManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import geo.BoundingBox
import geo.GeoPoint
import org.json.JSONObject
import search.NominatimReverseGeocoder
import R.Downloader
import R.AppLog

class DownloadInfoViewModel : ViewModel() {

    /**
     * Tiled layer of the last download found or enqueued; it keeps its old value when a lookup
     * finds no record.
     */
    var layer: TiledMapLayer? = null
        private set

    private var downloadInfo: DownloadInfoStore.DownloadInfo? = null

    private val httpClient = Downloader()

    private fun findDownloadInfo(ctx: Context, id: Long): DownloadInfoStore.DownloadInfo? {
        val storage = DownloadInfoStore.get(ctx)
        return storage.getDownloadInfo(id)?.also {
            layer = storage.getTiledMapLayer(ctx, it)
        }
    }

    private fun reverseGeocode(ctx: Context, geoPoint: GeoPoint): String? {
        return try {
            val nominatimGeocoder = NominatimReverseGeocoder(ctx)
            val reverseUrl = nominatimGeocoder.buildReverseUrl(geoPoint.latitude, geoPoint.longitude)
            // A null response text, or any exception such as a reply without an "address" object,
            // yields null after the error is logged.
            httpClient.fetchText(reverseUrl).text?.let { rs: String ->
                val addr = JSONObject(rs).getJSONObject("address")
                NominatimReverseGeocoder.joinAddressParts(addr, "county", "state", "country", "continent")
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            null
        }
    }

    private fun describeLocation(ctx: Context, area: BoundingBox): String {
        val geoPoint = area.center()
        // When geocoding gives nothing, the center is formatted with the user's default coordinate
        // format instead.
        return reverseGeocode(ctx, geoPoint) ?: let {
            val cf = CoordFormatFactory.fromDefaultPreferences(ctx)
            cf.format(geoPoint)
        }
    }

    private fun enqueueDownload(ctx: Context, blDlInfo: DownloadInfoStore.DownloadInfo): Long {
        val dlInfoStore = DownloadInfoStore.get(ctx)
        // A record without a mode is treated as "bbox"; -1 is returned for a missing layer, area,
        // referenced track or route, or an unknown mode, otherwise the value from addDownloadInfo,
        // which the caller uses as the new id.
        val mode = blDlInfo.mode ?: "bbox"
        val layer = dlInfoStore.getTiledMapLayer(ctx, blDlInfo) ?: return -1
        this.layer = layer
        val area = blDlInfo.area ?: return -1

        return when (mode) {
            "track" -> {
                val track = TrackManager.get(ctx).getTrackInfo(blDlInfo.refId) ?: return -1
                dlInfoStore.addDownloadInfo(
                    ctx, "track", track.name, null, layer, area, zoomLevels = blDlInfo.zoomLevels,
                    maxThreads = blDlInfo.maxThreads, minZoomToStartWith = blDlInfo.minZoomToStartWith, refId = blDlInfo.refId
                )
            }
            "route" -> {
                val route = RouteDatabase.get(ctx).getRouteInfo(blDlInfo.refId) ?: return -1
                dlInfoStore.addDownloadInfo(
                    ctx, "route", route.name, null, layer, area, zoomLevels = blDlInfo.zoomLevels,
                    maxThreads = blDlInfo.maxThreads, minZoomToStartWith = blDlInfo.minZoomToStartWith, refId = blDlInfo.refId
                )
            }
            "bbox" -> {
                val locationName = describeLocation(ctx, area)
                dlInfoStore.addDownloadInfo(
                    ctx, "bbox", locationName, null, layer, area,
                    zoomLevels = blDlInfo.zoomLevels, maxThreads = blDlInfo.maxThreads, minZoomToStartWith = blDlInfo.minZoomToStartWith
                )
            }
            else -> -1
        }
    }

    fun handleStartIntent(
        act: Activity,
        intent : Intent,
        cb: (DownloadInfoStore.DownloadInfo?, DownloadInfoStore.DownloadInfo?) -> Unit
    ) {
        downloadInfo = intent.getParcelableExtra("toStart_blDlInfo")
        val id = intent.getLongExtra("toRestart_blDlInfoId", -1)
        val ctx = act.applicationContext

        downloadInfo?.let {
            // Removing the extra keeps a later call with the same intent from enqueuing the
            // download a second time.
            intent.removeExtra("toStart_blDlInfo")
            CoroutineScope(Dispatchers.Main).launch {
                val dlInfo = withContext(Dispatchers.IO) {
                    val enqueuedId = enqueueDownload(ctx, it)
                    findDownloadInfo(ctx, enqueuedId)
                }
                // The first callback argument is the newly enqueued download and the second the
                // restarted one; both are null only when the intent carries neither extra, and
                // then cb runs synchronously.
                cb(dlInfo, null)
            }
        } ?: run {
            if (id != -1L) {
                CoroutineScope(Dispatchers.Main).launch {
                    val dlInfo = withContext(Dispatchers.IO) {
                        findDownloadInfo(ctx, id)
                    }
                    cb(null, dlInfo)
                }
            } else cb(null, null)
        }
    }
}
