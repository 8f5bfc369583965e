package jpc

/**
 * Zoom level of a preview map and whether its zoom buttons may step further.
 */
class ZoomState(var zoomLevel: Int, val zoomInEnabled: Boolean, val zoomOutEnabled: Boolean) {
    companion object {
        fun fromMapConfig(mc: MapConfig) = ZoomState(mc.zoom, true, true)
    }
}
