package R

import geo.MgrsPoint
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.ceil
import kotlin.math.pow

/**
 * MGRS text of positions (through [MgrsFormatter]) and positions of MGRS text.
 */
class MgrsParser : UtmConverter() {
    private val mgrs = MgrsFormatter()
    private val scratch = CoordinateBase()

    /** Text between the parts of the MGRS text, none by default. */
    fun setSeparator(separator: String?) {
        mgrs.separator = separator
    }

    override fun format(lat: Double, lon: Double): String {
        encodeInto(lat, lon, mgrs)
        return mgrs.toString()
    }

    /**
     * Parses text such as "32VNM9738643066" (spaces allowed, 1 to 5 digits per axis) into
     * [latLon]; the 100 km letters follow [MgrsFormatter].
     *
     * @throws IllegalArgumentException for text of another form
     */
    fun parseEx(text: String, latLon: MgrsPoint) {
        val m = PATTERN.matcher(text.replace(" ", "").uppercase(Locale.ROOT))
        if (!m.matches() || m.group(4).length % 2 != 0) throw IllegalArgumentException("Wrong format: $text")
        val zone = m.group(1).toInt()
        val band = m.group(2)
        val digits = m.group(4)
        val half = digits.length / 2
        val scale = 10.0.pow(5 - half)
        val col = COLUMNS.indexOf(m.group(3)[0]) + 1 - (zone - 1) % 3 * 8
        val row = ROWS.indexOf(m.group(3)[1])
        if (zone !in 1..60 || col !in 1..8 || row < 0) throw IllegalArgumentException("Wrong grid square: $text")
        val easting = col * 100000.0 + digits.substring(0, half).toDouble() * scale
        // Rows repeat every 2000 km: the northing is the first repeat at or above the band's south
        // edge (taken at the central meridian, less 100 km for the edges of the zone).
        val rowNorthing = ((row - 1 - (zone - 1) % 2 * 5 + 40) % 20) * 100000.0 + digits.substring(half).toDouble() * scale
        val bounds = DoubleArray(2)
        latBandBoundsFor(band, bounds)
        encodeInto(bounds[0], zone * 6.0 - 183.0, scratch)
        val bandSouth = scratch.northing - 100000.0
        val northing = rowNorthing + ceil((bandSouth - rowNorthing) / 2000000.0).coerceAtLeast(0.0) * 2000000.0
        scratch.set(zone, band, easting, northing)
        decode(scratch, latLon)
    }

    companion object {
        private const val COLUMNS = "ABCDEFGHJKLMNPQRSTUVWXYZ"
        private const val ROWS = "VABCDEFGHJKLMNPQRSTU"
        private val PATTERN = Pattern.compile("([0-9]{1,2})([C-HJ-NP-X])([A-HJ-NP-Z][A-HJ-NP-V])([0-9]{2,10})")
    }
}
