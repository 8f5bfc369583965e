/*
 * Builds map features for a stretch of route points. A single point becomes a point overlay, and a
 * longer stretch becomes a polygon that outlines both sides of the path. Each point is offset
 * along the perpendicular to its local bearing; one side is collected forward and the other is
 * appended in reverse, so the outline closes. The companion holds an id counter shared by every
 * feature, along with helpers for the route-request count, provider filtering and resource flags.
 */
package app.routing

import android.app.Application
import android.content.Context
import com.miberen.mapapp.AppContext
import com.miberen.mapapp.IntegerRes
import com.miberen.mapapp.LayoutBoolRes
import com.miberen.mapapp.StringArrayRes
import geo.GeoPoint
import R.DistanceCalculator
import R.GeoUtils
import R.OffsetCalculator
import feature.DefaultFeatureFactory
import feature.Feature
import overlay.PointOverlay
import feature.Polygon
import routeprovider.LayerRegistry
import routeprovider.TileRetrieveTask
import java.util.Locale
import kotlin.math.min

class RouteOverlayFactory(private val ctx: Context) {

    private val segmentCalc = DistanceCalculator.VincentyCalculator()
    private val pointProjector = OffsetCalculator()

    /**
     * Covers indices start through end inclusive, and start == end takes the single-point branch.
     */
    fun createOverlay(points: ArrayList<GeoPoint>, start: Int, end: Int): Feature {
        return if (start == end) {
            //if there is only one point then use a GeoPoint overlay
            PointOverlay(ctx, nextId(), points[start], 15.0)
        } else {
            val overlayModel = ArrayList<GeoPoint>()
            val overlayModelInverse = ArrayList<GeoPoint>()
            val o = Polygon(nextId(), DefaultFeatureFactory(ctx))

            for (i in start..end) {
                val pCurrent = points[i]
                // At either end the missing neighbour is the point itself, which the identity
                // checks below detect so the one real bearing is used.
                val pNext = if (i < end) points[i + 1] else pCurrent
                val pPrev = if (i > start) points[i - 1] else pCurrent

                val inversePrev = segmentCalc.computeInverseBetween(pPrev, pCurrent)
                val inverseNext = segmentCalc.computeInverseBetween(pCurrent, pNext)

                // perpendicular to the mean of the incoming and outgoing bearings; an end point
                // has only one of them
                val bearingIn = if (pPrev === pCurrent) inverseNext.initialBearing else inversePrev.finalBearing
                val bearingOut = if (pNext === pCurrent) bearingIn else inverseNext.initialBearing
                // The mean goes half the signed turn from the incoming bearing, so 350 and 10
                // give 0, and 0 + 90 = 90 is the perpendicular.
                val bearing = bearingIn + ((bearingOut - bearingIn + 540.0) % 360.0 - 180.0) / 2.0 + 90

                // The pair's first point goes to one side's list and the second to the other's.
                val items = pointProjector.perpendicularPoints(
                    pCurrent, 15.0, bearing
                )

                overlayModel.add(items.first)
                overlayModelInverse.add(items.second)
            }

            // one side forward, the other side backward to close the outline
            overlayModelInverse.reverse()
            // For n input points the finished outline has 2n vertices, running out along one side
            // and back along the other.
            overlayModel.addAll(overlayModelInverse)

            for (p in overlayModel) {
                o.addPoint(p)
            }

            o
        }
    }

    companion object {

        /**
         * Returns 1 when there are more points than maxPoints allows. Otherwise it returns the
         * smaller of the registry and resource limits, forced down to 1 when the path length in
         * metres reaches maxDistanceKm times 1000.
         */
        fun getRequestCount(
            ctx: Context,
            routeRequester: LayerRegistry,
            routeDefPoints: List<GeoPoint>,
        ): Int {
            if (routeDefPoints.size > routeRequester.maxPoints()) {
                return 1
            }
            var maxRouteRequests = min(
                routeRequester.maxRequests(),
                ctx.resources.getInteger(IntegerRes.maxRouteRequests)
            )

            // A maxDistanceKm of -1 skips the distance check entirely.
            if (routeRequester.maxDistanceKm() != -1 && maxRouteRequests != 1 &&
                GeoUtils.pathLength(routeDefPoints) >= routeRequester.maxDistanceKm() * 1000
            ) {
                maxRouteRequests = 1
            }
            return maxRouteRequests
        }

        private var nextId: Long = 0
        /**
         * Returns the current value and then increments it, so ids start at 0.
         */
        fun nextId(): Long {
            val ret = nextId
            nextId++
            return ret
        }

        /**
         * Asks the registry for providers matching the default locale's language code, then drops
         * any whose tile source name appears in the ignoredProviders array.
         */
        fun getSupportedItems(ctx: Context, routeRequester: LayerRegistry): List<TileRetrieveTask> {
            val l = Locale.getDefault().language
            val supportedItems = routeRequester.routeProviders(ctx, l)
            val ignoredItems =
                ctx.resources.getStringArray(StringArrayRes.ignoredProviders)
            return supportedItems.filter {
                !ignoredItems.contains(it.tileSource.name)
            }
        }

        fun isFeatureEnabled(app: Application): Boolean {
            val ctx = app.applicationContext
            val mapInitializer = AppContext.from(ctx).mapInitializer(app)
            // Delegates to the map initializer from AppContext, passing the fixed value 32768.
            return mapInitializer.isFeatureEnabled(ctx, 32768)
        }

        fun isDualPane(ctx: Context): Boolean {
            return ctx.resources.getBoolean(LayoutBoolRes.dualPane)
        }
    }
}
