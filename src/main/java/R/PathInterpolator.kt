package R

/**
 * Base class for computing points on a path.
 */
abstract class PathInterpolator<T> {

    var altitudeInterpolator: TrackDistanceInterpolator.ElevationInterpolator? = null

    var interpolatesElevation: Boolean = false

    var interpolatesSpeed: Boolean = false

    /**
     * Computes the point on the path for `input`.
     * @param input The value to compute the point for.
     * @param outputPoint The output to reuse.
     */
    abstract fun computePoint(input: Any?, outputPoint: T?): T

    /**
     * Sets the time on `reuse` and sets its flag.
     */
    protected fun applyTime(reuse: InterpolationOutput, time: Long) {
        // The caller's output is changed in place, not replaced by a new instance.
        reuse.setTime(time)
        reuse.setHasTime(true)
    }
}
