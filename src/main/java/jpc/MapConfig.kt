/*
 * Holds the layer, center and starting zoom for the embedded map, plus a visibility flag for the
 * zoom buttons and a fixed extra zoom allowance of 3.
 */
package jpc

import geo.GeoPoint2
import com.miberen.mapapp.TiledMapLayer

class MapConfig(
    val mapLayer: TiledMapLayer,
    val center: GeoPoint2,
    val zoom: Int
) {
    var initialZoom = 3
        private set

    var zoomControlsVisible: Boolean = false

    /**
     * Equality and hashing use only mapLayer, center and zoom, so configs differing only in
     * zoomControlsVisible or initialZoom compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MapConfig) return false

        if (mapLayer != other.mapLayer) return false
        if (center != other.center) return false
        if (zoom != other.zoom) return false

        return true
    }

    override fun hashCode(): Int {
        var result = mapLayer.hashCode()
        result = 31 * result + center.hashCode()
        result = 31 * result + zoom.hashCode()
        return result
    }

    override fun toString(): String {
        return "MapConfig(mapLayer=$mapLayer, center=$center, zoom=$zoom)"
    }
}
