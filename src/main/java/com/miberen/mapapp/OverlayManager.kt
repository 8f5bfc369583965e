package com.miberen.mapapp

import android.content.Context
import android.view.View
import app.listeners.MapOverlay

/**
 * Keeps the overlays (waypoints, tracks, search results, ...) of one map view; the overlays the
 * app's parts look up have an id (2 the waypoints, 28 the search results).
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
