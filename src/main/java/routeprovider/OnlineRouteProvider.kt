package routeprovider

import android.content.Context
import R.Downloader
import geo.BoundingBox
import geo.GeoPoint
import model.RouteBundle
import model.RouteInfo
import navigation.RoutingProviders
import org.json.JSONObject
import java.net.URLEncoder

/**
 * The app's online routing client: it sends the definition points to the routing service
 * ([ROUTE_URL], through [Downloader]) and reads back the route's points, its length in metres and
 * its time in ms.
 */
object OnlineRouteProvider : RoutingProviders.Provider {

    const val ROUTE_URL = "https://api.exampleapp.example/route"

    /** The name the routes table keeps in its provider column. */
    private const val NAME = "online"

    override fun isOfflineCapable() = false

    override fun maxPoints() = 50

    override fun maxRequests() = 5

    override fun maxDistanceKm() = -1

    override fun routeProviders(ctx: Context, language: String) = listOf(TileRetrieveTask(TileRetrieveTask.Source("car")))

    override fun calculate(ctx: Context, points: List<GeoPoint>, profile: String): RouteBundle? {
        val query = points.joinToString(";") { "${it.latitude},${it.longitude}" }
        val text = Downloader().fetchText("$ROUTE_URL?profile=$profile&points=" + URLEncoder.encode(query, "UTF-8")).text ?: return null
        val json = JSONObject(text)
        val line = json.getJSONArray("points")
        val contour = (0 until line.length()).map { i -> line.getJSONArray(i).let { GeoPoint(it.getDouble(0), it.getDouble(1)) } }
        val info = RouteInfo(-1L, null).apply {
            distance = json.getDouble("distance")
            routeTime = json.getLong("time")
            provider = NAME
            this.profile = profile
        }
        return RouteBundle(info, BoundingBox.fromPoints(contour), points, contour)
    }
}
