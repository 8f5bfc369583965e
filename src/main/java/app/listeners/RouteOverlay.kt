package app.listeners

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.routedb.RouteDatabase
import app.routing.RouteOverlayFactory
import com.miberen.mapapp.LineWidthPrefs
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R
import feature.Feature
import feature.drawFeature
import geo.BoundingBox
import geo.GeoPoint
import geo.ScreenPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import overlay.PointOverlay

/**
 * Draws the stored routes shown on the map ([addRoutes]) as lines in the route colour
 * ("pref_route_style_color"), the selected one ([selectedRouteId]) inside its corridor
 * ([RouteOverlayFactory.createOverlay]). A touch near a route selects it ([isRouteTouched],
 * [getTouchedRouteId]).
 */
class RouteOverlay(ctx: Context) : MapOverlay() {

    private val appContext = ctx.applicationContext
    private val routes = LinkedHashMap<Long, ArrayList<GeoPoint>>()
    /** The screen positions (x, y, x, y, ...) of each route at the last draw. */
    private val onScreen = HashMap<Long, FloatArray>()
    private val corridorFactory = RouteOverlayFactory(appContext)
    private var corridor: Feature? = null
    private var touchedRouteId = -1L
    private val touchRadius = ctx.resources.displayMetrics.density * 16
    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
    }
    private val path = Path()
    private val point = ScreenPoint()
    private val box = BoundingBox()

    /** The route drawn inside its corridor, -1 for none. */
    var selectedRouteId = -1L
        set(value) {
            field = value
            corridor = synchronized(routes) { routes[value] }?.takeIf { it.isNotEmpty() }?.let { points ->
                corridorFactory.createOverlay(points, 0, points.size - 1).apply {
                    strokeColor = colorFor(value)
                    fillColor = strokeColor
                    fillOpacity = 0.3f
                    strokeWidth = 1f
                }
            }
        }

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?) {
        when (val area = corridor) {
            is PointOverlay -> mapView.projectMapCenter(area.location(), point)?.let {
                paint.color = area.strokeColor
                c.drawCircle(it.x, it.y, (area.radius / mapView.getMetersPerPixel()).toFloat(), paint)
            }
            null -> {}
            else -> area.drawFeature(c, mapView, mapView.getVisibleBoundingBox(box), path)
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
        paint.strokeWidth = LineWidthPrefs.getLineWidth(appContext, prefs)
        synchronized(routes) {
            for ((id, points) in routes) {
                val xy = FloatArray(points.size * 2)
                path.rewind()
                points.forEachIndexed { i, p ->
                    mapView.projectMapCenter(p, point)
                    if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
                    xy[2 * i] = point.x
                    xy[2 * i + 1] = point.y
                }
                paint.color = colorFor(id)
                c.drawPath(path, paint)
                onScreen[id] = xy
            }
        }
    }

    /**
     * Shows the stored routes [ids] (their contour, else their points, read from the
     * [RouteDatabase]); [onLoaded] runs when they are in.
     */
    fun addRoutes(ids: LongArray, onLoaded: Runnable?) {
        CoroutineScope(Dispatchers.Main).launch {
            val loaded = withContext(Dispatchers.IO) {
                val db = RouteDatabase.get(appContext)
                ids.associateWith { db.getContourPoints(it) ?: db.getRoutePoints(it) ?: ArrayList() }
            }
            synchronized(routes) { routes.putAll(loaded) }
            onLoaded?.run()
        }
    }

    /** Shows [points] as the route [id] inside its corridor, e.g. a calculated route not stored yet. */
    fun showRoute(id: Long, points: ArrayList<GeoPoint>) {
        synchronized(routes) { routes[id] = points }
        selectedRouteId = id
    }

    fun removeRoutes(ids: List<Long>) {
        synchronized(routes) {
            ids.forEach {
                routes.remove(it)
                onScreen.remove(it)
            }
        }
        if (selectedRouteId in ids) selectedRouteId = -1L
    }

    fun getRouteIds(): LongArray = synchronized(routes) { routes.keys.toLongArray() }

    /** The colour the routes are drawn in. */
    @Suppress("UNUSED_PARAMETER")
    fun colorFor(id: Long): Int = PreferenceManager.getDefaultSharedPreferences(appContext)
        .getInt("pref_route_style_color", ContextCompat.getColor(appContext, R.color.routeLine))

    /**
     * True when [e] is near a line of a shown route; that route is then [getTouchedRouteId] and
     * the selected one.
     */
    fun isRouteTouched(e: MotionEvent): Boolean = synchronized(routes) {
        touchedRouteId = touchedLine(onScreen, e.x, e.y, touchRadius)
        if (touchedRouteId != -1L) selectedRouteId = touchedRouteId
        touchedRouteId != -1L
    }

    fun getTouchedRouteId(): Long = touchedRouteId
}
