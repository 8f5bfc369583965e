package com.miberen.mapapp

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import app.listeners.LocationOverlay
import app.listeners.MapOverlay
import app.listeners.RouteOverlay
import app.listeners.TrackOverlay
import app.map.layers.SearchResultsOverlay
import mapedit.TrimBoxOverlay

/**
 * Keeps the overlays (waypoints, tracks, search results, ...) of one map view; the overlays the
 * app's parts look up have an id (1 my location, 2 the waypoints, 3 the tracks, 10 the routes, 12 the trim box, 28 the search results).
 */
class OverlayManager(private val mapView: MapView) {

    private val overlays = HashMap<Int, MapOverlay>()

    fun addOverlay(overlay: MapOverlay) = mapView.addMapOverlay(overlay)

    fun removeOverlay(overlay: MapOverlay) = mapView.removeOverlay(overlay)

    /** Adds [overlay] under [id] in place of the one there. */
    fun setOverlay(id: Int, overlay: MapOverlay) {
        overlays.put(id, overlay)?.let { removeOverlay(it) }
        addOverlay(overlay)
    }

    fun getOverlay(id: Int): MapOverlay? = overlays[id]

    fun hasOverlay(id: Int) = overlays.containsKey(id)

    /** The tracks on the map (id 3), made on first use. */
    fun getTrackOverlay(): TrackOverlay =
        getOverlay(3) as? TrackOverlay ?: TrackOverlay((mapView as View).context).also { setOverlay(3, it) }

    /** The routes on the map (id 10), made on first use. */
    fun getRouteOverlay(): RouteOverlay =
        getOverlay(10) as? RouteOverlay ?: RouteOverlay((mapView as View).context).also { setOverlay(10, it) }

    /** The device's location on the map (id 1), made on first use. */
    fun getMyLocationOverlay(): LocationOverlay = getOverlay(1) as? LocationOverlay ?: (mapView as View).context.let { ctx ->
        val dp = ctx.resources.displayMetrics.density
        LocationOverlay(ctx, ContextCompat.getColor(ctx, R.color.my_location), 6 * dp, 200 * dp,
            ctx.getString(R.string.altitude), ctx.getString(R.string.distance), ctx.getString(R.string.bearing))
    }.also { setOverlay(1, it) }

    /** The search results on the map (id 28), made on first use. */
    fun getSearchResultsOverlay(): SearchResultsOverlay =
        getOverlay(28) as? SearchResultsOverlay ?: SearchResultsOverlay((mapView as View).context).also { setOverlay(28, it) }

    /** The trim box while its mode runs (id 12, [mapedit.TrimBoxActionModeCallback]), else null. */
    fun getTrimBoxOverlay(): TrimBoxOverlay? = getOverlay(12) as? TrimBoxOverlay

    /** True when the overlay [id] is on the map and visible. */
    fun isLayerVisible(id: Int) = getOverlay(id)?.isVisible == true

    /**
     * Lets the map zoom in up to [zoom]: beyond the base layer's deepest level by over-zooming it.
     */
    fun setMaxZoom(zoom: Int) {
        (mapView as? ScreenTileMapView2)?.setFeatures(16, zoom > (mapView.tiledMapLayer?.maxZoomLevel ?: zoom))
    }

    fun removeOverlay(id: Int) {
        overlays.remove(id)?.let { removeOverlay(it) }
    }
    /** The overlays of the map and of its view, as the layer chooser lists them. */
    fun getOverlays(): List<MapOverlay> = (mapView.mapOverlays + mapView.viewOverlays).filterIsInstance<MapOverlay>()

    fun setOverlayVisible(overlay: MapOverlay, visible: Boolean) {
        overlay.isVisible = visible
        (mapView as? View)?.invalidate()
    }

    fun getOverlayName(ctx: Context, overlay: MapOverlay): String = overlay.getLabel(ctx) ?: overlay.javaClass.simpleName
}
