/*
 * Turns a term of two whole numbers into destination points projected from the device location.
 * search matches the term and tests each number as a possible bearing. It passes the other number
 * as the distance to the VincentyCalculator's destinationPoint and labels each point through
 * formatResult. One GeoPoint and one MeasureValue are kept as fields and reused on every call, so
 * each point's coordinates are copied into a result right after it is computed.
 */
package search

import android.content.Context
import android.location.Location
import geo.BoundingBox
import geo.GeoPoint
import res.ExportStrings
import R.AppLog
import R.DistanceCalculator
import R.MeasureValue
import R.UnitFormatter
import java.util.regex.Pattern

/**
 * Calculates destination points from the current location for a bearing and a distance.
 *
 * Expects input of two numbers separated by one or more spaces.
 *  - if the 1st value is within +/-360 it is taken as bearing, the 2nd as distance.
 *  - if the 2nd value is within +/-360 it is taken as bearing, the 1st as distance.
 */
class LocalCoordinateSource : SearchProvider {
    private val enabled = true
    private val pattern: Pattern

    private val point = GeoPoint()
    private val formatter = MeasureValue()
    private val converter = DistanceCalculator.VincentyCalculator()

    init {
        // Only unsigned integers separated by spaces match, so negative or decimal values never
        // reach isInRange and its lower bound is never hit.
        pattern = Pattern.compile("([0-9]+) +([0-9]+)")
    }

    override fun isEnabled() = enabled

    /**
     * Produces "distance / compass point (bearing)", with both numbers formatted by UnitFormatter
     * through the shared formatter.
     */
    private fun formatResult(
        context: Context, brngDevFromMe: Double, distFromMe: Double
    ): String = UnitFormatter.formatDistance(distFromMe, formatter).format(context) +
            " / " +
            UnitFormatter.compassPoint(brngDevFromMe.toFloat()) +
            " (" + UnitFormatter.formatBearing(brngDevFromMe.toFloat(), formatter).format(context) + ")"

    private fun isInRange(value: Double) = value >= -360.0 && value <= 360.0

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewbounds: BoundingBox,
        location: Location?
    ): List<SearchResult>? {
        val l = ArrayList<SearchResult>()
        // With no known location no point can be projected, so an empty list, not null, is
        // returned.
        location ?: return l

        var m = pattern.matcher(searchTerm)
        if (m.matches() && m.groupCount() >= 2) {
            try {
                var value1 = m.group(1)!!.toDouble()
                var value2 = m.group(2)!!.toDouble()
                val typeName = ctx.getString(ExportStrings.searchres_type_bearing_dist)
                val fromLat = location.latitude
                val fromLon = location.longitude
                val addrStr = typeName


                // Both branches can add a result: "100 200" yields bearing 100 at distance 200 and
                // bearing 200 at distance 100. "90 500" yields only the first, since 500 is out of
                // range, and "400 500" yields nothing.
                if (isInRange(value1)) {
                    // point is overwritten by the next destinationPoint call, so its latitude and
                    // longitude are copied into the result before the second branch runs.
                    converter.destinationPoint(fromLat, fromLon, value2, value1, point)
                    val description = formatResult(ctx, value1, value2)
                    l.add(
                        SearchResult(
                            "EXAMPLEAPP", addrStr, point.latitude, point.longitude, description
                        ).apply {
                            type = "Coordinate"
                        })
                }

                if (isInRange(value2)) {
                    // The arguments are swapped compared with the branch above: value2 is the
                    // bearing and value1 the distance.
                    converter.destinationPoint(fromLat, fromLon, value1, value2, point)
                    val description = formatResult(ctx, value2, value1)
                    l.add(
                        SearchResult(
                            "EXAMPLEAPP", addrStr, point.latitude, point.longitude, description
                        ).apply {
                            type = "Coordinate"
                        })
                    return l
                }
            } catch (e: Exception) {
                // Any failure is logged, and the list is still returned with whatever was added
                // before it.
                AppLog.logError(e)
            }
        }

        return l
    }
}
