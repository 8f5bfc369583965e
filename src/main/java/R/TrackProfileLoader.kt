/*
 * Reads a stored track's info and points, thins the points, optionally reverses them and saves
 * them as a titled route bundle, then hands the value returned by saveRouteBundle to the callback.
 * The coroutine starts on Dispatchers.Main, while reading, reducing and saving run inside
 * withContext(Dispatchers.IO).
 */
package R

import app.routedb.RouteDatabase
import app.routedb.TrackManager
import geo.BoundingBox
import geo.GeoPoint
import model.RouteBundle
import model.RouteInfo
import model.TrackPoint
import android.content.Context
import com.miberen.mapapp.ResourceIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.StringRes

/**
 * Helper to load track points and save.
 */
object TrackProfileLoader {
    fun load(
        ctx: Context,
        id: Long,
        reverse: Boolean,
        cb: (Long) -> Unit
    ) {
        val tm = TrackManager.get(ctx)

        CoroutineScope(Dispatchers.Main).launch {
            val routeDb = RouteDatabase.get(ctx)

            val chartData = withContext(Dispatchers.IO) {
                val waypoint = tm.getTrackInfo(id)
                val points = tm.getTrackPoints(id)
                // A track without points yet makes no route, and the callback is not called.
                if (points.isEmpty()) return@withContext null
                val simplifiedPoints =
                    PointReducer(PointReducer.ReductionStrategy.DistanceStrategy(), TrackPoint(0.0, 0.0))
                        .reduce(2.5f, points)
                // Reversal comes after reduction, so it works on the already thinned list.
                if (reverse) simplifiedPoints.reverse()

                val titleStrBuilder = StringBuilder(
                    ctx.getString(if (reverse) ResourceIds.titleReversed else StringRes.title)
                )
                // The track's name is added only when it is non-blank; a null track info gives a
                // title without a name.
                val name = waypoint?.name
                if (!name.isNullOrBlank()) titleStrBuilder.append(" '$name'")

                val chartTitle = RouteInfo(-1L, titleStrBuilder.toString())
                val geoPoints: List<GeoPoint> = simplifiedPoints
                val chartAxis = BoundingBox.fromPoints(geoPoints)
                // The two-element list holds the start and end points, taken after any reversal.
                val chartData = RouteBundle(
                    chartTitle,
                    chartAxis,
                    listOf(geoPoints.first(), geoPoints.last()),
                    geoPoints
                )

                routeDb.saveRouteBundle(chartData)
            }
            // The callback runs back on the main dispatcher.
            if (chartData != null) cb(chartData)
        }
    }
}
