/*
 * Turns a latitude/longitude pair into display text in a coordinate format chosen by preference
 * keys. The two preference entry points read the format key and the reference-system key and pass
 * them to createFormatter. createFormatter picks UTM, NZTM or MGRS by format alone, picks one of
 * the lat/lon styles when the registry supports the parsed SRID, and otherwise falls back to a
 * plain decimal formatter. The lat/lon and decimal formatters share CoordFormatter, which clamps
 * and wraps the input and optionally reprojects it. transform stores the result in per-instance
 * fields that x and y then read.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import geo.BoundingBox
import R.Angle
import R.GeoUtils
import R.MgrsParser
import R.UtmConverter
import R.ErrorMessages
import java.text.DecimalFormat
import kotlin.math.abs

object CoordFormatFactory {

    /**
     * Create a CoordFormatter from application's default preferences.
     */
    fun fromDefaultPreferences(ctx: Context): CoordProvider {
        // When a key is unset, the format falls back to plain lat/lon and the reference system to
        // "epsg:4326". The elvis repeats each default because getString returns a nullable String.
        val pm = PreferenceManager.getDefaultSharedPreferences(ctx)
        val format = pm.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: "pref_def_coords_latlon"
        val refSystem = pm.getString("pref_def_coord_ref", "epsg:4326") ?: "epsg:4326"

        return createFormatter(ctx, format, refSystem)
    }

    /**
     * Create a CoordFormatter from the given preferences.
     */
    fun fromPreferences(ctx: Context, prefs: SharedPreferences): CoordProvider {
        // Uses the same keys and defaults as fromDefaultPreferences, but reads them from the
        // supplied preferences object.
        val format = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: "pref_def_coords_latlon"
        val refSystem = prefs.getString("pref_def_coord_ref", "epsg:4326") ?: "epsg:4326"

        return createFormatter(ctx, format, refSystem)
    }

    /**
     * UTM, NZTM and MGRS ignore prefRefSystem. A lat/lon style whose SRID the registry does not
     * support, for example "pref_def_coords_latlon.dms" with an unknown SRID, falls through to
     * DecimalCoordFormatter, as does any unknown format value.
     */
    fun createFormatter(ctx: Context, prefValFormat: String, prefRefSystem: String): CoordProvider {
        when (prefValFormat) {
            "pref_def_coords_utm" -> return UtmFormatter()
            "pref_def_coords_nztm" -> return NztmFormatter(ctx)
            "pref_def_coords_mgrs" -> return MgrsFormatter()
        }

        // Only the three lat/lon styles depend on registry support, because they reproject through
        // CoordFormatter before formatting degrees.
        if (ProjectionRegistry.getInstance().supports(ModeChecker.parseSrid(prefRefSystem))) {
            when (prefValFormat) {
                "pref_def_coords_latlon" -> return DecimalDegreesFormatter(ctx, prefRefSystem)
                "pref_def_coords_latlon.dms" -> return DegMinSecFormatter(ctx, prefRefSystem)
                "pref_def_coords_latlon.dm" -> return DegMinFormatter(ctx, prefRefSystem)
            }
        }

        // when in doubt, use this
        return DecimalCoordFormatter(ctx, prefRefSystem)
    }

    /**
     * Use Decimal Degrees format for lat/lon.
     */
    class DecimalDegreesFormatter(ctx: Context, prefRefSystem: String) : CoordFormatter(ctx, prefRefSystem) {
        /**
         * The pattern gives at least four and at most six fraction digits. For example, 47.5
         * becomes "47.5000" and 12.3456789 becomes "12.345679". The digits are taken from the
         * absolute value, so the sign appears only as the hemisphere letter.
         */
        private val decimalFormat = DecimalFormat("##0.0000##")

        /**
         * Create a geo-location-String from the given geo-location.
         */
        private fun formatLatLon(ctx: Context, lat: Double, lon: Double, sep: String): String {
            return formatLatitude(lat) + sep + formatLongitude(lon)
        }

        /**
         * Returns the given latitude-value formatted.
         */
        private fun formatLatitude(lat: Double): String {
            val sb = StringBuilder()
            sb.append(decimalFormat.format(abs(lat))).append('°')
            // A latitude of exactly 0 is labelled N.
            sb.append(" ").append(if (lat >= 0) "N" else "S")
            return sb.toString()
        }

        /**
         * Returns the given longitude-value formatted.
         */
        private fun formatLongitude(lon: Double): String {
            val sb = StringBuilder()
            sb.append(decimalFormat.format(abs(lon))).append('°')
            sb.append(" ").append(if (lon > 0) "E" else "W")
            return sb.toString()
        }

        override fun formatCoords(lat: Double, lon: Double, sep: String): String {
            // transform stores its result in instance fields, so y (latitude or northing) and x
            // (longitude or easting) must be read right after the call, in this order of use.
            transform(lat, lon)
            return formatLatLon(appContext, y, x, sep)
        }

        companion object {
            const val DEFAULT_DIGITS = 8
        }
    }

    /**
     * Use Degree:Minute as Lat/Lon format.
     */
    class DegMinFormatter(ctx: Context, prefRefSystem: String) : CoordFormatter(ctx, prefRefSystem) {
        /**
         * One Angle instance is reused for both axes, so every set must come directly before its
         * matching format call.
         */
        private val degMinConverter = Angle(0.0)

        /**
         * Format the geo-location-String from the given geo-location.
         */
        private fun formatDegMin(lat: Double, lon: Double, sep: String): String {
            // Latitude is set and formatted before longitude overwrites the shared value; swapping
            // these steps would format the wrong axis.
            degMinConverter.setDecimalDegrees(lat)
            var str = degMinConverter.formatLatitude(Angle.Format2.DEGMIN)
            degMinConverter.setDecimalDegrees(lon)
            str += sep + degMinConverter.formatLongitude(Angle.Format2.DEGMIN)

            return str
        }

        override fun formatCoords(lat: Double, lon: Double, sep: String): String {
            transform(lat, lon)
            return formatDegMin(y, x, sep)
        }
    }

    /**
     * Use Degree:Minute:Second as Lat/lon format.
     */
    class DegMinSecFormatter(ctx: Context, prefRefSystem: String) : CoordFormatter(ctx, prefRefSystem) {
        private val degMinSecConverter = Angle(0.0)

        /**
         * Create a geo-location-String from the given geo-location.
         */
        private fun formatDegMinSec(lat: Double, lon: Double, sep: String): String {
            degMinSecConverter.setDecimalDegrees(lat)
            var str = degMinSecConverter.formatLatitude(Angle.Format2.DEGMINSEC_STEADY_LENGTH)
            degMinSecConverter.setDecimalDegrees(lon)
            str += sep + degMinSecConverter.formatLongitude(Angle.Format2.DEGMINSEC_STEADY_LENGTH)

            return str
        }

        override fun formatCoords(lat: Double, lon: Double, sep: String): String {
            transform(lat, lon)
            return formatDegMinSec(y, x, sep)
        }
    }

    /**
     * Formats positions as projected NZTM coordinates with up to two decimals. It accepts only
     * points inside one of two boxes on either side of the antimeridian, and it does not use
     * CoordFormatter's clamping or label logic.
     */
    private class NztmFormatter(ctx: Context) : CoordFormatterBase() {
        private val projection = ProjectionRegistry.getInstance()
        private val decimalFormat = DecimalFormat("##0.##")
        private val buffer = DoubleArray(2)

        private fun isInBounds(lat: Double, lon: Double): Boolean {
            if (nzBoundsEast.contains(lat, lon)) return true
            return nzBoundsWest.contains(lat, lon)
        }

        override fun getDisplayName(ctx: Context): String = "NZTM2000"

        override fun formatCoords(lat: Double, lon: Double, sep: String): String {
            // The bounds check runs before any projection, so points outside both boxes never
            // reach the registry and return fixed text instead.
            if (!isInBounds(lat, lon)) return "NZTM: Out of bounds"

            // The registry takes longitude before latitude; buffer[0] is then written first and
            // buffer[1] second, separated by sep.
            projection.transformToBuffer(2193, lon, lat, buffer, false, true)
            return StringBuilder().append(decimalFormat.format(buffer[0])).append(sep).append(decimalFormat.format(buffer[1])).toString()
        }

        companion object {
            private val nzBoundsEast = BoundingBox(-8.0, 180.0, -53.0, 165.0)
            private val nzBoundsWest = BoundingBox(-8.0, -156.0, -53.0, -180.0)
        }
    }

    /**
     * Provide UTM
     */
    class UtmFormatter : CoordFormatterBase() {
        private val utmConverter = UtmConverter()

        override fun getDisplayName(ctx: Context): String = "UTM"

        /**
         * sep is not used. Any exception from the converter becomes text: IllegalArgumentException
         * gives a fixed out-of-bounds message, and any other exception gives the ErrorMessages
         * text, so this method does not rethrow converter failures.
         */
        override fun formatCoords(lat: Double, lon: Double, sep: String): String {
            try {
                return utmConverter.format(lat, lon)
            } catch (iae: IllegalArgumentException) {
                return "UTM: Out of bounds"
            } catch (e: Exception) {
                return ErrorMessages.getMessage(e)
            }

        }
    }

    /**
     * Use Military Grid Reference System
     */
    class MgrsFormatter : CoordFormatterBase() {
        private val mgrsConverter = MgrsParser()

        override fun getDisplayName(ctx: Context): String = "MGRS"

        /**
         * As with UTM, sep is ignored and converter exceptions are returned as message text
         * instead of being thrown.
         */
        override fun formatCoords(lat: Double, lon: Double, sep: String): String {
            try {
                return mgrsConverter.format(lat, lon)
            } catch (iae: IllegalArgumentException) {
                return "MGRS: Out of range"
            } catch (e: Exception) {
                return ErrorMessages.getMessage(e)
            }
        }
    }

    /**
     * Use a decimal format to show lat/lon.
     */
    class DecimalCoordFormatter : CoordFormatter {
        /**
         * Writes at most two fraction digits. For example, 1234.567 becomes "1234.57" and 5.0
         * becomes "5".
         */
        private val decimalFormat = DecimalFormat("##0.##")

        constructor(ctx: Context, srid: Int) : super(ctx, srid) {
            // This replaces the label built in CoordFormatter's init. When the SRID is
            // unprojected, projection is null, so the label comes from the WGS84 string resource.
            label = projection?.labelFor(ctx, srid) ?: ctx.getString(R.string.coordsys_wgs84)
        }

        constructor(ctx: Context, prefRefSystem: String) : this(ctx, ModeChecker.parseSrid(prefRefSystem))

        override fun getDisplayName(ctx: Context): String = label

        override fun formatCoords(lat: Double, lon: Double, sep: String): String {
            return try {
                transform(lat, lon)
                // Writes x before y, so unprojected output is longitude first. For example, lat
                // 10, lon 20 and sep ", " give "20, 10".
                StringBuilder().append(decimalFormat.format(x)).append(sep).append(decimalFormat.format(y)).toString()
            } catch (e: Exception) {
                ErrorMessages.getMessage(e)
            }
        }
    }

    /**
     * Baseclass
     */
    abstract class CoordFormatter(ctx: Context, val srid: Int) : CoordFormatterBase() {
        /**
         * SRIDs -1 and 4326 are treated as plain lat/lon, so transform skips reprojection for them
         * and projection stays null.
         */
        private val isProjected = srid != -1 && srid != 4326
        private var buffer = DoubleArray(2)
        private var resultX: Double = 0.toDouble()
        private var resultY: Double = 0.toDouble()
        val appContext: Context = ctx.applicationContext
        val projection: ProjectionRegistry? = if (isProjected) ProjectionRegistry.getInstance() else null
        var label: String

        /**
         * The label joins name, code and description as "name/code (description)", for example
         * "A/B (C)". Missing parts are dropped, and a description with nothing before it is
         * written without parentheses.
         */
        init {
            if (isProjected) {
                buffer = DoubleArray(2)
                val sb = StringBuilder()
                projection?.let {
                    it.nameFor(srid)?.apply {
                        sb.append(this)
                    }
                    it.codeFor(srid)?.apply {
                        if (sb.isNotEmpty()) sb.append("/")
                        sb.append(this)
                    }
                    it.descriptionFor(srid)?.run {
                        var added = false
                        if (sb.isNotEmpty()) {
                            sb.append(" (")
                            added = true
                        }
                        sb.append(this)
                        if (added) {
                            sb.append(")")
                        }
                    }
                }
                label = sb.toString()
            } else label = "WGS84"
        }

        protected constructor(ctx: Context, prefRefSystem: String) : this(ctx, ModeChecker.parseSrid(prefRefSystem))

        override fun getDisplayName(ctx: Context) = label

        /**
         * Transform the lat/lon-values to the destination SRID and store it in the resultX/resultY properties.
         */
        protected fun transform(lat: Double, lon: Double) {
            // Latitude is clamped and longitude wrapped before any use, so out-of-range input is
            // normalised for both the projected path and the plain path.
            val latVal = GeoUtils.clampLatitude(lat)
            val lonVal = GeoUtils.wrapLongitude(lon)

            // The non-null assertion holds because projection is created exactly when isProjected
            // is true.
            if (isProjected) {
                projection!!.transformToBuffer(srid, lonVal, latVal, buffer)
                resultX = buffer[0]
                resultY = buffer[1]
            } else {
                resultX = lonVal
                resultY = latVal
            }
        }

        /**
         * Get the tranformed x-value after a call tou transform().
         */
        protected val x: Double
            get() = resultX

        /**
         * Get the tranformed y-value after a call tou transform().
         */
        protected val y: Double
            get() = resultY

    }
}
