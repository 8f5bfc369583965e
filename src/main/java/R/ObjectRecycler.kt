package R

/**
 * Base class for computing points on a path.
 */
abstract class ObjectRecycler {

    var listener: TrackDistanceInterpolator.ElevationInterpolator? = null

    var isPooled: Boolean = false

    var isActive: Boolean = false

    /**
     * Computes the point on the path for `dist`.
     * @param dist The value to compute the point for.
     * @param output The [InterpolationOutput] to reuse.
     */
    abstract fun getPointOnPath(dist: Any, output: InterpolationOutput? = null): InterpolationOutput

    /**
     * Sets `dist` on `reuse` and sets its flag.
     */
    protected fun prepareReuse(reuse: InterpolationOutput, dist: Long) {
        // The caller's output is changed in place, not replaced by a new instance.
        reuse.setDistance(dist)
        reuse.setReused(true)
    }
}
