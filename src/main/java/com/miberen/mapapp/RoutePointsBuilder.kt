package com.miberen.mapapp

import geo.GeoPoint

/**
 * The points of a route through given places, in their order.
 */
class RoutePointsBuilder {
    /** Copies of [points] as route points; null when they make no route (fewer than two). */
    fun build(points: ArrayList<GeoPoint>): ArrayList<GeoPoint>? =
        if (points.size < 2) null else points.mapTo(ArrayList()) { GeoPoint().copyFrom(it) }
}
