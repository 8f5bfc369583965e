package R

/**
 * Base class for computing points on a path.
 */
abstract class ObjectRecycler<T> {

    var listener: TrackDistanceInterpolator.ElevationInterpolator? = null

    var isPooled: Boolean = false

    var isActive: Boolean = false

    /**
     * Computes the point on the path for `input`.
     * @param input The value to compute the point for.
     * @param outputPoint The output to reuse.
     */
    abstract fun computePoint(input: Any?, outputPoint: T?): T

    /**
     * Sets the time on `reuse` and sets its flag.
     */
    protected fun prepareReuse(reuse: InterpolationOutput, time: Long) {
        // The caller's output is changed in place, not replaced by a new instance.
        reuse.setTime(time)
        reuse.setHasTime(true)
    }
}
