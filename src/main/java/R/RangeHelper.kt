package R

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * Numeric helpers: rounding, signs, decimal magnitude and wrapping into a range.
 */
object RangeHelper {
    /** Rounds to [decimals] places: 59.96 with 1 gives 60.0. */
    fun roundTo(value: Double, decimals: Int): Double {
        val f = 10.0.pow(decimals)
        return Math.round(value * f) / f
    }

    /** True when one value is below zero and the other is not. */
    fun hasOppositeSigns(a: Double, b: Double) = (a < 0) != (b < 0)

    /** Wraps into [0, range): -1 with 4 gives 3, 5 gives 1. */
    fun wrap(value: Long, range: Int): Long = ((value % range) + range) % range

    /** Wraps into [0, range): -90 with 360 gives 270. */
    fun wrap(value: Float, range: Int): Float = ((value % range) + range) % range

    /** The decimal exponent: 1234.0 gives 3, 0.05 gives -2, 0 gives 0. */
    fun magnitude(value: Double): Int = if (value == 0.0) 0 else floor(log10(abs(value))).toInt()
}
