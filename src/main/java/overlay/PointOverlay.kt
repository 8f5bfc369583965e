package overlay

import android.content.Context
import feature.Feature
import geo.GeoPoint
import geo.GeoPoint2
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single point with the area of [radius] metres around it: the corridor of a route part of one
 * point (app.routing.RouteOverlayFactory).
 */
class PointOverlay(ctx: Context, id: Long, p: GeoPoint, val radius: Double) :
    Feature(id, ctx.resources.displayMetrics.density) {

    private val point = GeoPoint().copyFrom(p)

    override fun location(): GeoPoint2 = point

    override fun coordinates(): List<GeoPoint2> = listOf(point)

    override fun geometryJson(): JSONObject =
        JSONObject().put("type", "Point").put("coordinates", JSONArray().put(point.longitude).put(point.latitude))
}
