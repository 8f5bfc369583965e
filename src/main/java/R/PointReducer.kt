package R

import geo.GeoPoint2
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Thins a line of points (Douglas-Peucker): a point stays only where the line would otherwise move
 * by more than the tolerance, in metres as the strategy measures.
 */
class PointReducer<T : GeoPoint2>(private val strategy: ReductionStrategy, private val reuse: T) {

    interface ReductionStrategy {
        /** Distance of [p] from the segment a-b. */
        fun distance(p: GeoPoint2, a: GeoPoint2, b: GeoPoint2): Double

        /** Metres on a plane tangent at the segment, good for the short segments of a track. */
        class DistanceStrategy : ReductionStrategy {
            override fun distance(p: GeoPoint2, a: GeoPoint2, b: GeoPoint2): Double {
                val k = cos(a.latitude * PI / 180)
                val m = 6378137.0 * PI / 180
                val bx = (b.longitude - a.longitude) * k * m
                val by = (b.latitude - a.latitude) * m
                val px = (p.longitude - a.longitude) * k * m
                val py = (p.latitude - a.latitude) * m
                val len = bx * bx + by * by
                val t = if (len == 0.0) 0.0 else ((px * bx + py * by) / len).coerceIn(0.0, 1.0)
                return hypot(px - t * bx, py - t * by)
            }
        }
    }

    fun reduce(tolerance: Float, points: List<T>): MutableList<T> {
        if (points.size < 3) return points.toMutableList()
        val keep = BooleanArray(points.size).also { it[0] = true; it[points.size - 1] = true }
        val stack = ArrayDeque(listOf(0 to points.size - 1))
        while (stack.isNotEmpty()) {
            val (first, last) = stack.removeLast()
            var maxD = 0.0
            var idx = -1
            for (i in first + 1 until last) {
                val d = strategy.distance(points[i], points[first], points[last])
                if (d > maxD) { maxD = d; idx = i }
            }
            if (idx >= 0 && maxD > tolerance) {
                keep[idx] = true
                stack.addLast(first to idx)
                stack.addLast(idx to last)
            }
        }
        return points.filterIndexed { i, _ -> keep[i] }.toMutableList()
    }
}
