package R

/**
 * Angles in [0, range) and the short way between two of them.
 */
class AngleNormalizer(private val range: Float) {
    fun normalize(angle: Float): Float = RangeHelper.wrap(angle, range.toInt())

    /** [out] gets the start and an end that lies at most half a range from it, e.g. 350 → 10 gives 350, 370. */
    fun computeRange(from: Float, to: Float, out: FloatArray) {
        out[0] = from
        var end = normalize(to)
        while (end - from > range / 2) end -= range
        while (from - end > range / 2) end += range
        out[1] = end
    }
}
