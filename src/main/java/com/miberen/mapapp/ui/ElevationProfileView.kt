package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import geo.GeoPoint2
import R.GeoCalc
import R.UnitFormatter

/**
 * The elevation profile of a route or track: altitude over the distance along its points, with
 * the lowest and highest altitude and an optional position mark.
 */
class ElevationProfileView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private var distances = DoubleArray(0)
    private var altitudes = DoubleArray(0)
    private var position = -1.0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 3f; textSize = 28f }

    /**
     * Shows the profile of [points] ([marks] is not drawn; its callers pass none).
     */
    fun showPoints(points: List<GeoPoint2>, marks: List<GeoPoint2>?) {
        val calc = GeoCalc()
        distances = DoubleArray(points.size)
        for (i in 1 until points.size) distances[i] = distances[i - 1] + calc.distance(points[i - 1], points[i].latitude, points[i].longitude)
        altitudes = DoubleArray(points.size) { points[it].altitude }
        invalidate()
    }

    /**
     * Marks the position [remaining] metres before the end of the profile.
     */
    fun showRoute(ctx: Context, remaining: Double) {
        position = if (distances.isEmpty()) -1.0 else distances.last() - remaining
    }

    override fun onDraw(canvas: Canvas) {
        if (distances.size < 2) return
        val total = distances.last().takeIf { it > 0 } ?: return
        val min = altitudes.min()
        val range = (altitudes.max() - min).coerceAtLeast(1.0)
        val w = width.toFloat()
        val h = height - paint.textSize * 1.5f
        fun x(d: Double) = (d / total * w).toFloat()
        fun y(a: Double) = (h - (a - min) / range * (h - paint.textSize)).toFloat()
        val path = Path().apply {
            moveTo(0f, y(altitudes[0]))
            for (i in 1 until distances.size) lineTo(x(distances[i]), y(altitudes[i]))
        }
        paint.style = Paint.Style.STROKE
        paint.color = Color.rgb(0, 100, 0)
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL
        paint.color = Color.RED
        if (position >= 0) canvas.drawLine(x(position), 0f, x(position), h, paint)
        paint.color = Color.BLACK
        canvas.drawText(UnitFormatter.formatAltitude(altitudes.max(), null).format(context), 4f, paint.textSize, paint)
        canvas.drawText(UnitFormatter.formatAltitude(min, null).format(context), 4f, height - 4f, paint)
    }
}
