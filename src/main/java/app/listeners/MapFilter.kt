package app.listeners

import com.miberen.mapapp.MapView

/**
 * Decides whether a [MapOverlay] is drawn on a map view.
 */
fun interface MapFilter {
    fun accept(mapView: MapView): Boolean
}
