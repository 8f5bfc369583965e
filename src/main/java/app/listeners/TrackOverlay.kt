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
import androidx.core.content.ContextCompat

class TrackOverlay(ctx: Context) : MapOverlay() {

    private var points: List<GeoPoint2>? = null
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
            color = ContextCompat.getColor(ctx, ColorResIds.trackLine)
            style = Paint.Style.STROKE
            strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)
        }
        dotPaint = Paint().apply {
            color = ContextCompat.getColor(ctx, ColorResIds.trackPoint)
        }
        dotRadius = ctx.resources.getDimension(DimenRes.pointRadius)
        previousPoint = ScreenPoint()
        currentPoint = ScreenPoint()
    }

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?) {
        // A null or empty list draws nothing.
        if (points.isNullOrEmpty()) return

        for ((idx, point) in points!!.withIndex()) {
            mapView.projectMapCenter(point, currentPoint)
            c.drawCircle(currentPoint.x, currentPoint.y, dotRadius, dotPaint)
            // The segment is drawn only from the second point on, before previousPoint is
            // overwritten with the current projection.
            if (idx > 0) c.drawLine(previousPoint.x, previousPoint.y, currentPoint.x, currentPoint.y, linePaint)
            previousPoint.set(currentPoint)
        }
    }

    fun setPoints(points: List<GeoPoint2>?) {
        this.points = points
    }
}
