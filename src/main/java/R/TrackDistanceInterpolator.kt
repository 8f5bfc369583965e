/*
 * Finds the point lying a given distance along a track and fills an InterpolationOutput with its
 * position, heading, time, elevation, speed and altitude. The constructor rejects tracks of fewer
 * than two points and caches the path length from GeoCalc; interpolateAtDistance and computePoint
 * both go through interpolateAt. That method sends a target of zero or one at or past the end
 * through copyPointData, using the first or last point. Otherwise it walks the segments summing
 * GeoCalc distances to find the one holding the target, then blends its two endpoints by the
 * fraction of that segment covered. Altitude comes only from an optional ElevationInterpolator.
 */
package R

import geo.GeoPoint
import model.ElevationDataSet
import model.TrackPoint
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * totalLength is computed once in init, so it matches the path as passed to the constructor.
 */
class TrackDistanceInterpolator(private val path: List<TrackPoint>) :
    PathInterpolator<InterpolationOutput>() {

    private val measurer = GeoCalc()
    val totalLength: Double

    init {
        // Throws IllegalArgumentException for fewer than two points, so every lookup below has at
        // least one segment.
        if (path.size < 2) {
            throw IllegalArgumentException("path must not be null and have more than one point")
        }

        totalLength = measurer.pathLength(path)
    }

    private fun interpolateAt(
        points: List<TrackPoint>,
        totalLength: Double,
        targetDistance: Double,
        result: InterpolationOutput?
    ): InterpolationOutput {
        // A caller-supplied output is reused and overwritten; null allocates a fresh one.
        val resultGeoPoint = result ?: InterpolationOutput()
        var cumulativeDistance = 0.0

        // Handle edge cases
        if (targetDistance == 0.0) {
            if (points.isNotEmpty())
                copyPointData(resultGeoPoint, points[0], 0.0)
            return resultGeoPoint
        }

        val size = points.size
        // Targets at or beyond the path length clamp to the last point, at the path length.
        if (targetDistance >= totalLength) {
            copyPointData(resultGeoPoint, points[size - 1], totalLength)
            return resultGeoPoint
        }

        // Find the segment where interpolation should occur
        var i = 1
        var prevDistance = 0.0
        // prevDistance keeps the length of the segment last examined, which is the one holding the
        // target once the loop breaks.
        while (i < size) {
            val prevPoint = points[i - 1]
            val currentPoint = points[i]
            val segmentDistance =
                measurer.distance(prevPoint, currentPoint)
            prevDistance = segmentDistance
            cumulativeDistance += segmentDistance

            if (cumulativeDistance >= targetDistance) {
                break
            }
            i++
        }

        // Ensure index is valid
        if (i > size - 1) i = size - 1

        // Calculate interpolation factor
        val previousCumulative = cumulativeDistance - prevDistance
        val distanceInSegment = targetDistance - previousCumulative
        // Example: segments of 100 and 50 with a target of 120 stop at i=2 with cumulative 150.
        // The segment starts at 100, so distanceInSegment is 20 and the fraction is 0.4.
        // A segment of zero length (a repeated point) is taken at its start.
        val segmentFraction = if (prevDistance == 0.0) 0.0 else distanceInSegment / prevDistance

        // Get segment endpoints
        val point1 = points[i - 1]
        val point2 = points[i]

        // Interpolate position
        interpolatePosition(
            point1.latitude,
            point1.longitude,
            point2.latitude,
            point2.longitude,
            segmentFraction,
            resultGeoPoint
        )

        // Interpolate time if both points have timestamps
        if (point1.hasTime() && point2.hasTime()) {
            val startTime = point1.time
            val endTime = point2.time
            val duration = endTime - startTime
            // Time is linear in the distance fraction, e.g. endpoint times 1000 and 2000 at
            // fraction 0.4 give 1400; toLong truncates.
            applyTime(resultGeoPoint, startTime + (duration * segmentFraction).toLong())
        } else {
            resultGeoPoint.setHasTime(false)
        }

        // Interpolate elevation if available
        if (interpolatesElevation && point1.hasAltitude() && point2.hasAltitude()) {
            val startElevation = point1.altitude
            val endElevation = point2.altitude
            val elevation =
                startElevation + (endElevation - startElevation) * segmentFraction
            resultGeoPoint.setElevation(elevation)
            resultGeoPoint.setHasElevation(true)
        } else {
            resultGeoPoint.setHasElevation(false)
        }

        // Interpolate speed if available
        if (interpolatesSpeed && point1.hasSpeed()) {
            val startSpeed = point1.speed
            val endSpeed = point2.speed
            val speed =
                (startSpeed + (endSpeed - startSpeed) * segmentFraction).toFloat()
            resultGeoPoint.setSpeed(speed)
            resultGeoPoint.setHasSpeed(true)
        } else {
            resultGeoPoint.setHasSpeed(false)
        }

        // Altitude, unlike elevation, comes only from the pluggable interpolator; without one the
        // output has no altitude even when the track points carry it.
        val interpolator = altitudeInterpolator
        if (interpolator != null) {
            val alti = interpolator.computeAltitude(
                resultGeoPoint.point(),
                point1,
                point2,
                segmentFraction,
                targetDistance
            )
            resultGeoPoint.setAltitude(alti)
            resultGeoPoint.setHasAltitude(true)
        } else {
            resultGeoPoint.setHasAltitude(false)
        }

        return resultGeoPoint
    }

    /**
     * Computes the altitude of an interpolated point from its position, the segment endpoints, the
     * fraction within the segment and the distance from the track start.
     */
    interface ElevationInterpolator {
        fun computeAltitude(
            interpolGP: GeoPoint,
            pre: TrackPoint,
            cur: TrackPoint,
            fact: Double,
            distance: Double
        ): Double
    }

    /**
     * Ignores the geometry and looks the altitude up in the data set by distance along the track.
     */
    class ElevationDataSetInterpolator(private val elevationDataSet: ElevationDataSet) :
        ElevationInterpolator {
        override fun computeAltitude(
            interpolGP: GeoPoint,
            pre: TrackPoint,
            cur: TrackPoint,
            fact: Double,
            distance: Double
        ): Double =
            elevationDataSet.altitudeAt(distance)
    }

    /**
     * Blends endpoint altitudes by the fraction; if either endpoint lacks altitude it returns 0.0,
     * which the caller still marks as a valid altitude.
     */
    class LinearAltitudeInterpolator : ElevationInterpolator {
        override fun computeAltitude(
            interpolGP: GeoPoint,
            pre: TrackPoint,
            cur: TrackPoint,
            fact: Double,
            distance: Double
        ): Double {
            if (pre.hasAltitude() && cur.hasAltitude()) {
                val start = pre.altitude
                val end = cur.altitude
                return start + (end - start) * fact
            }
            return 0.0
        }
    }

    /**
     * Blends latitude and longitude linearly in degrees, since cos and sin of the angle times dl
     * times factor give factor times each delta. The heading is that angle in degrees, from the
     * latitude axis toward longitude, between -180 and 180; e.g. a purely eastward step (dx 0, dy
     * positive) gives 90.
     */
    private fun interpolatePosition(
        startLat: Double, startLon: Double,
        endLat: Double, endLon: Double,
        factor: Double,
        result: InterpolationOutput
    ) {
        // Simple linear interpolation for position
        val dx = endLat - startLat
        val dy = endLon - startLon
        val dl = sqrt(dx.pow(2) + dy.pow(2))
        val rad = atan2(dy, dx)
        val dtx = dl * factor
        val lat = startLat + cos(rad) * dtx
        val lon = startLon + sin(rad) * dtx
        val bear = rad * (180 / PI)
        result.setPosition(lat, lon, bear)
    }

    // Helper method to copy data from a source point
    private fun copyPointData(
        target: InterpolationOutput,
        source: TrackPoint,
        distance: Double
    ) {
        // Copies the whole source point first; the fields below then set the flags by this
        // interpolator's rules.
        target.point().copyFrom(source)
        target.setDistance(distance)

        // Copy time if available
        if (source.hasTime()) {
            applyTime(target, source.time)
        } else {
            target.setHasTime(false)
        }

        // Copy elevation if available
        if (source.hasAltitude()) {
            target.setAltitude(source.altitude)
            target.setHasAltitude(true)
            target.setElevation(source.altitude)
            // The elevation value is always filled from altitude, but it is flagged valid only
            // when elevation interpolation is enabled.
            target.setHasElevation(interpolatesElevation)
        } else {
            target.setHasAltitude(false)
            target.setHasElevation(false)
        }

        if (interpolatesSpeed && source.hasSpeed()) {
            target.setSpeed(source.speed)
            target.setHasSpeed(true)
        } else {
            target.setHasSpeed(false)
        }
    }

    /**
     * Throws if input is null or not a Number; fractional parts are kept.
     */
    override fun computePoint(
        input: Any?,
        outputPoint: InterpolationOutput?
    ): InterpolationOutput =
        interpolateAtDistance((input as Number).toDouble(), outputPoint)

    fun interpolateAtDistance(
        distance: Double,
        outputPoint: InterpolationOutput?
    ): InterpolationOutput =
        interpolateAt(path, totalLength, distance, outputPoint)
}
