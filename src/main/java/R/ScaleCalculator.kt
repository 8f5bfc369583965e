package R

import android.graphics.Matrix
import kotlin.math.hypot

/**
 * The scale of a matrix, whatever its rotation.
 */
class ScaleCalculator {
    private val values = FloatArray(9)

    fun getScale(matrix: Matrix): Float {
        matrix.getValues(values)
        return hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y])
    }
}
