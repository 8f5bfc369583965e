package R

import android.location.Location
import geo.GeoPoint2

/**
 * The app's geodesic calculator (Vincenty on WGS84): distances in metres between points and
 * locations, initial bearings in degrees (0..360) and path lengths.
 */
class GeoCalc : DistanceCalculator.VincentyCalculator() {
    fun distance(from: Location, to: GeoPoint2) = distance(from.latitude, from.longitude, to.latitude, to.longitude)

    fun distance(from: GeoPoint2, to: Location) = distance(from.latitude, from.longitude, to.latitude, to.longitude)

    fun distance(from: GeoPoint2, lat: Double, lon: Double) = distance(from.latitude, from.longitude, lat, lon)

    fun bearing(from: GeoPoint2, to: GeoPoint2) = computeInverseBetween(from, to).initialBearing

    fun bearing(from: Location, to: GeoPoint2) =
        computeInverse(from.latitude, from.longitude, to.latitude, to.longitude).initialBearing

    /** Sum of the segment lengths; 0 for null or fewer than two points. */
    fun pathLength(points: List<GeoPoint2>?) = GeoUtils.pathLength(points)
}
