package R

import android.location.Location

fun TrackModel.ChartLabel.setLocation(loc: Location) {
    setCoordinates(loc.latitude, loc.longitude)
}

/**
 * A blank or null name adds no "name" property at all.
 */
fun Location.toGeoPoint(name: String?) = TrackModel.ChartLabel(latitude, longitude).apply {
    if (!name.isNullOrBlank())
        putProperty("name", name)
}
