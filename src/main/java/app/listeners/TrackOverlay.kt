package app.listeners

import geo.GeoPoint2
import geo.ScreenPoint
import com.miberen.mapapp.MapView
import res.ColorResIds
import res.DimenRes
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.view.MotionEvent
import app.routedb.TrackManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.hypot
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.miberen.mapapp.LineWidthPrefs

/**
 * Draws tracks as dots joined by lines: the stored tracks shown on the map (by id, see [addTracks])
 * and the points of [setPoints] (the track being recorded). A touch near a stored track selects it
 * ([isTrackTouched], [getTouchedTrackId]).
 */
class TrackOverlay(ctx: Context) : MapOverlay() {

    private var points: List<GeoPoint2>? = null
    private val appContext = ctx.applicationContext
    private val tracks = LinkedHashMap<Long, List<GeoPoint2>>()
    /** The screen positions (x, y, x, y, ...) of each stored track at the last draw. */
    private val onScreen = HashMap<Long, FloatArray>()
    private var touchedTrackId = -1L
    private val touchRadius = ctx.resources.displayMetrics.density * 16
    private val linePaint: Paint
    private val dotPaint: Paint
    private val dotRadius: Float
    /**
     * These two points are reused on every draw. previousPoint keeps the projection of the point
     * before the current one.
     */
    private val previousPoint: ScreenPoint
    private val currentPoint: ScreenPoint

    init {
        linePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
        }
        dotPaint = Paint().apply {
            color = ContextCompat.getColor(ctx, ColorResIds.trackPoint)
        }
        dotRadius = ctx.resources.getDimension(DimenRes.pointRadius)
        previousPoint = ScreenPoint()
        currentPoint = ScreenPoint()
    }

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?) {
        linePaint.color = getTrackColor(-1L)
        linePaint.strokeWidth = LineWidthPrefs.getLineWidth(appContext, PreferenceManager.getDefaultSharedPreferences(appContext))
        synchronized(tracks) {
            for ((id, track) in tracks) onScreen[id] = FloatArray(track.size * 2).also { drawPoints(c, mapView, track, it) }
        }
        drawPoints(c, mapView, points, null)
    }

    private fun drawPoints(c: Canvas, mapView: MapView, points: List<GeoPoint2>?, xy: FloatArray?) {
        // A null or empty list draws nothing.
        if (points.isNullOrEmpty()) return

        for ((idx, point) in points!!.withIndex()) {
            mapView.projectMapCenter(point, currentPoint)
            c.drawCircle(currentPoint.x, currentPoint.y, dotRadius, dotPaint)
            // The segment is drawn only from the second point on, before previousPoint is
            // overwritten with the current projection.
            if (idx > 0) c.drawLine(previousPoint.x, previousPoint.y, currentPoint.x, currentPoint.y, linePaint)
            previousPoint.set(currentPoint)
            xy?.set(2 * idx, currentPoint.x)
            xy?.set(2 * idx + 1, currentPoint.y)
        }
    }

    fun setPoints(points: List<GeoPoint2>?) {
        this.points = points
    }

    /**
     * Shows the stored tracks [ids] (read from the [TrackManager]); [onLoaded] runs when they are in.
     */
    fun addTracks(ids: LongArray, onLoaded: Runnable?) {
        CoroutineScope(Dispatchers.Main).launch {
            val loaded = withContext(Dispatchers.IO) { ids.associateWith { TrackManager.get(appContext).getTrackPoints(it) } }
            synchronized(tracks) { tracks.putAll(loaded) }
            onLoaded?.run()
        }
    }

    fun removeTracks(ids: LongArray) = synchronized(tracks) {
        ids.forEach {
            tracks.remove(it)
            onScreen.remove(it)
        }
    }

    fun getTrackIds(): LongArray = synchronized(tracks) { tracks.keys.toLongArray() }

    /** The colour the tracks are drawn in, from the track style settings. */
    @Suppress("UNUSED_PARAMETER")
    fun getTrackColor(id: Long): Int = PreferenceManager.getDefaultSharedPreferences(appContext)
        .getInt("pref_track_style_color", ContextCompat.getColor(appContext, ColorResIds.trackLine))

    /**
     * True when [e] is near a line of a shown track; that track is then [getTouchedTrackId].
     */
    fun isTrackTouched(e: MotionEvent): Boolean = synchronized(tracks) {
        touchedTrackId = touchedLine(onScreen, e.x, e.y, touchRadius)
        touchedTrackId != -1L
    }

    fun getTouchedTrackId(): Long = touchedTrackId
}

/**
 * The id of the first line of [onScreen] (its screen positions x, y, x, y, ... by id) that passes
 * within [radius] of ([x], [y]), else -1.
 */
internal fun touchedLine(onScreen: Map<Long, FloatArray>, x: Float, y: Float, radius: Float): Long =
    onScreen.entries.firstOrNull { (_, xy) ->
        val n = xy.size / 2
        (0 until n).any { i ->
            val j = minOf(i + 1, n - 1)
            segmentDistance(x, y, xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1]) <= radius
        }
    }?.key ?: -1L

private fun segmentDistance(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
    val dx = bx - ax
    val dy = by - ay
    val len = dx * dx + dy * dy
    val t = if (len == 0f) 0f else (((px - ax) * dx + (py - ay) * dy) / len).coerceIn(0f, 1f)
    return hypot(px - ax - t * dx, py - ay - t * dy)
}
