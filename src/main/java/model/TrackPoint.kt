package model

import geo.GeoPoint

/**
 * A recorded track point: position plus optional altitude, time (ms since 1970), speed (m/s) and
 * accuracy (m). Each has*() tells whether its value was set.
 */
open class TrackPoint @JvmOverloads constructor(lat: Double = 0.0, lon: Double = 0.0) : GeoPoint(lat, lon) {
    private var flags = 0

    override var altitude: Double = 0.0
        set(v) { field = v; flags = flags or 1 }
    var time: Long = 0L
        set(v) { field = v; flags = flags or 2 }
    var speed: Float = 0f
        set(v) { field = v; flags = flags or 4 }
    var accuracy: Float = 0f

    fun hasAltitude() = flags and 1 != 0
    fun hasTime() = flags and 2 != 0
    fun hasSpeed() = flags and 4 != 0
}
