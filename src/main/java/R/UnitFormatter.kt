/*
 * Turns metric measurements (speed, distance, area, altitude, bearing, data size, data rate and
 * times) into display strings tagged with a MeasureValue.Unit, picking units from the current unit
 * system (1 metric, 2 imperial, 3 nautical) and compass unit (10 degrees, 11 mils). The chosen
 * system and compass unit sit in shared object fields, set through setSystem/setCompassUnit or
 * taken from SharedPreferences by followPreferences. Most methods fill a caller-supplied
 * MeasureValue when one is given and create one otherwise. The distance and area methods accept an
 * optional UnitSettings; without one they copy defaultSettings into the shared scratchSettings, so
 * the chosen unit is worked out per call.
 */
package R

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

object UnitFormatter {
    /**
     * The formatters below are shared by every call, and DecimalFormat and SimpleDateFormat keep
     * internal state without synchronization; patterns with '#' drop trailing fraction zeros,
     * while '0' keeps them.
     */
    private val wholeFormat = DecimalFormat("#0")
    private val oneDecimalFormat = DecimalFormat("#0.0")
    private val integerFormat = DecimalFormat("###")
    private val oneDecimalHashFormat = DecimalFormat("###.#")
    private val twoDecimalFormat = DecimalFormat("##0.##")
    private val fixedTwoDecimalFormat = DecimalFormat("##0.00")
    private val degreeFormat = DecimalFormat("##0")
    private val milsFormat = DecimalFormat("###0")
    private val twoDigitFormat = DecimalFormat("00")

    private val hoursFormat = wholeFormat

    /**
     * Holds only the current system, which setSystem updates; its unit stays null, so a copy of it
     * makes each method choose the unit from the value.
     */
    private val defaultSettings: UnitSettings = UnitSettings(1)
    /**
     * One reusable settings object that the distance and area methods overwrite when no settings
     * are passed, so a call finishes with it before the next call starts.
     */
    private val scratchSettings: UnitSettings = UnitSettings(1)
    private var system = 1
    private var compassUnit = 10
    private val compassPoints = arrayOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")
    private val timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm")
    private val scratchDate: Date = Date()

    private fun normalizeAngle(degrees: Float): Float {
        // Exactly 360 is left as is; 720 becomes 0 through the remainder.
        return if (degrees > 360.0f) {
            degrees % 360
        } else if (degrees < 0.0f) {
            // Adds enough whole turns to become non-negative: -30 gives 30 / 360 = 0, plus 1, so
            // -30 + 360 = 330.
            degrees + (((-degrees).toInt() / 360 + 1) * 360)
        } else degrees
    }

    private fun formatSize(size: Double, decimals: Boolean): String {
        // Rounds to two decimals first, then String.format pads to width 7 in the default locale
        // and trim removes the padding.
        val rounded = Math.round(size * 100).toDouble() / 100.0
        return if (!decimals) String.format("%7.0f", rounded).trim() else String.format("%7.2f", rounded).trim()
    }

    /**
     * Formats a speed value in the current unit system.
     * If rounded == true then the converted value is rounded to one decimal place.
     * If wholeNumbers == true no fraction digits are displayed, otherwise one.
     */
    fun formatSpeedValue(
        speedKmH: Double,
        wholeNumbers: Boolean,
        rounded: Boolean,
        reuse: MeasureValue?
    ): MeasureValue {
        val result = reuse ?: MeasureValue()
        // convertSpeed applies the factor for the current system, so the unit picked next must
        // agree with the same system value.
        var speed = convertSpeed(speedKmH)
        val unit: MeasureValue.Unit = when (system) {
            1 -> MeasureValue.Unit.KMH
            2 -> MeasureValue.Unit.MPH
            3 -> MeasureValue.Unit.KNOTS
            else -> MeasureValue.Unit.KMH
        }
        if (rounded) {
            // Rounds to one decimal: 12.345 becomes 123.45, then 123, then 12.3.
            speed = Math.round(speed * 10).toDouble() / 10.0
        }
        return if (wholeNumbers) result.set(unit, wholeFormat.format(speed))
        else result.set(unit, oneDecimalFormat.format(speed))
    }

    fun formatTimeOfDay(timeMS: Long, reuse: MeasureValue?): MeasureValue {
        val result: MeasureValue = reuse ?: MeasureValue()
        // Reuses one shared Date instead of allocating one per call; the "HH:mm" pattern gives
        // 24-hour time in the formatter's default time zone.
        scratchDate.time = timeMS
        result.set(MeasureValue.Unit.TIME_MOMENT_HH_MM, timeFormat.format(scratchDate))
        return result
    }

    fun formatDuration(timeMS:Long, reuse: MeasureValue?) : MeasureValue {
        val result = reuse?:MeasureValue()

        // The millisecond day length 86,400,000 fits in an Int; the later subtractions use Long
        // factors for days.
        val days = (timeMS / (1000*60*60*24)).toInt()
        val hours = ((timeMS - days * (1000L*60*60*24)) / (1000*60*60)).toInt()
        val minutes = ((timeMS - days * (1000L*60*60*24) - hours * (1000*60*60)) / (1000*60)).toInt()
        val seconds = ((timeMS - days * (1000L*60*60*24) - hours * (1000*60*60) - minutes * 60 * 1000)/1000).toInt()

        val b = StringBuilder()
        // Only the two largest non-zero fields are shown: 90,061,000 ms (1 d 1 h 1 m 1 s) gives
        // "01:01" as DD_HH, 3,725,000 ms gives "01:02" as HH_MM, and 65,000 ms gives "01:05" as
        // MM_SS.
        if (days > 0) {
            b.append(twoDigitFormat.format(days)).append(":").append(twoDigitFormat.format(hours))
            result.set(MeasureValue.Unit.TIME_DURATION_DD_HH,b.toString())
        }
        else if (hours > 0) {
            b.append(twoDigitFormat.format(hours)).append(":").append(twoDigitFormat.format(minutes))
            result.set(MeasureValue.Unit.TIME_DURATION_HH_MM,b.toString())
        }
        else {
            b.append(twoDigitFormat.format(minutes)).append(":").append(twoDigitFormat.format(seconds))
            result.set(MeasureValue.Unit.TIME_DURATION_MM_SS,b.toString())
        }

        return result
    }

    /**
     * Returns the unit system (1 metric, 2 imperial, 3 nautical) the given unit belongs to.
     */
    fun decimalsFor(unit: MeasureValue.Unit): Int {
        // Matches on the declaration position of MeasureValue.Unit, so reordering that enum
        // changes the result; any position not listed maps to 1.
        return when (unit.ordinal) {
            7, 9, 16, 17, 8, 10, 18 -> 2
            12, 11, 5 -> 3
            else -> 1
        }
    }

    fun getCompassUnit(): Int {
        return compassUnit
    }

    fun getSystem(): Int {
        return system
    }

    fun setCompassUnit(unit: Int) {
        // Only 10 (degrees) and 11 (NATO mils) are accepted; anything else throws and keeps the
        // old unit.
        if (unit != 10 && unit != 11) {
            throw IllegalArgumentException("Given compass unit is not supported!")
        }
        compassUnit = unit
    }

    /** Setting of the unit system: "1" metric, "2" imperial, "3" nautical. */
    const val PREF_UNITS = "cb_units_list"

    /** Setting of the compass unit: "10" degrees, "11" NATO mils. */
    const val PREF_COMPASS_UNITS = "cb_units_compass_list"

    /**
     * SharedPreferences keeps its listeners only weakly, so holding this one in a field of the
     * object keeps it registered; changes to other keys are ignored.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == PREF_UNITS || key == PREF_COMPASS_UNITS) applyPreferences(prefs)
    }

    /**
     * Takes the unit system and the compass unit from the app's settings, now and on each change.
     */
    fun followPreferences(ctx: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // Applies the stored values at once, because the listener only fires on later changes.
        applyPreferences(prefs)
        prefs.registerOnSharedPreferenceChangeListener(prefListener)
    }

    private fun applyPreferences(prefs: SharedPreferences) {
        // A missing or non-numeric entry falls back to the default, but a numeric entry outside
        // the supported values makes setSystem throw, and then the compass setting below is not
        // applied.
        setSystem(prefs.getString(PREF_UNITS, "1")?.toIntOrNull() ?: 1)
        setCompassUnit(prefs.getString(PREF_COMPASS_UNITS, "10")?.toIntOrNull() ?: 10)
    }

    fun setSystem(system: Int) {
        if (system != 1 && system != 2 && system != 3) {
            throw IllegalArgumentException("Given type is not supported!")
        }
        // Keeps defaultSettings in step, since the distance and area methods copy it when no
        // settings are given.
        defaultSettings.system = system
        this.system = system
    }

    fun formatAcceleration(accelerations: Float, reuse: MeasureValue?): MeasureValue {
        val result = reuse?:MeasureValue()
        return result.set(MeasureValue.Unit.ACCELERATIONS, fixedTwoDecimalFormat.format(accelerations))
    }

    fun formatTolerance(metricTolerance: Float, reuse: MeasureValue?): MeasureValue {
        val result = reuse ?: MeasureValue()
        return when (system) {
            // Metric and nautical keep metres, imperial converts to feet: 5 m / 0.3048 = 16.4,
            // shown as "±16".
            1 -> MeasureValue(MeasureValue.Unit.M, '±'.toString() + integerFormat.format(metricTolerance.toDouble()))
            2 -> result.set(MeasureValue.Unit.FOOT, '±'.toString() + integerFormat.format((metricTolerance / 0.3048).toDouble()))
            else -> MeasureValue(MeasureValue.Unit.M, '±'.toString() + integerFormat.format(metricTolerance.toDouble()))
        }

    }

    fun formatAltitude(metricValue: Double, reuse: MeasureValue?): MeasureValue {
        val result = reuse ?: MeasureValue()
        return when (system) {
            1 -> result.set(MeasureValue.Unit.M, integerFormat.format(metricValue))
            // Nautical also shows altitude in feet: 100 m gives 328.08, formatted as "328".
            2, 3 -> result.set(MeasureValue.Unit.FOOT, integerFormat.format(metricValue / 0.3048))
            else -> result.set(MeasureValue.Unit.M, integerFormat.format(metricValue))
        }
    }

    /**
     * Formats the given degrees. If unit == -1 then the default unit is used.
     */
    fun formatBearing(bearing: Float, reuse: MeasureValue?, unit: Int = -1): MeasureValue {
        // Any unit other than 11 is shown in degrees, including unsupported numbers.
        val theUnit = if (unit == -1) {
            compassUnit
        } else unit
        val result = reuse ?: MeasureValue()
        val formatValue = normalizeAngle(bearing)
        return if (theUnit == 11) {
            // 6400 mils per turn over 360 degrees gives this factor: 90° becomes 1600 mils.
            result.set(MeasureValue.Unit.MILS_NATO_6400, milsFormat.format(formatValue * 17.777777777777778))
        } else {
            result.set(MeasureValue.Unit.DEGREES, degreeFormat.format(formatValue))
        }
    }

    /**
     * Gets the compass point for the given bearing
     */
    fun compassPoint(bearing: Float): String {
        // Sectors are 22.5° wide and centred on each point: 20° gives (20 - 11.25) / 22.5 = 0.39,
        // ceil 1, "NNE"; 0° gives ceil(-0.5) = 0 and 355° gives 16, and both fall into the "N"
        // branch.
        val idx = Math.ceil((RangeHelper.wrap(bearing, 360) - 11.25) / 22.5f).toInt()
        return if (idx > 0 && idx < compassPoints.size) {
            compassPoints[idx]
        } else "N"

    }

    /**
     * Formats the given angle as degrees (without decimal places).
     */
    fun formatDegrees(angle: Float): String {
        // Negative angles are wrapped first, so -90 becomes "270".
        return degreeFormat.format(normalizeAngle(angle).toDouble())
    }

    /**
     * @param bytes The value in bytes which should be used to generate the data size for display
     */
    fun formatDataSize(bytes: Long, reuse: MeasureValue = MeasureValue()) : MeasureValue {
        var value = bytes
        // Number of times the value was divided by 1024
        var unit = 0
        // Divides by 1024 at most six times, so unit ends between 0 and 6, and whole bytes below
        // 1024 stop at once.
        for (i in 0..5) {
            if (value < 1024) {
                break
            }
            value /= 1024
            unit++
        }

        when(unit) {
            // Each later branch divides the original byte count, not the truncated value, so
            // fractions are kept: 1536 bytes gives 1.5, printed with no decimals as "2" KB, while
            // 5,242,880 bytes gives "5.00" MB.
            0 -> reuse.set(MeasureValue.Unit.BYTES,value.toString())
            1 -> reuse.set(MeasureValue.Unit.KILOBYTES,formatSize(bytes / 1024.0,false))
            2 -> reuse.set(MeasureValue.Unit.MEGABYTES,formatSize(bytes / 1024.0.pow(unit.toDouble()),true))
            3 -> reuse.set(MeasureValue.Unit.GIGABYTES,formatSize(bytes / 1024.0.pow(unit.toDouble()),true))
            4 -> reuse.set(MeasureValue.Unit.TERABYTES,formatSize(bytes / 1024.0.pow(unit.toDouble()),true))
            else -> reuse.set(MeasureValue.Unit.PETABYTES,formatSize(bytes / 1024.0.pow(unit.toDouble()),true))
        }

        return reuse
    }

    fun formatDataSizeText(ctx: Context,value: Long) : String {
        // Uses a fresh MeasureValue from the default argument, so nothing shared is overwritten
        // here.
        return formatDataSize(value).format(ctx)
    }

    fun formatFileSize(ctx: Context, file: File): String {
        return formatDataSizeText(ctx, file.length())
    }

    fun formatDataRate(dataRate: Double, reuse: MeasureValue?): MeasureValue {
        val result = reuse?:MeasureValue()

        // toInt truncates toward zero: 1500 gives log10 ≈ 3.18, / 3 = 1.06, so 1 and "1.5" kbps.
        // Steps are powers of 1000, not 1024, and rates from 1e9 up go to the gigabit branch.
        // Rates below 1, such as 0, stay in bps.
        val unit = if (dataRate < 1.0) 0 else (log10(dataRate) / 3).toInt()
        // Any unit of 3 or more, that is rates from 1e9 up, falls into the gigabit branch below.
        when (unit) {
            2 -> result.set(MeasureValue.Unit.MBPS,oneDecimalFormat.format(dataRate / 1000.0.pow(unit.toDouble())))
            1 -> result.set(MeasureValue.Unit.KBPS,oneDecimalFormat.format(dataRate / 1000.0))
            0 -> result.set(MeasureValue.Unit.BPS,oneDecimalFormat.format(dataRate))
            else -> result.set(MeasureValue.Unit.GBPS,oneDecimalFormat.format(dataRate / 1000.0.pow(3.0)))
        }

        return result
    }

    /**
     * Gets the distance unit for the given value
     */
    private fun distanceUnit(metricDistance: Double, system: Int): MeasureValue.Unit {
        return when(system) {
            // Imperial switches from feet to miles at one mile: 1000 m is 0.62 mi, so FOOT;
            // nautical always uses nautical miles.
            2 -> if ((metricDistance / 1609.344).toDouble() < 1.0) MeasureValue.Unit.FOOT else MeasureValue.Unit.MILE
            3 -> MeasureValue.Unit.NAUTICAL_MILE
            else -> if ((metricDistance).toDouble() < 1000.0) MeasureValue.Unit.M else MeasureValue.Unit.KM
        }
    }

    private fun areaUnit(metricArea: Double, system: Int): MeasureValue.Unit {
        if (system == 2) {
            // Below one acre (4046.86 m²) gives square feet; above one square mile (2,589,988 m²)
            // gives square miles; exactly one square mile stays in acres.
            if (metricArea < 4046.8564224) {
                return MeasureValue.Unit.AREA_SQUAREFOOT
            }
            return if (metricArea > 2589988.0) {
                MeasureValue.Unit.AREA_SQUAREMILE
            } else MeasureValue.Unit.AREA_ACRE
        }
        // Metric and nautical both use square metres below 1,000,000 m² and square kilometres from
        // there; hectares are only used when the caller sets that unit.
        return if (metricArea < 1000000.0) MeasureValue.Unit.AREA_QM else MeasureValue.Unit.AREA_QKM
    }

    private fun roundToSignificant(value: Double): Double {
        // The max keeps the step at least 10: with digits 1, 347 becomes 34.7, rounds to 35, and
        // gives 350.
        val digits = max(1, RangeHelper.magnitude(value)).toDouble()
        val p10 = 10.0.pow(digits)
        return Math.round(value / p10) * p10
    }

    fun formatArea(
        metricArea: Double,
        settingsParam: UnitSettings?,
        result: MeasureValue
    ): MeasureValue {
        val settings = settingsParam ?: scratchSettings.copyFrom(defaultSettings)
        // When the caller passes settings with no unit, the chosen unit is written into that
        // object, so later calls with the same object keep it.
        if (settings.unit == null) {
            settings.unit = areaUnit(metricArea, settings.system)
        }
        if (settings.system == 2) {
            if (settings.unit == MeasureValue.Unit.AREA_SQUAREFOOT) {
                return result.set(
                    MeasureValue.Unit.AREA_SQUAREFOOT,
                    twoDecimalFormat.format(metricArea / 0.09290304)
                )
            }
            // In imperial any unit other than square foot or acre is shown in square miles.
            return if (settings.unit != MeasureValue.Unit.AREA_ACRE) {
                result.set(MeasureValue.Unit.AREA_SQUAREMILE, twoDecimalFormat.format(metricArea / 2589988.0))
            } else result.set(MeasureValue.Unit.AREA_ACRE, twoDecimalFormat.format(metricArea / 4046.8564224))
        }
        if (settings.unit == MeasureValue.Unit.AREA_HECTAR) {
            return result.set(MeasureValue.Unit.AREA_HECTAR, twoDecimalFormat.format(metricArea / 10000.0))
        }
        // Any metric unit other than hectare or square kilometre is shown as plain square metres.
        return if (settings.unit != MeasureValue.Unit.AREA_QKM) {
            result.set(MeasureValue.Unit.AREA_QM, twoDecimalFormat.format(metricArea))
        } else result.set(MeasureValue.Unit.AREA_QKM, twoDecimalFormat.format(metricArea / 1000000.0))
    }

    fun formatDistanceValue(
        meters: Double,
        parameterSettings: UnitSettings?,
        result: MeasureValue?
    ): MeasureValue {
        val settings = parameterSettings?:scratchSettings.copyFrom(defaultSettings)
        val target = result?:MeasureValue()
        if (settings.unit == null) {
            settings.unit = distanceUnit(meters, settings.system)
        }
        return when (settings.system) {
            2 -> {
                // Miles are computed up front but used only when the unit is neither foot nor
                // yard.
                val value = meters / 1609.344
                if (settings.unit == MeasureValue.Unit.FOOT) {
                    val feet = meters / 0.3048
                    return target.set(
                        MeasureValue.Unit.FOOT,
                        if (feet < 1000.0) twoDecimalFormat.format(feet) else integerFormat.format(feet)
                    )
                }
                if (settings.unit == MeasureValue.Unit.YARD) {
                    return target.set(MeasureValue.Unit.YARD, twoDecimalFormat.format(meters / 0.914398416))
                }
                // Compact drops trailing zeros ("1.5"), otherwise two decimals are always shown
                // ("1.50").
                if (settings.compact) {
                    return target.set(MeasureValue.Unit.MILE, twoDecimalFormat.format(value))
                }
                return target.set(MeasureValue.Unit.MILE, fixedTwoDecimalFormat.format(value))
            }
            3 -> {
                // Nautical ignores settings.unit and always uses nautical miles: 1852 m gives 1.0.
                val naut = meters * 5.399568034557236E-4
                if (settings.compact) {
                    return target.set(MeasureValue.Unit.NAUTICAL_MILE, twoDecimalFormat.format(naut))
                }
                return target.set(MeasureValue.Unit.NAUTICAL_MILE, fixedTwoDecimalFormat.format(naut))
            }
            else -> {
                if (settings.unit == MeasureValue.Unit.KM) {
                    if (settings.compact) {
                        return target.set(MeasureValue.Unit.KM, twoDecimalFormat.format(meters / 1000.0))
                    }
                    return target.set(MeasureValue.Unit.KM, fixedTwoDecimalFormat.format(meters / 1000.0))
                }
                // Any metric unit other than KM, including a unit from another system, is shown as
                // whole metres.
                return target.set(MeasureValue.Unit.M, integerFormat.format(meters))
            }
        }
    }

    fun formatDistance(meters: Double, reuse: MeasureValue?): MeasureValue {
        return formatDistanceAuto(meters, false, reuse)
    }

    fun formatDistanceAuto(
        meters: Double,
        compact: Boolean,
        reuse: MeasureValue?
    ): MeasureValue {
        // Sets all three fields on the shared scratch object, so nothing from an earlier call
        // stays in effect.
        scratchSettings.unit = distanceUnit(meters, system)
        scratchSettings.system = system
        scratchSettings.compact = compact
        return formatDistanceValue(meters, scratchSettings, reuse)
    }

    fun formatDistanceRounded(
        metricDistance: Double,
        parameterSettings: UnitSettings?,
        result: MeasureValue?
    ): MeasureValue {
        val settings = parameterSettings ?: scratchSettings.copyFrom(defaultSettings)
        val theResult = result ?: MeasureValue()
        if (settings.unit == null) {
            settings.unit = distanceUnit(metricDistance, settings.system)
        }
        return when (settings.system) {
            2 -> {
                val displayDistance = metricDistance / 1609.344
                // Feet and yards are rounded to a coarse step by roundToSignificant, while miles,
                // nautical miles and kilometres keep two decimals as in formatDistanceValue.
                when (settings.unit) {
                    MeasureValue.Unit.FOOT -> theResult.set(
                        MeasureValue.Unit.FOOT,
                        twoDecimalFormat.format(roundToSignificant(metricDistance / 0.3048))
                    )
                    MeasureValue.Unit.YARD -> theResult.set(
                        MeasureValue.Unit.YARD,
                        twoDecimalFormat.format(roundToSignificant(metricDistance / 0.914398416))
                    )
                    else -> if (settings.compact)
                        theResult.set(MeasureValue.Unit.MILE, twoDecimalFormat.format(displayDistance))
                    else
                        theResult.set(MeasureValue.Unit.MILE, fixedTwoDecimalFormat.format(displayDistance))
                }
            }
            3 -> {
                val displayDistance = metricDistance * 5.399568034557236E-4
                if (settings.compact)
                    theResult.set(MeasureValue.Unit.NAUTICAL_MILE, twoDecimalFormat.format(displayDistance))
                else
                    theResult.set(MeasureValue.Unit.NAUTICAL_MILE, fixedTwoDecimalFormat.format(displayDistance))
            }
            else -> if (settings.unit == MeasureValue.Unit.KM) {
                if (settings.compact) {
                    theResult.set(MeasureValue.Unit.KM, twoDecimalFormat.format(metricDistance / 1000.0))
                } else {
                    theResult.set(MeasureValue.Unit.KM, fixedTwoDecimalFormat.format(metricDistance / 1000.0))
                }
            } else {
                theResult.set(MeasureValue.Unit.M, integerFormat.format(roundToSignificant(metricDistance)))
            }
        }
    }

    fun formatElapsedTime(timeMS: Long, reuse: MeasureValue?): MeasureValue {
        val result = reuse?:MeasureValue()
        // Works in whole seconds, so milliseconds are dropped: 3,725,000 ms gives 1 h, 125 s left,
        // 2 min, 5 s, shown as "1:02:05" (HH_MM_SS); under an hour the hours part is left out, as
        // in "02:05".
        val seconds = timeMS / 1000
        val hours = (seconds / 3600).toInt()
        var remainingSeconds = seconds - (hours * 3600)
        val minutes = (remainingSeconds / 60).toInt()
        remainingSeconds -= (minutes * 60).toLong()

        val builder = StringBuilder()
        if (hours > 0) {
            builder.append(hoursFormat.format(hours.toLong())).append(":")
        }
        builder
            .append(twoDigitFormat.format(minutes.toLong()))
            .append(":")
            .append(twoDigitFormat.format(remainingSeconds))
        return result.set(if (hours > 0) MeasureValue.Unit.TIME_DURATION_HH_MM_SS else MeasureValue.Unit.TIME_DURATION_MM_SS, builder.toString())

    }

    fun formatElapsedText(timeMS: Long): String {
        val seconds = timeMS / 1000
        val hours = (seconds / 3600).toInt()
        var remainingSeconds = seconds - (hours * 3600)
        val minutes = (remainingSeconds / 60).toInt()
        remainingSeconds -= (minutes * 60).toLong()

        val builder = StringBuilder()
        if (hours > 0) {
            builder
                .append(hours)
                .append("h ")
        }

        // Zero hours and zero minutes are skipped but seconds always appear: 3,605,000 ms gives
        // "1h 5s" and 0 gives "0s".
        if (minutes > 0) {
            builder
                .append(minutes)
                .append("m ")
        }

        builder
            .append(remainingSeconds)
            .append("s")

        return builder.toString()
    }

    fun formatDistanceDetailed(
        metricDistance: Double,
        settingsParam: UnitSettings?,
        result: MeasureValue?
    ): MeasureValue {
        val settings = settingsParam?:scratchSettings.copyFrom(defaultSettings)
        val theResult = result?:MeasureValue()
        // Must run first, because it fills settings.unit when null and the check below depends on
        // it.
        formatDistanceValue(metricDistance, settings, theResult)
        return if (settings.system == 1
            && settings.unit == MeasureValue.Unit.M
            && !settings.compact
        ) {
            // only in metric and meters, display decimals...
            theResult.set(MeasureValue.Unit.M, oneDecimalHashFormat.format(metricDistance))
        } else theResult
    }

    fun convertSpeed(speedMS: Double): Double {
        // Factors take metres per second to mph, knots and km/h, chosen from the shared system
        // field.
        val product = when (system) {
            2 -> 2.236936292054402
            3 -> 1.9438444924406046
            else -> 3.6f.toDouble()
        }
        return product * speedMS
    }

    /**
     * Formats a speed value in the current unit system. Note that the input speed is always in
     * metres / second
     */
    fun formatSpeed(speed: Double, reuse: MeasureValue?): MeasureValue {
        return formatSpeedValue(speed, false, false, reuse)
    }

    fun formatSpeedWith(
        speed: Double,
        wholeNumbers: Boolean,
        reuse: MeasureValue?
    ): MeasureValue {
        return formatSpeedValue(speed, wholeNumbers, false, reuse)
    }

    class UnitSettings {
        var system: Int
        var unit: MeasureValue.Unit?
        var compact: Boolean = false

        constructor(system: Int) {
            this.system = system
            this.unit = null
        }

        private constructor(system: Int, unit: MeasureValue.Unit?) {
            this.system = system
            this.unit = unit
        }

        /**
         * Uses decimalsFor's result as the system value of the new settings.
         */
        constructor(unit: MeasureValue.Unit) : this(decimalsFor(unit), unit)

        /**
         * Returns this, so a call can both fill the scratch object and use it as the settings
         * value.
         */
        fun copyFrom(other: UnitSettings): UnitSettings {
            this.system = other.system
            this.unit = other.unit
            this.compact = other.compact
            return this
        }

        override fun toString(): String {
            val result = StringBuilder()

            // A system of -1 leaves out the label; any other unknown number is labelled "Metric".
            if (this.system != -1) {
                result.append((when (this.system) {
                    1 -> "Metric"
                    2 -> "Imperial"
                    3 -> "Nautical"
                    else -> "Metric"
                }) + " ")
            }

            result.append(this.unit)

            return result.toString()
        }
    }

}
