package R

import android.graphics.RectF
import geo.ScreenPoint
import kotlin.math.hypot

/**
 * Plane geometry of screen points: distances, segment intersections and segments against
 * rectangles.
 */
class LineClipper {
    fun distance(x0: Float, y0: Float, x1: Float, y1: Float): Double = hypot((x1 - x0).toDouble(), (y1 - y0).toDouble())

    fun distance(a: ScreenPoint, b: ScreenPoint) = distance(a.x, a.y, b.x, b.y)

    /** Inside or on the edge of [rect]. */
    fun contains(rect: RectF, p: ScreenPoint) = p.x >= rect.left && p.x <= rect.right && p.y >= rect.top && p.y <= rect.bottom

    /**
     * Orders [points] by their distance to [center], nearest first: the map view tests a tile's two
     * corners nearest the view center, and the edge between them, against the view.
     */
    fun sortAroundCenter(points: Array<ScreenPoint>, center: ScreenPoint) =
        points.sortBy { distance(it, center) }

    /**
     * Intersection of the segments a0-a1 and b0-b1 (with [infinite] of the lines through them),
     * written into [out]; false when they don't meet or are parallel.
     */
    fun intersect(a0: ScreenPoint, a1: ScreenPoint, b0: ScreenPoint, b1: ScreenPoint, infinite: Boolean, out: ScreenPoint): Boolean {
        val dax = a1.x - a0.x
        val day = a1.y - a0.y
        val dbx = b1.x - b0.x
        val dby = b1.y - b0.y
        val den = dax * dby - day * dbx
        if (den == 0f) return false
        val t = ((b0.x - a0.x) * dby - (b0.y - a0.y) * dbx) / den
        val u = ((b0.x - a0.x) * day - (b0.y - a0.y) * dax) / den
        if (!infinite && (t < 0f || t > 1f || u < 0f || u > 1f)) return false
        out.set(a0.x + t * dax, a0.y + t * day)
        return true
    }

    /** True when the segment a-b touches [rect]. */
    fun intersectsRect(a: ScreenPoint, b: ScreenPoint, rect: RectF): Boolean {
        if (contains(rect, a) || contains(rect, b)) return true
        val c = arrayOf(
            ScreenPoint(rect.left, rect.top), ScreenPoint(rect.right, rect.top),
            ScreenPoint(rect.right, rect.bottom), ScreenPoint(rect.left, rect.bottom)
        )
        val out = ScreenPoint()
        return (0..3).any { intersect(a, b, c[it], c[(it + 1) % 4], false, out) }
    }
}
