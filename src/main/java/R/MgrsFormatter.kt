/*
 * Formats a UTM position as a grid string, using the zone, band, easting and northing that are
 * inherited rather than declared here. The output is the zone number, the latitude band, two 100
 * km grid letters, then five-character easting and northing parts. The private letter tables turn
 * the zone and the rounded metre values into the two letters. formatMeters supplies the digit
 * strings, which are then padded or cut to five characters. The constructor sets rounding and an
 * empty separator, and callers may change either before calling toString.
 */
package R

import java.util.Hashtable
import kotlin.math.floor

/**
 * Class for easy text-output of UTM coordinates
 *
 */
class MgrsFormatter : CoordinateBase() {

    /**
     * Inner class providing the correct Letters.
     *
     */
    private class GridLetters {

        private val eastingLetters: Hashtable<Int, String>
        private val northingLetters: Hashtable<Int, String>

        init {
            this.eastingLetters = Hashtable()
            this.eastingLetters[Integer.valueOf(1)] = "A"
            this.eastingLetters[Integer.valueOf(2)] = "B"
            this.eastingLetters[Integer.valueOf(3)] = "C"
            this.eastingLetters[Integer.valueOf(4)] = "D"
            this.eastingLetters[Integer.valueOf(5)] = "E"
            this.eastingLetters[Integer.valueOf(6)] = "F"
            this.eastingLetters[Integer.valueOf(7)] = "G"
            this.eastingLetters[Integer.valueOf(8)] = "H"
            this.eastingLetters[Integer.valueOf(9)] = "J"
            this.eastingLetters[Integer.valueOf(10)] = "K"
            this.eastingLetters[Integer.valueOf(11)] = "L"
            this.eastingLetters[Integer.valueOf(12)] = "M"
            this.eastingLetters[Integer.valueOf(13)] = "N"
            this.eastingLetters[Integer.valueOf(14)] = "P"
            this.eastingLetters[Integer.valueOf(15)] = "Q"
            this.eastingLetters[Integer.valueOf(16)] = "R"
            this.eastingLetters[Integer.valueOf(17)] = "S"
            this.eastingLetters[Integer.valueOf(18)] = "T"
            this.eastingLetters[Integer.valueOf(19)] = "U"
            this.eastingLetters[Integer.valueOf(20)] = "V"
            this.eastingLetters[Integer.valueOf(21)] = "W"
            this.eastingLetters[Integer.valueOf(22)] = "X"
            this.eastingLetters[Integer.valueOf(23)] = "Y"
            this.eastingLetters[Integer.valueOf(24)] = "Z"

            this.northingLetters = Hashtable()
            // Keys 0 and 20 both hold V, so a remainder of 0 after modulo 20 still finds a letter.
            this.northingLetters[Integer.valueOf(0)] = "V"
            this.northingLetters[Integer.valueOf(1)] = "A"
            this.northingLetters[Integer.valueOf(2)] = "B"
            this.northingLetters[Integer.valueOf(3)] = "C"
            this.northingLetters[Integer.valueOf(4)] = "D"
            this.northingLetters[Integer.valueOf(5)] = "E"
            this.northingLetters[Integer.valueOf(6)] = "F"
            this.northingLetters[Integer.valueOf(7)] = "G"
            this.northingLetters[Integer.valueOf(8)] = "H"
            this.northingLetters[Integer.valueOf(9)] = "J"
            this.northingLetters[Integer.valueOf(10)] = "K"
            this.northingLetters[Integer.valueOf(11)] = "L"
            this.northingLetters[Integer.valueOf(12)] = "M"
            this.northingLetters[Integer.valueOf(13)] = "N"
            this.northingLetters[Integer.valueOf(14)] = "P"
            this.northingLetters[Integer.valueOf(15)] = "Q"
            this.northingLetters[Integer.valueOf(16)] = "R"
            this.northingLetters[Integer.valueOf(17)] = "S"
            this.northingLetters[Integer.valueOf(18)] = "T"
            this.northingLetters[Integer.valueOf(19)] = "U"
            this.northingLetters[Integer.valueOf(20)] = "V"
        }

        /**
         * Get the Easting letter for the current zone and easting.
         *
         * @param zone
         * the current UTM-zone
         * @param easting
         * the current easting
         * @return the easting letter
         */
        fun eastingLetter(zone: Int, easting: Double): String {
            // (zone - 1) % 3 picks one of three sets of eight letters, and the +1 and -1 cancel.
            // Example: zone 32 with easting 500000 gives floor(1*8 + 5.0) = 13, which is N. An
            // index outside 1..24, such as 0 for zone 31 with easting below 100000, returns an
            // empty string.
            val eastingLetterIdx =
                floor((zone - 1) % 3 * 8 + 1 + easting / 100000.0 - 1).toInt()
            return eastingLetters[Integer.valueOf(eastingLetterIdx)] ?: ""
        }

        /**
         * Get the northing letter for the current zone and northing.
         *
         * @param zone
         * the current UTM-zone
         * @param northing
         * the northing
         * @return the northing letter
         */
        fun northingLetter(zone: Int, northing: Double): String {
            // Zones are offset by 0 or 5 rows depending on whether (zone - 1) is even or odd, and
            // the 100 km row count is taken modulo 20. Example: zone 32 with northing 5400000
            // gives (1 + 5 + 54) % 20 = 0, which is V.
            var northingLetterIdx = (1 + (zone - 1) % 2 * 5 + (northing / 100000.0).toInt()) % 20
            if (northingLetterIdx < 0) {
                northingLetterIdx += 19
            }
            northingLetterIdx = floor(northingLetterIdx.toDouble()).toInt()
            return northingLetters[Integer.valueOf(northingLetterIdx)]
                ?: ""
        }
    }

    /**
     * Default constructor
     */
    init {
        // some default configs
        rounding = CoordinateBase.Rounding.round
        // With an empty separator, toString emits one unbroken string.
        separator = ""
    }

    /**
     * Built once per formatter; its initializer fills both tables.
     */
    private val letters = GridLetters()

    override fun toString(): String {
        // The grid letters come from the rounded values, while the digit parts below are formatted
        // from the raw easting and northing.
        val rEasting = rounded(easting)
        val rNorthing = rounded(northing)

        val eastingLetter = letters.eastingLetter(zone, rEasting)
        val northingLetter = letters.northingLetter(zone, rNorthing)

        val sEasting = this.formatMeters(easting)
        val sNorthing = this.formatMeters(northing)

        // A shorter string is padded with zeros and only the last five characters are kept, so
        // "1234" becomes "01234" and "5432109" becomes "32109".
        val mappedEasting = if (sEasting.length < 5) "00000$sEasting" else sEasting
        val modEasting = mappedEasting.substring(mappedEasting.length - 5)

        // The same last-five rule applies here with four padding zeros; "7" gives "00007".
        val mappedNorthing = if (sNorthing.length < 5) "0000$sNorthing" else sNorthing
        val modNorthing = mappedNorthing.substring(mappedNorthing.length - 5)

        //result
        val sb = StringBuilder()

        with(sb) {
            append(numberFormat().format(zone))
            append(latBand)
            // A null separator appends nothing, and the default empty one joins the zone and band,
            // the two letters, and the two five-character parts directly.
            if (separator != null) append(separator)
            append(eastingLetter)
            append(northingLetter)
            if (separator != null) append(separator)
            append(modEasting)
            if (separator != null) append(separator)
            append(modNorthing)
        }

        return sb.toString()
    }
}
