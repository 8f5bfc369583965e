/*
 * Converts between WGS84 latitude/longitude and UTM using proj4j, and derives zone numbers,
 * latitude band letters and zone bounding boxes. Encoding checks the range, picks a zone and band,
 * builds a proj4 UTM spec and projects into a CoordinateBase. Decoding and parseUtm rebuild that
 * spec from zone and band and project back into an MgrsPoint. Transforms are cached by spec
 * string, and all projections share scratchIn and scratchOut, so one instance must not be used by
 * several threads at once.
 */
package R

import android.location.Location
import geo.BoundingBox
import geo.GeoPoint2
import geo.MgrsPoint
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate
import java.util.Locale
import java.util.regex.Pattern

/**
 * Class to convert between WGS84 and UTM coordinates.
 */
open class UtmConverter : CoordinateTextFormatter() {
    /**
     * Source or target of every transform, built once in init from a longlat WGS84 definition.
     */
    private val wgs84Crs: CoordinateReferenceSystem

    private var targetCrs: CoordinateReferenceSystem? = null
    private var utmCrs: CoordinateReferenceSystem? = null

    private var toTransform: CoordinateTransform? = null
    private var fromTransform: CoordinateTransform? = null

    /**
     * Spec strings of the cached toTransform and fromTransform, so consecutive conversions in the
     * same zone skip creating a new CRS and transform.
     */
    private var lastTargetSpec: String? = null
    private var lastUtmSpec: String? = null

    private val reuseCoord = CoordinateBase()

    private val scratchLatLon = DoubleArray(2)

    private val reuseBBox = BoundingBox()

    private val transformFactory = CoordinateTransformFactory()
    private val crsFactory = CRSFactory()

    init {
        wgs84Crs = crsFactory.createFromParameters(
            "WGS84",
            "+proj=longlat +ellps=WGS84 +datum=WGS84 +units=degrees"
        )
    }

    private val scratchIn = ProjCoordinate()
    private val scratchOut = ProjCoordinate()

    /**
     * The hemisphere comes from the band letter rather than a latitude sign, because only zone,
     * band, easting and northing are known here.
     */
    override fun decode(coord: CoordinateBase, latLon: MgrsPoint) {
        val south = hemisphereOf(coord.latBand) == "S"
        val spec = buildProjSpec(coord.zone, south)
        utmToLatLon(spec, coord.easting, coord.northing, latLon)
    }

    /**
     * Fills the given MgrsPoint from scratchOut, where x is longitude and y is latitude, and
     * returns that same object.
     */
    private fun utmToLatLon(utmSpec: String, x: Double, y: Double, latLon: MgrsPoint): MgrsPoint {
        if (lastUtmSpec == null || lastUtmSpec != utmSpec) {
            utmCrs = crsFactory.createFromParameters("utm2latlon", utmSpec)
            fromTransform = transformFactory.createTransform(utmCrs, wgs84Crs)
            lastUtmSpec = utmSpec
        }
        scratchIn.x = x
        scratchIn.y = y
        fromTransform?.transform(scratchIn, scratchOut)
        latLon.longitude = scratchOut.x
        latLon.latitude = scratchOut.y
        return latLon
    }

    /**
     * Converts a UTM string into Lat/Lon values.
     *
     * @param utms The UTM string. Like: 32 U 500000 5500000
     * @param latLon The [MgrsPoint] object where the result is to be returned.
     * @throws IllegalArgumentException
     */
    override fun parseUtm(utms: String, latLon: MgrsPoint) {
        // For example, "32 U 500000 5500000" gives zone 32 and band U, which is northern, so the
        // spec is built without +south.
        val m = utmPattern.value.matcher(utms)
        if (!m.matches() || m.groupCount() < 4) {
            throw IllegalArgumentException("Wrong format: $utms")
        }

        val utmZone = m.group(1).toInt()
        val latZone = m.group(2)
        val easting = m.group(3).toDouble()
        val northing = m.group(4).toDouble()
        val spec = buildProjSpec(utmZone, hemisphereOf(latZone) == "S")
        utmToLatLon(spec, easting, northing, latLon)
    }

    /**
     * Strings containing + or = are read as proj4 parameter lists, and anything else is looked up
     * as a CRS name.
     */
    private fun parseCrs(s: String): CoordinateReferenceSystem {
        val crs: CoordinateReferenceSystem = if (s.indexOf("+") >= 0 || s.indexOf("=") >= 0) {
            crsFactory.createFromParameters("Anon", s)
        } else {
            crsFactory.createFromName(s)
        }
        return crs
    }

    /**
     * Converts a Lat/Lon coordinate into easting and northing values.
     *
     * @param toSpec String representation of the CRS (EPSG0.., or proj4...).
     * @param lon The longitude value.
     * @param lat The latitude value.
     * @param reuse Array with two elements; will have the easting + northing values when finished.
     */
    fun latLonToUtm(toSpec: String, lon: Double, lat: Double, reuse: DoubleArray) {
        // Any target CRS spec is accepted, and the transform is rebuilt only when toSpec differs
        // from the previous call. reuse needs two elements: easting goes to index 0 and northing
        // to index 1.
        if (lastTargetSpec == null || lastTargetSpec != toSpec) {
            targetCrs = parseCrs(toSpec)
            toTransform = transformFactory.createTransform(wgs84Crs, targetCrs)
            lastTargetSpec = toSpec
        }
        scratchIn.x = lon
        scratchIn.y = lat
        toTransform!!.transform(scratchIn, scratchOut)

        reuse[0] = scratchOut.x
        reuse[1] = scratchOut.y
    }

    /**
     * A and C through M count as southern, and everything else as northern. A null band fails on
     * !!, and lowercase letters give N.
     */
    private fun hemisphereOf(latBand: String?): String {
        return if ("ACDEFGHJKLM".indexOf(latBand!!) > -1) "S" else "N"
    }

    private fun zoneLongitude(zoneNumber: Int, latBand: String): Double {
        if ("V" == latBand && zoneNumber == 32) {
            return -3.0 + (zoneNumber - 1) * 6 - 180       // zone 32V is shifted west
        }
        if ("X" == latBand && (zoneNumber == 32 || zoneNumber == 34 || zoneNumber == 36)) {
            return 3.0 + (zoneNumber - 1) * 6 - 180        // east edges of 31X, 33X and 35X are shifted east
        }
        if ("X" == latBand && (zoneNumber == 33 || zoneNumber == 35 || zoneNumber == 37)) {
            return -3.0 + (zoneNumber - 1) * 6 - 180       // zones 33X, 35X and 37X are widened west
        }
        return ((zoneNumber - 1) * 6 - 180).toDouble()
    }

    /**
     * The right edge is the left edge of the next zone number, and the latitudes come from the
     * band table. For example, zone 32 with band U gives bottom 48, top 56, left 6 and right 12.
     */
    private fun computeZoneBBox(zoneNum: Int, latZone: String, bbox: BoundingBox?) {
        val reuse = bbox ?: BoundingBox()
        latBandBoundsFor(latZone, scratchLatLon)
        val bottom = scratchLatLon[0]
        val top = scratchLatLon[1]

        val leftLon = zoneLongitude(zoneNum, latZone)
        val rightLon = zoneLongitude(zoneNum + 1, latZone)

        reuse.set(top, rightLon, bottom, leftLon)
    }


    /**
     * The hemisphere follows the sign of lat, so latitude 0 counts as northern.
     */
    private fun utmSpecFor(zone: Int, lat: Double): String =
        buildProjSpec(zone, lat < 0)

    fun zoneBBox(lon: Double, lat: Double, reuseBBox: BoundingBox) {
        val zoneNum = zoneNumber(lon, lat)
        val latZone = latBandLetter(lat)
        computeZoneBBox(zoneNum, latZone, reuseBBox)
    }

    /**
     * Returns the text of the shared reuseCoord, which the next call overwrites.
     */
    override fun format(lat: Double, lon: Double): String {
        encodeInto(lat, lon, reuseCoord)
        return reuseCoord.toString()
    }

    override fun encodeInto(lat: Double, lon: Double, reuseCoord: CoordinateBase) {
        encode(lat, lon, reuseCoord, false)
    }

    /**
     * With keepCurrentZone, zone and band come from target, so the point is projected into that
     * zone and band must be non-null. For example, lat 50 and lon 8 give band U and zone 8/6+31 =
     * 32; scratchLatLon then receives the easting and northing.
     */
    fun encode(lat: Double, lon: Double, coordReuse: CoordinateBase?, keepCurrentZone: Boolean) {
        val target = coordReuse ?: CoordinateBase()

        checkRange(lat, lon)

        val zone = if (keepCurrentZone) target.zone else zoneNumber(lon, lat)
        val band = if (keepCurrentZone) target.latBand else latBandLetter(lat)

        val utmSpec = utmSpecFor(zone, lat)
        latLonToUtm(utmSpec, lon, lat, scratchLatLon)
        target.set(zone, band!!, scratchLatLon[0], scratchLatLon[1])
    }

    override fun encodeGeoPoint(gp: GeoPoint2, coordReuse: CoordinateBase) {
        encodeInto(gp.latitude, gp.longitude, coordReuse)
    }

    fun encodeGeoPointWithFlag(gp: GeoPoint2, coordReuse: CoordinateBase, keepCurrentZone: Boolean) {
        encode(gp.latitude, gp.longitude, coordReuse, keepCurrentZone)
    }

    override fun encodeLocation(loc: Location, coordReuse: CoordinateBase) {
        encodeInto(loc.latitude, loc.longitude, coordReuse)
    }

    /**
     * The bounds are inclusive: latitude -80 and 84 pass, while -80.001 throws.
     */
    fun checkRange(lat: Double, lon: Double) {
        if (lat < -80.0 || lat > 84.0 || lon < -180.0 || lon > 180.0) {
            throw IllegalArgumentException("Valid range: latitude [-80,84], longitude [-180,180].")
        }
    }

    /**
     * Uppercases the letter and finds its table index. U is index 16, giving ds[0] = 48.0 and
     * ds[1] = 56.0. Letters outside the table, such as I, throw.
     */
    fun latBandBoundsFor(utmLatZoneGiven: String, ds: DoubleArray?) {
        var ds = ds
        if (ds == null || ds.size != 2) {
            ds = DoubleArray(2)
        }

        var i = -1

        val utmLatZone = utmLatZoneGiven.uppercase(Locale.ROOT)

        for (j in latBandLetters.indices) {
            if (latBandLetters[j] == utmLatZone) {
                i = j
                break
            }
        }

        if (i == -1) {
            throw IllegalArgumentException("Illegal utmZone $utmLatZone")
        }

        ds[0] = latBandBounds[i]
        ds[1] = latBandBounds[i + 1]
    }

    /**
     * Each lower bound is inclusive, so 0.0 gives N and -0.1 gives M. No upper check is made, so
     * every latitude of 72 or more gives X.
     */
    fun latBandLetter(lat: Double): String {
        if (lat < -72.0) return "C"
        if (lat < -64.0) return "D"
        if (lat < -56.0) return "E"
        if (lat < -48.0) return "F"
        if (lat < -40.0) return "G"
        if (lat < -32.0) return "H"
        if (lat < -24.0) return "J"
        if (lat < -16.0) return "K"
        if (lat < -8.0) return "L"
        if (lat < 0.0) return "M"
        if (lat < 8.0) return "N"
        if (lat < 16.0) return "P"
        if (lat < 24.0) return "Q"
        if (lat < 32.0) return "R"
        if (lat < 40.0) return "S"
        if (lat < 48.0) return "T"
        if (lat < 56.0) return "U"
        if (lat < 64.0) return "V"
        if (lat < 72.0) return "W"
        return "X"
    }

    fun zoneNumber(lon: Double, lat: Double): Int {
        val latZone = latBandLetter(lat)
        if ("V" == latZone) {
            if (lon > 3.0 && lon <= 12.0) {
                return 32
            }
        } else if ("X" == latZone) {
            if (lon > 0.0 && lon <= 9.0) {
                return 31
            } else if (lon > 9.0 && lon <= 21.0) {
                return 33
            } else if (lon > 21.0 && lon <= 33.0) {
                return 35
            } else if (lon > 31.0 && lon <= 42.0) {
                return 37
            }
        }

        // Zones are 6 degrees wide, starting at -180. For example, lon -3 gives 177/6+1 = 30.5,
        // truncated to 30.
        val res = ((if (lon < 0.0) (lon + 180) / 6 + 1 else lon / 6 + 31).toInt())
        // Only lon 180 reaches 61 (30+31), which wraps to zone 1.
        return if (res > 60.0) (res - 60).toInt() else res
    }

    /**
     * For example, zone 33 south gives "+proj=utm +zone=33 +south +ellps=WGS84 +datum=WGS84
     * +units=m +no_defs".
     */
    fun buildProjSpec(zone: Int, south: Boolean): String =
        buildString {
            append("+proj=utm +zone=")
            append(zone)
            append(" ")
            if (south) append("+south ")
            append("+ellps=WGS84 +datum=WGS84 +units=m +no_defs")
        }

    companion object {
        /**
         * 21 ascending bounds for 20 bands: band i spans latBandBounds[i] to latBandBounds[i+1],
         * each 8 degrees except X, which spans 72 to 84.
         */
        private val latBandBounds = doubleArrayOf(
            -80.0,
            -72.0,
            -64.0,
            -56.0,
            -48.0,
            -40.0,
            -32.0,
            -24.0,
            -16.0,
            -8.0,
            0.0,
            8.0,
            16.0,
            24.0,
            32.0,
            40.0,
            48.0,
            56.0,
            64.0,
            72.0,
            84.0
        )

        private val latBandLetters = arrayOf(
            "C",
            "D",
            "E",
            "F",
            "G",
            "H",
            "J",
            "K",
            "L",
            "M",
            "N",
            "P",
            "Q",
            "R",
            "S",
            "T",
            "U",
            "V",
            "W",
            "X"
        )

        /**
         * Returns the internal array itself, so changes by a caller affect every instance.
         */
        fun getBandLetters(): Array<String> {
            return latBandLetters
        }

        fun getBandBounds(): DoubleArray {
            return latBandBounds
        }

        /**
         * Compiled on first use. It expects one or two zone digits, one letter from A to X, and
         * two numbers of up to 16 digits, dots or commas, with optional spaces between them.
         */
        private val utmPattern = lazy { createUtmPattern() }

        private fun createUtmPattern(): Pattern {
            return Pattern.compile("([0-9]{1,2}) *([A-X]{1}) *([0-9.,]{1,16}) *([0-9.,]{1,16})")
        }
    }
}
