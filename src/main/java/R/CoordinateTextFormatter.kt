package R

import android.location.Location

/**
 * Base class for `String` coordinate formatters.
 */
abstract class CoordinateTextFormatter : ValidationState(), LocationFormatter {

    /**
     * Formats the given `Location` to a coordinate string.
     *
     * @param loc the `Location` to format.
     * @return a `String` representation of the `Location`.
     */
    override fun format(loc: Location): String {
        // Latitude is passed before longitude.
        return format(loc.latitude, loc.longitude)
    }
}
