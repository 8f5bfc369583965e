package com.miberen.mapapp

import app.listeners.MapOverlay

/**
 * Keeps the overlays (waypoints, tracks, search results, ...) of one map view.
 */
class OverlayManager(private val mapView: MapView) {

    fun addOverlay(overlay: MapOverlay) = mapView.addMapOverlay(overlay)

    fun removeOverlay(overlay: MapOverlay) = mapView.removeOverlay(overlay)
}
