package R

import android.location.Location
import geo.GeoPoint2
import geo.MgrsPoint

/**
 * Turns positions into grid coordinates and text, and grid text back into positions.
 */
interface LocationFormatter {
    fun format(loc: Location): String

    fun format(lat: Double, lon: Double): String

    /** Writes the position of [coord] into [latLon]. */
    fun decode(coord: CoordinateBase, latLon: MgrsPoint)

    /** @throws IllegalArgumentException for text of another form */
    fun parseUtm(utms: String, latLon: MgrsPoint)

    fun encodeInto(lat: Double, lon: Double, reuseCoord: CoordinateBase)

    fun encodeGeoPoint(gp: GeoPoint2, coordReuse: CoordinateBase)

    fun encodeLocation(loc: Location, coordReuse: CoordinateBase)
}
