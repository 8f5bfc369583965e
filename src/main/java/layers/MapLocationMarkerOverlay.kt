package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import app.listeners.CirclePaints
import app.listeners.MapOverlay
import com.miberen.mapapp.MapView
import geo.GeoPoint
import geo.ScreenPoint

/**
 * Marks the point a long press on the map chose with a ring ([CirclePaints]); none while the
 * marker is null.
 */
class MapLocationMarkerOverlay(ctx: Context) : MapOverlay() {

    private val paints = CirclePaints(ctx)
    private val screenPoint = ScreenPoint()
    private var marker: GeoPoint? = null

    fun setMarker(point: GeoPoint?) {
        marker = point?.let { GeoPoint().copyFrom(it) }
    }

    override fun drawContent(canvas: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val point = marker ?: return
        mapView.projectMapCenter(point, screenPoint)
        paints.drawMarker(canvas, screenPoint.x, screenPoint.y, false)
    }
}
