package actions

import android.app.Activity
import geo.BoundingBox
import com.miberen.mapapp.MapView

/**
 * Shows [bounds] on a map view: centers it on the bounds and picks the highest zoom level at
 * which they fit into the view.
 */
class ZoomToBoundsAction(private val activity: Activity, private val bounds: BoundingBox) {

    fun execute(mapView: MapView) {
        activity.runOnUiThread {
            val center = bounds.center()
            mapView.centerOn(center.latitude, center.longitude)
            val zoom = mapView.countTilesIn(bounds)
            if (zoom >= 0) mapView.isValidZoomLevel(zoom)
            mapView.invalidate()
        }
    }
}
