package model

/**
 * An elevation profile: altitudes (m) at distances (m) along a route or track, in distance order.
 */
class ElevationDataSet(var points: List<Point>? = null) {
    class Point(val distance: Double, val altitude: Double)

    /** Linear between the neighbouring points, the end altitude beyond either end, 0 without points. */
    fun altitudeAt(distance: Double): Double {
        val pts = points
        if (pts.isNullOrEmpty()) return 0.0
        val i = pts.indexOfFirst { it.distance >= distance }
        if (i <= 0) return if (i == 0) pts[0].altitude else pts.last().altitude
        val a = pts[i - 1]
        val b = pts[i]
        return a.altitude + (b.altitude - a.altitude) * (distance - a.distance) / (b.distance - a.distance)
    }
}
