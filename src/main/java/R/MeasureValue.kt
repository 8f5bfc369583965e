/*
 * Pairs a nullable unit with a value string and turns them into display text. format puts the
 * value before unitText, which yields nothing for a missing unit, the custom text for CUSTOM and
 * otherwise the companion UnitFormatter's localized or literal symbol chosen by DisplayStyle. The
 * companion also lists length and area unit groups by an integer kind and joins long and short
 * forms. set changes unit and value in place and returns the same object.
 */
package R

import android.content.Context
import res.StringRes
import R.MeasureValue.Unit.*

/**
 * A value to be displayed in a measure, including the unit.
 */
class MeasureValue(unit: Unit?, customText: String?, value: String?) {
    // Every unit except CUSTOM maps to its own branch in UnitFormatter.format, though some time
    // units share one text.
    enum class Unit {
        M, KM, KMH, DEGREES, MILS_NATO_6400, MILS_NAUTICAL, ACCELERATIONS, FOOT, MILE, YARD, MPH, KNOTS,
        NAUTICAL_MILE,
        AREA_QM,

        AREA_QKM,
        AREA_HECTAR,
        AREA_SQUAREFOOT,
        AREA_ACRE,
        AREA_SQUAREMILE,
        TIME_DURATION_DD_HH, // DD:hh
        TIME_DURATION_HH_MM_SS, // hh:mm:ss
        TIME_DURATION_HH_MM, // hh:mm
        TIME_DURATION_MM_SS, // mm:ss
        TIME_MOMENT_HH_MM_SS, // hh:mm:ss
        TIME_MOMENT_HH_MM, // hh:mm
        BYTES, KILOBYTES, MEGABYTES, GIGABYTES, TERABYTES, PETABYTES,
        BPS, KBPS, MBPS, GBPS,

        /**
         * CUSTOM takes its text from customText, because the formatter gives an empty string for
         * it.
         */
        CUSTOM,
    }

    enum class DisplayStyle {
        NORMAL,
        SHORT,  // value and unit without a space in between
        LONG    // unit written out in full where available
    }

    // Builds a value without custom text, so a CUSTOM unit made this way shows no unit text.
    constructor(unit: Unit? = null, value: String? = null) : this(unit, null, value)

    var unit: Unit? = unit
        private set
    var value: String? = value
        private set
    // Read only by unitText for CUSTOM and by equals; set leaves it unchanged, so switching to
    // CUSTOM later reuses the text given at construction.
    private var customText: String? = customText

    // Mutates this instance and returns it, so calls can be chained.
    fun set(unit: Unit, value: String): MeasureValue {
        this.unit = unit
        this.value = value
        return this
    }

    /**
     * Gives the unit text in the given [style].
     */
    fun unitText(ctx: Context, style: DisplayStyle? = DisplayStyle.NORMAL): String =
        when {
            // No unit gives an empty text, so format returns the value plus a trailing space in
            // the non-SHORT styles, e.g. "5 ".
            unit == null -> ""
            // A CUSTOM unit without custom text gives an empty text, the same as a missing unit.
            unit == Unit.CUSTOM -> customText ?: ""
            else -> UnitFormatter.format(ctx, unit!!, style)
        }

    /**
     * Gives the formatted including the unit in the given [style].
     */
    fun format(ctx: Context, style: DisplayStyle? = DisplayStyle.NORMAL): String =
        if (style == DisplayStyle.SHORT) "$value${unitText(ctx, style)}"
        else "$value ${unitText(ctx, style)}"

    // Equality depends on whether custom text is present. When both lack it, only the units are
    // compared, so MeasureValue(M, "5") equals MeasureValue(M, "7"). When both have it, unit,
    // value and text must all match. When only one has it, they are unequal.
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is MeasureValue)
            return false
        return if (other.customText != null && customText == null)
            false
        else if (other.customText == null && customText != null)
            false
        else if (other.customText == null && customText == null)
            other.unit == unit
        else
            other.unit == unit && other.value == value && other.customText == customText
    }

    // Returns only the raw value without its unit, and an empty string when the value is null.
    override fun toString(): String = value ?: ""

    companion object UnitFormatter {
        /**
         * Gives "long (short)" when the two forms differ, else a single copy. For DEGREES both
         * forms are "°", so the result is just "°".
         */
        fun bothForms(ctx: Context, unit: Unit): String {
            val long = format(ctx, unit, DisplayStyle.LONG)
            val short = format(ctx, unit, DisplayStyle.SHORT)
            return if (long != short)
                "$long ($short)"
            else
                long
        }

        // kind 2: imperial units, 3: nautical units, otherwise metric units
        fun lengthUnits(kind: Int): List<Unit> = when (kind) {
            2 -> listOf(MILE, FOOT, YARD)
            3 -> listOf(NAUTICAL_MILE)
            else -> listOf(M, KM)
        }

        // kind 2: imperial units, otherwise metric units
        fun areaUnits(kind: Int): List<Unit> = when (kind) {
            2 -> listOf(AREA_SQUAREMILE, AREA_SQUAREFOOT, AREA_ACRE)
            else -> listOf(AREA_QM, AREA_QKM, AREA_HECTAR)
        }

        /**
         * Maps a unit to its text, and only CUSTOM reaches the empty-string branch. A null style
         * is neither LONG nor NORMAL, so it picks the short strings here, while
         * MeasureValue.format still puts a space before the unit for it.
         */
        fun format(ctx: Context, unit: Unit, style: DisplayStyle?): String {
                return when (unit) {
                    // Units with two forms choose the long resource only for LONG; SHORT, NORMAL
                    // and null all get the short one.
                    M -> if (style == DisplayStyle.LONG) ctx.getString(StringRes.unit_meter_long) else ctx.getString(StringRes.unit_meter_short)
                    KM -> if (style == DisplayStyle.LONG) ctx.getString(StringRes.unit_kilometer_long) else ctx.getString(StringRes.unit_kilometer_short)
                    KMH -> ctx.getString(StringRes.unit_kmh)
                    KNOTS -> ctx.getString(StringRes.unit_knots)
                    NAUTICAL_MILE -> if (style == DisplayStyle.LONG) ctx.getString(StringRes.unit_nautical_mile_long) else ctx.getString(StringRes.unit_nautical_mile_short)
                    DEGREES -> "°"
                    // Only NORMAL adds the NATO/6400 qualifier; SHORT, LONG and null all give
                    // plain "mil", so bothForms returns just "mil".
                    MILS_NATO_6400 -> if (style == DisplayStyle.NORMAL) "mil (NATO/6400)" else "mil"
                    MILS_NAUTICAL -> "mil (naut.)"
                    ACCELERATIONS -> "m/s²"
                    FOOT -> if (style == DisplayStyle.LONG) ctx.getString(StringRes.unit_foot_long) else ctx.getString(StringRes.unit_foot_short)
                    YARD -> if (style == DisplayStyle.LONG) ctx.getString(StringRes.unit_yard_long) else ctx.getString(StringRes.unit_yard_short)
                    MILE -> if (style == DisplayStyle.LONG) ctx.getString(StringRes.unit_mile_long) else ctx.getString(StringRes.unit_mile_short)
                    MPH -> ctx.getString(StringRes.unit_mph)
                    AREA_QM -> if (style == DisplayStyle.LONG) ctx.getString(StringRes.unit_square_meter_long) else ctx.getString(StringRes.unit_square_meter_short)
                    AREA_QKM -> if (style == DisplayStyle.LONG) ctx.getString(StringRes.unit_square_kilometer_long) else ctx.getString(StringRes.unit_square_kilometer_short)
                    AREA_HECTAR -> if (style == DisplayStyle.LONG) ctx.getString(StringRes.unit_hectare_long) else ctx.getString(StringRes.unit_hectare_short)
                    AREA_SQUAREFOOT -> if (style == DisplayStyle.LONG) ctx.getString(StringRes.unit_square_foot_long) else ctx.getString(StringRes.unit_square_foot_short)
                    AREA_ACRE -> if (style == DisplayStyle.LONG) ctx.getString(StringRes.unit_acre_long) else ctx.getString(StringRes.unit_acre_short)
                    AREA_SQUAREMILE -> if (style == DisplayStyle.LONG) ctx.getString(StringRes.unit_square_mile_long) else ctx.getString(StringRes.unit_square_mile_short)
                    TIME_DURATION_DD_HH -> ctx.getString(StringRes.unit_duration_dd_hh)
                    // Durations and clock moments with the same fields share one resource string,
                    // so their unit texts are identical.
                    TIME_DURATION_HH_MM, TIME_MOMENT_HH_MM -> ctx.getString(StringRes.unit_time_hh_mm)
                    TIME_DURATION_HH_MM_SS, TIME_MOMENT_HH_MM_SS -> ctx.getString(StringRes.unit_time_hh_mm_ss)
                    TIME_DURATION_MM_SS -> ctx.getString(StringRes.unit_duration_mm_ss)
                    BYTES -> ctx.getString(StringRes.unit_bytes)
                    KILOBYTES -> ctx.getString(StringRes.unit_kilobytes)
                    MEGABYTES -> ctx.getString(StringRes.unit_megabytes)
                    GIGABYTES -> ctx.getString(StringRes.unit_gigabytes)
                    TERABYTES -> ctx.getString(StringRes.unit_terabytes)
                    PETABYTES -> ctx.getString(StringRes.unit_petabytes)
                    BPS -> ctx.getString(StringRes.unit_bps)
                    KBPS -> ctx.getString(StringRes.unit_kbps)
                    MBPS -> ctx.getString(StringRes.unit_mbps)
                    GBPS -> ctx.getString(StringRes.unit_gbps)
                    else -> ""
                }
            }

        }

}
