/*
 * Computes points at a given distance to either side of a route point, for drawing a route with
 * width. It also computes a point that extends a segment past its end. Each calculation goes
 * through one geodesic solver owned by the instance. offsetAtVertex picks the crossing direction
 * from the neighbouring points and hands it to perpendicularPoints.
 */
package R

import geo.GeoPoint
import geo.GeoPoint2

/** The two points beside a route point, one on each side. */
typealias PointPair = Pair<GeoPoint, GeoPoint>

class OffsetCalculator {
    private val solver: DistanceCalculator.VincentyCalculator = DistanceCalculator.VincentyCalculator()

    fun perpendicularPoints(
        point: GeoPoint2,
        offsetMeters: Double,
        bearingDeg: Double
    ): PointPair {
        val p1 = GeoPoint()
        val p2 = GeoPoint()

        // offsetMeters is the full width between the two points. With 10 m, each point lies 5 m
        // from the route point.
        val half = offsetMeters / 2.0
        solver.destination(point, half, bearingDeg, p1)
        // Adding 180° places the second point on the opposite side, along the same line.
        solver.destination(point, half, bearingDeg + 180.0, p2)

        return PointPair(p1, p2)
    }

    fun offsetAtVertex(
        previous: GeoPoint2?,
        current: GeoPoint2,
        next: GeoPoint2?,
        offsetMeters: Double
    ): PointPair? {
        // An end point uses its one segment. A point with no neighbours gets null.
        return when {
            previous == null && next != null -> {
                val bearing = solver.computeInverseBetween(current, next).initialBearing
                perpendicularPoints(current, offsetMeters, bearing + 90)
            }
            previous != null && next == null -> {
                val bearing = solver.computeInverseBetween(previous, current).initialBearing
                perpendicularPoints(current, offsetMeters, bearing + 90)
            }
            previous != null && next != null -> {
                // offset perpendicular to the mean of the incoming and outgoing bearings, half the
                // signed turn from the incoming one (350 and 10 give 0)
                val inbound = solver.computeInverseBetween(previous, current).finalBearing
                val outbound = solver.computeInverseBetween(current, next).initialBearing
                // Tracing inbound 350 and outbound 10: (10 − 350 + 540) % 360 = 200, minus 180 is
                // 20, halved is 10, so the bisector is 360. The result is not wrapped into 0–360
                // before it is used.
                val bisector = inbound + ((outbound - inbound + 540.0) % 360.0 - 180.0) / 2.0
                perpendicularPoints(current, offsetMeters, bisector + 90)
            }
            else -> null
        }
    }

    fun pointBeyond(
        startPoint: GeoPoint2,
        endPoint: GeoPoint2,
        distanceMeters: Double
    ): GeoPoint {
        val vc = solver.computeInverseBetween(startPoint, endPoint)
        val result = GeoPoint()
        // Going along the final bearing at endPoint continues the line, so the result lies
        // distanceMeters past endPoint.
        solver.destination(endPoint, distanceMeters, vc.finalBearing, result)
        return result
    }
}
