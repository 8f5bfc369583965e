package app.listeners

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import geo.GeoPoint
import geo.ScreenPoint
import com.miberen.mapapp.MapView

/**
 * Base class for overlays drawn on a [com.miberen.mapapp.MapView].
 *
 * Visibility is tracked through [isVisible] and can be optionally gated by a [MapFilter].
 */
abstract class MapOverlay {

    /** Describes whether an overlay is drawn, rendered, or both. */
    enum class DrawState {
        Drawn,
        Rendered,
        RenderedAndDrawn
    }

    /** Indicates which target the overlay draws into. */
    enum class DrawTarget {
        MapView,

        Spot
    }

    /** Defines how the overlay participates in the draw process. */
    val drawState: DrawState = DrawState.Drawn

    var zIndex: Int = -1

    /** Controls whether the overlay is visible at all. */
    open var isVisible: Boolean = true

    private var filter: MapFilter? = null

    /**
     * Reused by every transformPoint call so no array is allocated per projected point.
     */
    private val pointBuffer = FloatArray(2)

    private fun visibleKey(bKey: String): String = joinKey(bKey, "visible")

    /** Hook for subclasses; does nothing by default. */
    open fun onDetach() {}

    /**
     * Handles visibility checks and delegates to [drawContent] when allowed.
     */
    fun draw(canvas: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        // Drawing is skipped when hidden, or when a filter is set and its accept result is
        // anything but true; with no filter only isVisible decides.
        if (!isVisible || (filter != null && filter?.accept(mapView) != true)) return
        drawContent(canvas, mapView, drawTarget, matrix)
    }

    /**
     * Transforms a screen point with the provided matrix.
     *
     * @param e target point to be updated in place.
     * @param matrix matrix to be applied to the point; ignored when null.
     */
    private fun transformPoint(e: ScreenPoint, matrix: Matrix?): ScreenPoint {
        matrix?.let {
            pointBuffer[0] = e.x
            pointBuffer[1] = e.y
            // mapPoints rewrites the x,y pair in place, so the result is read back from the same
            // buffer.
            it.mapPoints(pointBuffer)
            e.x = pointBuffer[0]
            e.y = pointBuffer[1]
        }

        return e
    }

    /**
     * Projects a geographic point into a screen point.
     *
     * @param mapView current map view, required for projection.
     * @param gp geographic location to project.
     * @param matrix optional matrix to be applied after projection.
     * @param reuse screen point receiving the result.
     */
    protected fun projectGeoPoint(
        mapView: MapView,
        gp: GeoPoint,
        matrix: Matrix?,
        reuse: ScreenPoint
    ) {
        // The map projection runs first and the optional matrix is applied on top of its screen
        // result.
        mapView.projectPoint(gp.latitude, gp.longitude, reuse, false)
        transformPoint(reuse, matrix)
    }

    /** Draws the overlay content onto the provided [canvas]. */
    abstract fun drawContent(
        canvas: Canvas,
        mapView: MapView,
        drawTarget: DrawTarget,
        matrix: Matrix?
    )

    /**
     * Label of this overlay; null by default.
     */
    open fun getLabel(ctx: Context): String? = null

    /** Optional hook; does nothing by default. */
    open fun onPostDraw(canvas: Canvas) {}

    /**
     * Restores overlay state from a previously persisted [Bundle].
     *
     * @param ctx context for resource access.
     * @param savedInstanceState previously stored state.
     * @param key namespace used for the overlay's keys.
     */
    open fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        // Bundle.getBoolean returns false for a missing key, so restoring from a bundle without
        // this key hides the overlay.
        isVisible = savedInstanceState.getBoolean(visibleKey(key))
    }

    /**
     * Persists overlay state into [outState].
     *
     * @param outState target bundle.
     * @param key namespace used for the overlay's keys.
     */
    open fun saveState(outState: Bundle, key: String) {
        outState.putBoolean(visibleKey(key), isVisible)
    }

    fun setFilter(filter: MapFilter?) {
        this.filter = filter
    }

    /**
     * Builds a simple composite key for storing state.
     *
     * @param bKey base key, usually the overlay identifier.
     * @param vKey additional suffix describing the value.
     */
    protected fun joinKey(bKey: String, vKey: String): String {
        // For example, joinKey("poi", "visible") gives "poi_visible".
        return "${bKey}_$vKey"
    }
}
