package com.miberen.mapapp

import geo.GeoPoint2 as GeoPoint
import R.GeoCalc
import kotlin.math.max

class DistanceComparator() : java.util.Comparator<GeoPoint> {
    private val distanceCalc = GeoCalc()
    /**
     * Reference point for the distances. It defaults to 0,0.
     */
    var latitude: Double = 0.0
    var longitude: Double = 0.0

    fun compareByDistance(lhs: GeoPoint, rhs: GeoPoint): Int {
        val distLhs = distanceCalc.distance(lhs, latitude, longitude)
        val distRhs = distanceCalc.distance(rhs, latitude, longitude)
        if (distLhs == distRhs) return 0
        // The larger distance, truncated to Int, carries the sign. Distances of 0.4 and 0.2
        // therefore give 0, "equal".
        val dist = max(distLhs, distRhs).toInt()
        return if (distLhs > distRhs) dist else -dist
    }

    override fun compare(lhs: GeoPoint, rhs: GeoPoint): Int {
        return compareByDistance(lhs, rhs)
    }
}
