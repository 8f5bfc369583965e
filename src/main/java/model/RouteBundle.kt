package model

import geo.BoundingBox
import geo.GeoPoint

/**
 * A route with everything stored for it: its info, bounds, route points, the contour (the full
 * line the route points were reduced from) and the turn instructions.
 */
class RouteBundle @JvmOverloads constructor(
    val routeInfo: RouteInfo,
    val bbox: BoundingBox,
    val points: List<GeoPoint>,
    val contour: List<GeoPoint>? = null,
    val instructions: List<RouteInstruction>? = null
) {
    var vehicle: String? = null
    var ascend = 0.0
    var descend = 0.0

    fun hasPoints() = points.isNotEmpty()

    fun hasContour() = !contour.isNullOrEmpty()

    fun hasInstructions() = !instructions.isNullOrEmpty()
}
