/*
 * Finds where a track was at a given timestamp and fills an InterpolationOutput with position,
 * heading, time, elevation, speed, altitude and the distance travelled so far. The constructor
 * needs at least two points and takes the start and end times from the first and last point.
 * interpolateAt clamps timestamps outside that range to those points. Otherwise it walks the
 * segments adding up their durations, sums the length of each segment it passes completely, and
 * blends the endpoints of the segment that contains the timestamp. Both computePoint and
 * interpolateAtTime lead there.
 */
package R

import model.TrackPoint
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class TrackTimeInterpolator(private val path: List<TrackPoint>) :
    PathInterpolator<InterpolationOutput>() {

    private val measurer = GeoCalc()

    val totalLength: Double
    /**
     * Timestamps at or before startTime, or at or after endTime, clamp to the first or last point.
     */
    val startTime: Long
    val endTime: Long
    val duration: Long

    init {
        if (path.size < 2) {
            throw IllegalArgumentException("path must not be null and have more than one point")
        }

        totalLength = measurer.pathLength(path)
        startTime = path[0].time
        endTime = path.last().time
        duration = endTime - startTime
    }

    private fun interpolateAt(
        points: List<TrackPoint>,
        targetTime: Long,
        result: InterpolationOutput?
    ): InterpolationOutput {
        val resultGeoPoint = result ?: InterpolationOutput()
        var cumulativeDistance = 0.0

        // Handle edge cases
        if (targetTime <= startTime) {
            // At or before the start the first point is returned with a travelled distance of 0.
            if (points.isNotEmpty()) {
                copyPointData(resultGeoPoint, points[0], 0.0)
                resultGeoPoint.setTotalDistance(0.0)
                resultGeoPoint.setTotalDistanceValid(true)
            }
            return resultGeoPoint
        }

        val size = points.size
        // At or after the end the last point is returned with total distance totalLength, while
        // its distance field is set to 0.0.
        if (targetTime >= endTime) {
            copyPointData(resultGeoPoint, points[size - 1], 0.0)
            resultGeoPoint.setTotalDistance(totalLength)
            resultGeoPoint.setTotalDistanceValid(true)
            return resultGeoPoint
        }

        // Find the segment where interpolation should occur
        var segmentDuration = 0L
        var segmentTime = startTime
        var i = 1
        // The durations add up to endTime minus startTime, and the target lies strictly between
        // them, so the loop always breaks with i at most size minus 1. A zero-duration segment
        // never ends the search, because segmentTime was below the target before it and doesn't
        // grow, so the division below never sees zero.
        while (i < size) {
            val prevPoint = points[i - 1]
            val currentPoint = points[i]
            segmentDuration = segmentDuration(prevPoint, currentPoint)
            segmentTime += segmentDuration
            if (segmentTime >= targetTime) {
                break
            }
            cumulativeDistance += measurer.distance(prevPoint, currentPoint)
            i++
        }


        // Calculate interpolation factor
        val previousCumulative = targetTime - (segmentTime - segmentDuration)
        val timeInSegment = previousCumulative
        // Example: times 0, 10 and 30 with a target of 18 stop at i=2 with segmentTime 30 and
        // segmentDuration 20; the segment starts at 10, so timeInSegment is 8 and the fraction is
        // 0.4.
        val segmentFraction = timeInSegment.toDouble() / segmentDuration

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

        // Distance travelled is the passed segments plus the GeoCalc distance from the segment
        // start to the interpolated position.
        resultGeoPoint.setTotalDistance(
            cumulativeDistance +
                    measurer.distance(
                        point1, resultGeoPoint.point()
                    )
        )
        resultGeoPoint.setTotalDistanceValid(true)

        // Interpolate time
        val startTime = point1.time
        val endTime = point2.time
        val duration = endTime - startTime
        // In the example above this gives 10 + 20 × 0.4 = 18, the target, with toLong truncating
        // any fraction.
        applyTime(resultGeoPoint, startTime + (duration * segmentFraction).toLong())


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

        val interpolator = altitudeInterpolator
        if (interpolator != null) {
            // Receives the interpolated total distance, as in TrackDistanceInterpolator.
            val alti = interpolator.computeAltitude(
                resultGeoPoint.point(),
                point1,
                point2,
                segmentFraction,
                resultGeoPoint.totalDistance
            )
            resultGeoPoint.setAltitude(alti)
            resultGeoPoint.setHasAltitude(true)
        } else {
            resultGeoPoint.setHasAltitude(false)
        }

        return resultGeoPoint
    }


    /**
     * Linear blend in degrees, as in TrackDistanceInterpolator; the heading is the segment's angle
     * from the latitude axis toward longitude, in degrees.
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

    private fun segmentDuration(point1: TrackPoint, point2: TrackPoint): Long {
        return point2.time - point1.time
    }

    // Helper method to copy data from a source point
    private fun copyPointData(
        target: InterpolationOutput,
        source: TrackPoint,
        distance: Double
    ) {
        // Time is copied below without a hasTime check; elevation is flagged valid only when
        // elevation interpolation is enabled.
        target.point().copyFrom(source)
        target.setDistance(distance)

        // Copy time

        applyTime(target, source.time)

        // Copy elevation if available
        if (source.hasAltitude()) {
            target.setAltitude(source.altitude)
            target.setHasAltitude(true)
            target.setElevation(source.altitude)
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
     * Throws if input is null or not a Number; toLong truncates a floating value toward zero.
     */
    override fun computePoint(
        input: Any?,
        outputPoint: InterpolationOutput?
    ): InterpolationOutput =
        interpolateAtTime((input as Number).toLong(), outputPoint)

    fun interpolateAtTime(
        timestamp: Long,
        outputPoint: InterpolationOutput?
    ): InterpolationOutput =
        interpolateAt(path, timestamp, outputPoint)
}
