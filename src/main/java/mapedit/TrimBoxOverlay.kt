package mapedit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import app.listeners.MapOverlay
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R
import geo.BoundingBox
import geo.GeoPoint
import geo.ScreenPoint
import res.DimenRes
import kotlin.math.abs
import kotlin.math.min

/**
 * The trim box on the map ([TrimBoxActionModeCallback]): draws [box] as a frame, and a drag that
 * starts near its frame moves the edge or the corner nearest the finger, changing [box] in place.
 * A box not set yet becomes the middle half of the map as first drawn.
 */
class TrimBoxOverlay(ctx: Context, private val box: BoundingBox) : MapOverlay() {

    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(ctx, R.color.colorPrimary)
        strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)
    }
    private val touchRadius = ctx.resources.displayMetrics.density * 24
    private val northWest = ScreenPoint()
    private val southEast = ScreenPoint()
    private val finger = GeoPoint()

    /** The edges a drag moves: west -1 or east 1, north -1 or south 1; 0 for none. */
    private var dragX = 0
    private var dragY = 0

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?) {
        if (!box.isValid()) mapView.getVisibleBoundingBox(box).apply {
            val dLat = (north - south) / 4
            val dLon = (east - west) / 4
            set(north - dLat, east - dLon, south + dLat, west + dLon)
        }
        project(mapView)
        c.drawRect(northWest.x, northWest.y, southEast.x, southEast.y, paint)
    }

    private fun project(mapView: MapView) {
        mapView.projectPoint(box.north, box.west, northWest, true)
        mapView.projectPoint(box.south, box.east, southEast, true)
    }

    /**
     * True when [e] belongs to a drag of the box's frame: a touch down near it grabs the nearest
     * edge or corner, a move puts it under the finger, the lift lets it go.
     */
    fun onTouchEvent(e: MotionEvent, mapView: MapView): Boolean {
        when (e.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                project(mapView)
                dragX = nearest(e.x, northWest.x, southEast.x, e.y in northWest.y - touchRadius..southEast.y + touchRadius)
                dragY = nearest(e.y, northWest.y, southEast.y, e.x in northWest.x - touchRadius..southEast.x + touchRadius)
            }
            MotionEvent.ACTION_MOVE -> if (dragX != 0 || dragY != 0) {
                mapView.screenToWorld(e.x, e.y, finger)
                if (dragX < 0) box.west = finger.longitude else if (dragX > 0) box.east = finger.longitude
                if (dragY < 0) box.north = finger.latitude else if (dragY > 0) box.south = finger.latitude
                mapView.invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragX != 0 || dragY != 0) {
                dragX = 0
                dragY = 0
                return true
            }
        }
        return dragX != 0 || dragY != 0
    }

    /** -1 when [v] is within the touch radius of [a] and not farther from it than from [b], 1 for [b], else 0. */
    private fun nearest(v: Float, a: Float, b: Float, alongside: Boolean): Int = when {
        !alongside -> 0
        abs(v - a) <= min(touchRadius, abs(v - b)) -> -1
        abs(v - b) <= touchRadius -> 1
        else -> 0
    }
}
