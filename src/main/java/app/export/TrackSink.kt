package app.export

import model.Waypoint
import java.util.Date

/**
 * Receives what a [RouteReader] reads: segments and points of a track, then the end of the track
 * with its name and what its points carry, and waypoints.
 */
abstract class TrackSink {

    /** The number of track points received. */
    var pointCount = 0

    abstract fun setTrackName(name: String?)

    abstract fun startSegment(name: String?)

    abstract fun addTrackPoint(
        lat: Double, lon: Double, hasElevation: Boolean, ele: Double, date: Date?,
        hasSpeed: Boolean, spd: Double, hasAcc: Boolean, acc: Double
    )

    abstract fun finishTrack(
        name: String?, description: String?, typeId: String?, hasTime: Boolean,
        hasElevation: Boolean, hasAcc: Boolean, hasSpeed: Boolean
    )

    abstract fun addWaypoint(waypoint: Waypoint)
}
