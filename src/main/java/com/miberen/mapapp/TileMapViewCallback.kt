package com.miberen.mapapp

import projection.Projection
import android.view.MotionEvent

/**
 * Map events are delivered through these methods; a Boolean result tells whether the callback
 * consumed the event.
 */
interface TileMapViewCallback {
    /**
     * Called when the view was changed.
     *
     * @param view the `MapView` that changed.
     */
    fun onViewChanged(view: MapView)

    /**
     * Called when a single tap was confirmed.
     *
     * @param e the original underlying `MotionEvent`
     * @return `true` if the tap was handled by the callback.
     */
    fun onSingleTapConfirmed(e: MotionEvent): Boolean

    /**
     * Called when a long press was made.
     *
     * @param event the original underlying `MotionEvent`
     */
    fun onLongPress(event: MotionEvent)

    /**
     * Content got dragged.
     *
     * @param x the drag value along the x-axis
     * @param y the drag value along the y-axis
     * @return `true` if the drag was handled by the callback.
     */
    fun onDrag(x: Float, y: Float): Boolean

    /**
     * The zoom-level was changed.
     *
     * @param newZoomLevel the new zoom level.
     */
    fun onZoomLevelChanged(newZoomLevel: Int)

    /**
     * The projection was changed.
     *
     * @param newProjection the new projection to be used
     */
    fun onProjectionChanged(newProjection: Projection)

    /**
     * Called with the factor by which the map image is over-zoomed.
     *
     * @param overzoomFactor the "over-zoom" factor
     */
    fun onOverzoom(overzoomFactor: Float)

    /**
     * The heading was changed.
     *
     * @param heading the heading in degrees.
     */
    fun onHeadingChanged(heading: Float)

    /**
     * Touch events are passed to the callback.
     *
     * @param e the *Touch* event.
     * @return `true` if the event was handled by the callback.
     */
    fun onTouch(e: MotionEvent): Boolean
}
