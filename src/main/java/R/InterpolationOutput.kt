package R

import geo.GeoPoint

/**
 * A point computed on a track, with what could be interpolated there; each has* flag tells
 * whether its value is set.
 */
class InterpolationOutput {
    private val point = GeoPoint()

    var bearing = 0.0
        private set
    var distance = 0.0
        private set
    var totalDistance = 0.0
        private set
    var time = 0L
        private set
    var elevation = 0.0
        private set
    var altitude = 0.0
        private set
    var speed = 0f
        private set
    var hasTime = false
        private set
    var hasElevation = false
        private set
    var hasAltitude = false
        private set
    var hasSpeed = false
        private set
    var isTotalDistanceValid = false
        private set

    fun point() = point

    fun setPosition(lat: Double, lon: Double, bearing: Double) {
        point.set(lat, lon)
        this.bearing = bearing
    }

    fun setDistance(d: Double) { distance = d }
    fun setTotalDistance(d: Double) { totalDistance = d }
    fun setTotalDistanceValid(valid: Boolean) { isTotalDistanceValid = valid }
    fun setTime(t: Long) { time = t }
    fun setHasTime(has: Boolean) { hasTime = has }
    fun setElevation(e: Double) { elevation = e }
    fun setHasElevation(has: Boolean) { hasElevation = has }
    fun setAltitude(a: Double) { altitude = a }
    fun setHasAltitude(has: Boolean) { hasAltitude = has }
    fun setSpeed(s: Float) { speed = s }
    fun setHasSpeed(has: Boolean) { hasSpeed = has }
}
