package com.miberen.mapapp.shapes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.detail.CacheHolder
import app.listeners.GeoDataOverlay
import com.miberen.mapapp.AtlTileCacheInfo
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ModeChecker
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapViewCallback
import projection.Projection
import R.GeoUtils

/**
 * Map of the shape being edited ([CacheHolder]) over the base layer. A tap on a feature selects it
 * in the host [EditGDObjectStylePropertiesWithMapActivity].
 */
class ShapeMapFragment : Fragment(), TileMapViewCallback {

    private lateinit var mapView: ScreenTileMapView2
    private lateinit var overlay: GeoDataOverlay

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val fc = CacheHolder.get(ctx).mgr
        overlay = GeoDataOverlay(ctx).apply { fc?.let { setData(it) } }
        mapView = ScreenTileMapView2(ctx)
        val bbox = fc?.boundingBox()
        val center = bbox?.center()
        val size = ctx.resources.displayMetrics.widthPixels
        mapView.init(
            ctx, ModeChecker.getCacheDirectory(ctx), AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo(), this,
            center?.latitude ?: 0.0, center?.longitude ?: 0.0, bbox?.let { GeoUtils.findZoomLevel(it, size, size) } ?: 2
        )
        mapView.addOverlay(overlay)
        return mapView
    }

    /** Draws the map again, e.g. after a style change. */
    fun redraw() {
        mapView.redraw()
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        val target = overlay.findTargetAt(e.x, e.y) ?: return false
        overlay.setSelectedId(target.id)
        (activity as? EditGDObjectStylePropertiesWithMapActivity)?.select(target.id)
        redraw()
        return true
    }

    override fun onViewChanged(view: MapView) {}
    override fun onLongPress(event: MotionEvent) {}
    override fun onDrag(x: Float, y: Float) = false
    override fun onZoomLevelChanged(newZoomLevel: Int) {}
    override fun onProjectionChanged(newProjection: Projection) {}
    override fun onOverzoom(overzoomFactor: Float) {}
    override fun onHeadingChanged(heading: Float) {}
    override fun onTouch(e: MotionEvent) = false
}
