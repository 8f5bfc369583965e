package R

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.floor

/**
 * A UTM grid coordinate (zone, latitude band, easting and northing in metres); [toString] gives
 * the UTM text, e.g. "32V 597386 6643066".
 */
open class CoordinateBase {
    enum class Rounding { round, floor }

    var rounding = Rounding.round
    var separator: String? = " "

    var zone = 0
    var latBand: String? = null
    var easting = 0.0
    var northing = 0.0

    fun set(zone: Int, band: String, easting: Double, northing: Double) {
        this.zone = zone
        this.latBand = band
        this.easting = easting
        this.northing = northing
    }

    /** Whole metres, rounded or cut off as [rounding] says. */
    fun rounded(value: Double): Double = if (rounding == Rounding.round) Math.round(value).toDouble() else floor(value)

    fun formatMeters(value: Double): String = numberFormat().format(rounded(value))

    fun numberFormat(): NumberFormat = DecimalFormat("0", DecimalFormatSymbols(Locale.US))

    override fun toString() =
        "${numberFormat().format(zone)}$latBand${separator ?: ""}${formatMeters(easting)}${separator ?: ""}${formatMeters(northing)}"
}
