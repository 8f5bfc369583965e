package R

import android.location.Location
import model.Waypoint

object LocationHelper {

fun Waypoint.setLocation(loc: Location) {
    latitude = loc.latitude
    longitude = loc.longitude
}

/**
 * A blank or null name leaves the waypoint's name empty.
 */
fun toGeoPoint(loc: Location, name: String? = null) = Waypoint("", loc.latitude, loc.longitude, loc.time).apply {
    if (!name.isNullOrBlank())
        this.name = name
}
}
