package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import projection.Projection

/**
 * A small map that shows one layer, the wizards' preview: [initMap] hands in the layer and the
 * position ([PreviewConfig]); map events go to the page that holds it ([PreviewConfig.setFragment],
 * by default the parent fragment).
 */
class TileMapPreviewFragment : Fragment() {

    private lateinit var mapView: ScreenTileMapView2
    private var initialized = false
    private var interactive = true
    private var drawing = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ScreenTileMapView2(inflater.context).also {
            mapView = it
            it.setDoDraw(drawing)
            // a map that is not interactive takes the touches without moving
            it.setOnTouchListener { _, _ -> !interactive }
        }

    fun getMapView(): ScreenTileMapView2 = mapView

    fun isMapInitialized() = initialized

    fun setInteractive(interactive: Boolean) {
        this.interactive = interactive
    }

    /** While false the map draws nothing. */
    fun setDrawing(drawing: Boolean) {
        this.drawing = drawing
        if (::mapView.isInitialized) mapView.setDoDraw(drawing)
    }

    fun widthPx(): Int = mapView.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels

    fun heightPx(): Int = mapView.height.takeIf { it > 0 } ?: (resources.displayMetrics.heightPixels / 2)

    fun refreshMapView() {
        mapView.invalidate()
    }

    /** Shows [config]'s layer at its position; a map shown before switches to it. */
    fun initMap(ctx: Context, config: PreviewConfig) {
        val callback = config.callback ?: parentFragment as? TileMapViewCallback ?: NO_CALLBACK
        if (!initialized) {
            val root = ModeChecker.getCacheDirectory(ctx).parentFile!!
            mapView.init(ctx, root, config.layer, callback, config.lat, config.lon, config.zoom)
            initialized = true
        } else {
            mapView.setTiledMapLayer(config.layer)
            mapView.centerOn(config.lat, config.lon)
            mapView.isValidZoomLevel(config.zoom)
        }
        setDrawing(true)
        mapView.invalidate()
    }

    /**
     * The layer and start position of a preview; [addMarker], [translatable] and [scalable] as
     * the wizards ask for them.
     */
    class PreviewConfig(
        val layer: TiledMapLayer, val lat: Double, val lon: Double, val zoom: Int,
        val addMarker: Boolean, val translatable: Boolean, val scalable: Boolean
    ) {
        var callback: TileMapViewCallback? = null
            private set

        /** The page that gets the map's events. */
        fun setFragment(callback: TileMapViewCallback) {
            this.callback = callback
        }
    }

    companion object {
        /** A callback that takes no map events. */
        val NO_CALLBACK = object : TileMapViewCallback {
            override fun onLongPress(event: MotionEvent) {}
            override fun onOverzoom(overzoomFactor: Float) {}
            override fun onZoomLevelChanged(newZoomLevel: Int) {}
            override fun onProjectionChanged(newProjection: Projection) {}
            override fun onTouch(e: MotionEvent): Boolean = false
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean = false
            override fun onViewChanged(view: MapView) {}
            override fun onHeadingChanged(heading: Float) {}
            override fun onDrag(x: Float, y: Float): Boolean = false
        }
    }
}
