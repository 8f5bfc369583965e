/*
 * Geographic helpers: a line-versus-bounding-box test by outcode clipping, path lengths summed
 * over consecutive points, a search for the zoom level that fits a bounding box on screen,
 * date-line and range wrapping checks, and number formatting. Everything except lineIntersects
 * lives in the GeoHelper companion and needs no instance. Distances and path sums all go through
 * one shared private calculator, and the two DecimalFormat objects are shared by every caller.
 */
package R

import geo.BoundingBox
import geo.GeoPoint2
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

class GeoUtils {
    // Outcode clipping: tells whether the line between the two points reaches into the bounding box
    fun lineIntersects(lineStart: GeoPoint2, lineEnd: GeoPoint2, bbox: BoundingBox): Boolean {

        // An outcode has one bit for each side the point lies beyond: 8 north, 4 south, 2 east and
        // 1 west, with 0 meaning inside.
        var outcode0 = outcodeOf(lineStart, bbox)
        var outcode1 = outcodeOf(lineEnd, bbox)

        // Variables used within loop
        var x: Double
        var y: Double

        // Here x stands for latitude and y for longitude, which is why a clipped point is passed
        // as computeOutcode(y, x).
        val xmax = bbox.north
        val xmin = bbox.south
        val ymax = bbox.east
        val ymin = bbox.west

        // At most four clipping steps, and a last pass that decides
        for (j in 0..4) {
            // Both points inside, we're finished (no clipping needed)
            if ((outcode0 or outcode1) == 0) {
                return true
            }
            // Both points outside on the same side, the line misses the box
            if ((outcode0 and outcode1) != 0) {
                return false
            } else {

                // Select an outcode that was outside the bounds (this is the point we clip)
                val selectedOutcode = if (outcode0 > 0) outcode0 else outcode1

                // Clip the line to the nearest edge
                val lng1 = lineStart.longitude
                val lng2 = lineEnd.longitude
                val lat1 = lineStart.latitude
                val lat2 = lineEnd.latitude
                // The bits are tested in the order north, south, east, west, so a point beyond two
                // sides is clipped to its latitude edge first.
                if (selectedOutcode and 0x08 > 0) { // North

                    x = xmax

                    // The point is moved along the line to the north edge. From (lat 0, lng 0) to
                    // (lat 10, lng 10) with north at 5, y = 0 + 10·(5−0)/(10−0) = 5, so the
                    // clipped point is (5, 5).
                    y = lng1 + (lng2 - lng1) * (xmax - lat1) / (lat2 - lat1)
                } else if (selectedOutcode and 0x04 > 0) { // South

                    x = xmin

                    y = lng1 + (lng2 - lng1) * (xmin - lat1) / (lat2 - lat1)
                } else if (selectedOutcode and 0x02 > 0) { // East

                    // For the east and west edges, the code solves for the latitude where the line
                    // meets that edge's longitude.
                    x = lat1 + (lat2 - lat1) * (ymax - lng1) / (lng2 - lng1)
                    y = ymax
                } else { // West
                    x = lat1 + (lat2 - lat1) * (ymin - lng1) / (lng2 - lng1)
                    y = ymin
                }

                // Recompute the outcode of the clipped point
                if (selectedOutcode == outcode0) {
                    // The clipped point replaces the endpoint that was outside. A point lying
                    // exactly on an edge fails the strict comparisons in computeOutcode, so it
                    // gets no bit for that edge.
                    outcode0 = computeOutcode(y, x, bbox)
                } else {
                    outcode1 = computeOutcode(y, x, bbox)
                }
            }
        }
        // Not reached: after four clips both points lie inside or share an outside side.
        return true
    }



    companion object GeoHelper {

        /**
         * Longitude comes first here, unlike the latitude-first order of most other functions.
         */
        fun computeOutcode(lng: Double, lat: Double, bbox: BoundingBox): Int {

            var outCode = 0
            if (bbox.contains(lat, lng)) {
                return outCode
            }

            // The else-if chains set at most one latitude bit and one longitude bit, so a
            // northeast point gets 8 or 2, which is 10.
            if (lat > bbox.north) {
                outCode = outCode or 8
            } else if (lat < bbox.south) {
                outCode = outCode or 4
            }

            if (lng > bbox.east) {
                outCode = outCode or 2
            } else if (lng < bbox.west) {
                outCode = outCode or 1
            }
            return outCode
        }

        fun outcodeOf(p: GeoPoint2, bbox: BoundingBox): Int = computeOutcode(p.longitude, p.latitude, bbox)

        /**
         * The arguments go to the calculator in the order lat1, lng1, lat2, lng2, as
         * distanceBetween passes them.
         */
        fun distance(x1: Double, y1: Double, x2: Double, y2: Double): Double {
            return calculator.distance(x1, y1, x2, y2)
        }

        fun distanceBetween(from: GeoPoint2, to: GeoPoint2): Double {
            return distance(from.latitude, from.longitude, to.latitude, to.longitude)
        }


        /**
         * At most one fraction digit and a '.' separator; 12.34 prints as "12.3" and 5.0 as "5".
         */
        fun formatCoarse(value: Double): String {
            return coarseFormat.format(value)

        }

        /**
         * Keeps up to nine fraction digits and drops trailing zeros.
         */
        fun formatPrecise(value: Double): String {
            return preciseFormat.format(value)
        }

        /**
         * Uses the same pattern as formatCoarse, so the two give the same output.
         */
        fun formatShort(value: Double): String {
            return coarseFormat.format(value)
        }

        fun pathLengthFrom(list: ArrayList<GeoPoint2>?, startIndex: Int): Double {
            var distance = 0.0

            // A null list, fewer than two points or a start index past the end all give 0.
            if (list == null || list.size < 2 || startIndex >= list.size) return 0.0
            var current = list.get(startIndex)
            var next: GeoPoint2?

            for (i in startIndex + 1 until list.size) {
                next = list.get(i)
                // The sum covers the segments between consecutive points from startIndex to the
                // end of the list.
                distance += calculator.distance(current, next)
                current = next
            }

            return distance
        }
        fun pathLength(list: List<GeoPoint2>?): Double {
            var distance = 0.0

            // Returns 0 for a null list or one with fewer than two points; otherwise it sums the
            // segments from the first point to the last.
            if (list == null || list.size < 2) return distance
            var current = list.get(0)
            var next: GeoPoint2?

            for (i in 1..list.size - 1) {
                next = list.get(i)
                distance += calculator.distance(current, next)
                current = next
            }

            return distance
        }

        fun pathLengthOf(vararg gPoints: GeoPoint2): Double {
            // Zero or one point gives 0.
            if (gPoints.size < 2) return 0.0
            var total = 0.0
            var prev = gPoints[0]
            for (i in 1 until gPoints.size) {
                total += calculator.distance(prev, gPoints[i])
                prev = gPoints[i]
            }
            return total
        }
        /**
         * Tries zooms from maxZoom down to 1 and returns the first, and so the highest, zoom at
         * which the screen covers more metres than the box in both width and height.
         */
        fun findZoomLevel(
            bbox: BoundingBox,
            screenWidthPx: Int,
            screenHeightPx: Int,
            densityScale: Float = 1f,
            maxZoom: Int = 19,
            tileSizePx: Int = 256
        ): Int {
            val targetWidthMeters = bbox.widthMeters()
            val targetHeightMeters = bbox.heightMeters()
            val lat = bbox.center().latitude

            for (z in maxZoom downTo 1) {
                // At the equator with 256-pixel tiles and density 1, zoom 1 gives 40,075,016.69 /
                // 512 ≈ 78,271.5 metres per pixel.
                val mPerPx = metersPerPixel(lat, z, densityScale, tileSizePx.toLong())
                // Despite the Px in their names, these values are the metres the whole screen
                // spans at this zoom.
                val bboxWidthPx = screenWidthPx * mPerPx
                val bboxHeightPx = screenHeightPx * mPerPx

                if (bboxWidthPx > targetWidthMeters && bboxHeightPx > targetHeightMeters) {
                    return z
                }
            }
            // Returned when even zoom 1 cannot fit the box.
            return -1
        }

        private fun metersPerPixel(lat: Double, zoom: Int, densityScale: Float, tileSizePx: Long): Double {
            val earthCirc = 40075016.68557849
            val latRad = lat * 0.017453292519943295
            // The shift computes the tile size times 2^zoom, which is the width of the world in
            // pixels at this zoom; cos(lat) shrinks the metres per pixel away from the equator.
            return cos(latRad) * earthCirc / ((tileSizePx shl zoom) * densityScale)
        }





        fun crossesDateLine(from: GeoPoint2, to: GeoPoint2): Boolean {
            val lng1 = from.longitude
            val lng2 = to.longitude

            // Only two longitudes that RangeHelper.hasOppositeSigns accepts can count as crossing.
            if (!RangeHelper.hasOppositeSigns(lng1, lng2)) return false

            val diff = abs(lng1 - lng2)
            // diff2 is the gap going the other way around through ±180. For 170 and −170, diff is
            // 340 and diff2 is |190 − 170| = 20, so the result is true. For 10 and −10, diff is 20
            // and diff2 is 340, so it is false.
            val diff2 = abs((min(lng1, lng2) + 360) - max(lng1, lng2))

            return diff2 < diff
        }

        fun normalizeBearing(d: Float): Float {
            return RangeHelper.wrap(d, 360)
        }
        fun normalizeDegrees(i: Int): Int {
            return RangeHelper.wrap(i.toLong(), 360).toInt()
        }

        /**
         * For 190 in −180..180, (180 + 190)/360 truncates to 1, giving 190 − 360 = −170. For −190
         * it gives −190 + 360 = 170. Values inside the range, including the two ends, are returned
         * unchanged.
         */
        fun wrapValue(value: Double, min: Double, max: Double): Double {
            val range = max - min
            return when {

                value < min -> value + (range * ((max + Math.rint(abs(value))) / range).toInt())
                value > max -> value - (range * ((max + Math.rint(abs(value))) / range).toInt())

                else -> value
            }
        }

        /**
         * Limits to -90..90: 100 becomes 90.
         */
        fun clampLatitude(value: Double): Double {
            return value.coerceIn(-90.0, 90.0)
        }

        fun wrapLongitude(value: Double): Double {
            return wrapValue(value, -180.0, 180.0)
        }

        /**
         * The one calculator behind distance, distanceBetween and all three path sums.
         */
        private val calculator = GeoCalc()
        private val lazyCalculator = lazy { DistanceCalculator.HaversineCalculator() }

        /**
         * Locale.US fixes '.' as the decimal separator whatever the device locale is.
         */
        private val preciseFormat = DecimalFormat("##.#########", DecimalFormatSymbols(Locale.US))
        private val coarseFormat = DecimalFormat("#####.#", DecimalFormatSymbols(Locale.US))

    }
}
