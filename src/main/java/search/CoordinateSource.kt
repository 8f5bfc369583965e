/*
 * Recognizes a search term that is itself a latitude/longitude pair and returns it as a single
 * coordinate result, or null when the term does not fit the pattern.
 */
package search

import android.content.Context
import android.location.Location
import geo.BoundingBox
import R.AppLog
import java.util.regex.Pattern

class CoordinateSource : SearchProvider {

    private val enabled = true

    override fun isEnabled() = enabled

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        // matches() needs the whole term to fit: "-33.9 151.2" and "48.1, 11.5" each give one
        // result. "48.1 ,11.5" and "95 10" give null, because the separator must be one space or
        // comma right after the latitude, and the latitude cannot exceed 90.
        val m = COORDINATE_PATTERN.matcher(searchTerm)
        if (m.matches() && m.groupCount() >= 2) {
            try {
                val latStr = m.group(1)
                val lonStr = m.group(2)
                if (latStr != null && lonStr != null) {
                    val lat = latStr.toDouble()
                    val lon = lonStr.toDouble()
                    return listOf(SearchResult("Coordinate Lat/Lon", "Lat, Lon: $searchTerm", lat, lon).apply {
                        type = "Coordinate"
                    })
                }
            } catch (nfe: NumberFormatException) {
                AppLog.logError(nfe)
            }
        }
        return null
    }

    companion object {

        /**
         * The Regex pattern to use for latitude + longitude matching.
         */
        private val COORDINATE_PATTERN =
                Pattern.compile("^([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))[ ,]\\s*([-+]?(?:180(?:\\.0+)?|(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?))$")
    }
}
