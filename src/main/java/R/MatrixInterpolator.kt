package R

import android.graphics.Matrix

/**
 * Moves the nine values of a matrix linearly from a start to an end matrix.
 */
class MatrixInterpolator {
    private val from = FloatArray(9)
    private val to = FloatArray(9)

    fun setMatrices(start: Matrix, end: Matrix) {
        start.getValues(from)
        end.getValues(to)
    }

    /** Writes the values at [fraction] (0 = start, 1 = end) into [out]. */
    fun interpolate(fraction: Float, out: FloatArray) {
        for (i in 0..8) out[i] = from[i] + (to[i] - from[i]) * fraction
    }
}
