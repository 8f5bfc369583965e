package R

import android.location.Location

/**
 * Height climbed and descended since a start location, as text in the current units.
 */
class ClimbStats(start: Location) {
    private var lastAltitude = start.altitude
    private var up = 0.0
    private var down = 0.0

    /** Adds the change of altitude up to [location]. */
    fun add(location: Location) {
        if (!location.hasAltitude()) return
        val d = location.altitude - lastAltitude
        if (d > 0) up += d else down -= d
        lastAltitude = location.altitude
    }

    fun ascent(): String = UnitFormatter.formatAltitude(up, null).toString()

    fun descent(): String = UnitFormatter.formatAltitude(down, null).toString()
}
