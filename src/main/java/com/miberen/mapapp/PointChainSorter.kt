package com.miberen.mapapp

import geo.GeoPoint
import R.GeoCalc

/**
 * Sort points so they follow a route.
 * - the first and the last point keep their place
 */
class PointChainSorter(){
    /**
     * Working lists live in fields and are filled by sortPoints(); the returned list is a
     * copy of the ordered field.
     */
    private val remaining = ArrayList<GeoPoint>()
    private val ordered = ArrayList<GeoPoint>()
    private val suffix = ArrayList<GeoPoint>()
    private val distanceMetric = GeoCalc()

    /**
     * Returns null only when remaining is empty; on equal distances the earlier point wins.
     */
    private fun findNearest(point: GeoPoint): GeoPoint? {
        var nearest: GeoPoint? = null
        var minDist = Double.MAX_VALUE
        for (rPoint in this.remaining) {
            val dist = distanceMetric.distance(rPoint, point)
            if (dist < minDist) {
                minDist = dist
                nearest = rPoint
            }
        }
        return nearest
    }

    /**
     * Greedy chain: alternately appends the point nearest the end of the front chain and prepends
     * the point nearest the start of the back chain; first and last stay fixed. E.g. A, C, B, D
     * with B nearest A gives A, B, C, D. Lists of two or fewer points are returned unchanged.
     */
    fun sortPoints(list: ArrayList<GeoPoint>?): ArrayList<GeoPoint> {
        if (list != null && list.size <= 2) return list
        list!!
        remaining.clear()
        ordered.clear()
        suffix.clear()
        val size = list.size
        ordered.add(list[0])
        suffix.add(list[size - 1])
        for (i in 1..size - 2) {
            remaining.add(list[i])
        }
        while(remaining.size > 0) {
            val last = ordered.get(ordered.size - 1)
            val nearestLast = findNearest(last)!!
            ordered.add(nearestLast)
            remaining.remove(nearestLast)

            // Stops when the front step took the last remaining point.
            if (this.remaining.size <= 0) break

            val first = suffix.get(0)
            val nearest1 = findNearest(first)!!
            suffix.add(0, nearest1)
            remaining.remove(nearest1)
        }

        ordered.addAll(suffix)

        return ArrayList(ordered)
    }
}
